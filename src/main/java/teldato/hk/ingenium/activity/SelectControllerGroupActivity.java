/*
 * Shows every group in a grid and lets the user choose which group a controller device at a given
 * position controls. The bulbId and position extras select the ControllerSettings row. Tapping a
 * different group stores its id, saves the row, refreshes the ticks, sends the controller group
 * command through ServiceManager and closes the screen. The inner adapter ticks the group whose id
 * equals controllingGroupId.
 */
package teldato.hk.ingenium.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.model.ServiceManager;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectControllerGroupActivity extends MegamanBaseActivity {
    @Bind(R.id.select_controller_group_gridview)GridView setGroupGrid;
    List<Group> allGroups = new ArrayList<>();
    SelectControllerGroupAdapter adapter;
    Device controllerDevice;
    ControllerSettings thisSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_controller_group);
        ButterKnife.bind(this);
        initData();
        initView();
        adapter = new SelectControllerGroupAdapter(this, allGroups, thisSetting);
        setGroupGrid.setNumColumns(Utils.getColumnNumber(this));
        setGroupGrid.setAdapter(adapter);
        setGroupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group group = allGroups.get(position);
                // Tapping the group that is already controlled does nothing, and the screen stays
                // open.
                if(thisSetting.controllingGroupId != group.getgId()){
                    thisSetting.controllingGroupId = group.getgId();
                    // The setting is saved and the grid redrawn before the command carries the new
                    // group id and position to the controller's mesh device id.
                    thisSetting.save();
                    adapter.setThisSetting(thisSetting);
                    adapter.notifyDataSetChanged();
                    ServiceManager.getInstance().sendControllerGroupCmd(controllerDevice.getMeshDeviceId(), thisSetting.controllingGroupId
                            , thisSetting.position);
                    Toast.makeText(SelectControllerGroupActivity.this, "control sent", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        int bulbId = intent.getIntExtra("bulbId", -1);
        int position = intent.getIntExtra("position", -1);
        // Both extras are required. Otherwise allGroups stays the empty list, so the grid has no
        // cells and no click can reach the null setting or device.
        if(bulbId != -1 && position != -1){
            controllerDevice = Device.getLightBulbByBulbId(bulbId);
            allGroups = Group.getAll();
            thisSetting = ControllerSettings.getControllerSettingByDeviceIdAndPosition(bulbId, position);
        }
    }

    private void initView() {
    }


    /**
     * Grid adapter over the same list object the activity holds as allGroups. getItem and
     * getItemId return placeholders because the click listener reads allGroups by position
     * instead.
     */
    class SelectControllerGroupAdapter extends BaseAdapter {
        List<Group> groupList = new ArrayList<>();
        ControllerSettings thisSetting;
        Context mContext;
        LayoutInflater inflater;

        public SelectControllerGroupAdapter(Context context, List<Group> dataList,ControllerSettings thisSetting) {
            this.mContext = context;
            this.groupList = dataList;
            this.thisSetting = thisSetting;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            CellHolder holder = null;
            // Inflates a cell only when no recycled view is given. Its subviews are cached in a
            // CellHolder tag, so recycled cells skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_cell_set_group, viewGroup, false);
                holder = new CellHolder();
                holder.groupTick = (ImageView) convertView.findViewById(R.id.set_group_tick);
                holder.groupName = (TextView) convertView.findViewById(R.id.set_group_name);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            holder.groupName.setText((groupList.get(position)).getName());
            Group group = allGroups.get(position);
            // The tick image marks the group this controller setting currently points at; every
            // other group gets the empty background.
            if(thisSetting.controllingGroupId == group.getgId()){
                holder.groupTick.setImageResource(R.drawable.scan_lamp_btn_tick);
            }else{
                holder.groupTick.setImageResource(R.drawable.scan_lamp_btn_tick_bg);
            }
            return convertView;
        }

        public void setThisSetting(ControllerSettings thisSetting) {
            this.thisSetting = thisSetting;
        }

        class CellHolder {
            TextView groupName;
            ImageView groupTick;
        }
    }

}
