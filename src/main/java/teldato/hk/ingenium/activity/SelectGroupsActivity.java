/*
 * Lets the user tick which groups one device belongs to, then saves only the difference. onCreate
 * loads the device named by the "bulbId" extra and all groups, builds a tick list that runs
 * parallel to the group list, and shows it in a grid where a tap flips a tick. Save compares the
 * ticks against a snapshot of the device's groups, queues the group ids to add and to remove, and
 * sends one MegamanBleManager request per id. Reply callbacks strike ids off both queues; when
 * both are empty for this device, the ticks are rebuilt and the screen closes.
 */
package teldato.hk.ingenium.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.listener.GroupListener;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupsActivity extends MegamanBaseActivity implements GroupListener {

    @Bind(R.id.set_group_gridview)
    GridView setGroupGrid;
    @Bind(R.id.set_group_save_btn)
    TextView saveBtn;

    List<Group> allGroups = new ArrayList<>();
    /**
     * One flag per entry of allGroups at the same index; the adapter holds this same list, so
     * toggles made here show up in the grid.
     */
    ArrayList<Boolean> isGroupChosen = new ArrayList<>();
    ArrayList<Group> originalGroups = new ArrayList<>();
    /**
     * Group ids awaiting an add or a remove; save fills them and each reply removes its id, so
     * empty queues mean the save is finished.
     */
    ArrayList<Integer> addGroups = new ArrayList<>();
    ArrayList<Integer> removeGroups = new ArrayList<>();

    SetGroupAdapter adapter;
    Device device;

    ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_group);
        ButterKnife.bind(this);

        // initData must run before the adapter is built, because it replaces allGroups and the
        // adapter keeps whatever list it is given; initView needs the views bound above.
        initData();
        initView();

        adapter = new SetGroupAdapter(this, allGroups, isGroupChosen);
        setGroupGrid.setNumColumns(Utils.getColumnNumber(this));
        setGroupGrid.setAdapter(adapter);
        setGroupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tick at the tapped position and redraws the grid; nothing is sent
                // until save.
                if (isGroupChosen.get(position)) {
                    isGroupChosen.set(position, false);
                } else {
                    isGroupChosen.set(position, true);
                }
                adapter.setIsGroupChosen(isGroupChosen);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initData() {
        int bulbId = getIntent().getIntExtra("bulbId", -1);
        device = Device.getLightBulbByBulbId(bulbId);
        allGroups = Group.getAll();
        resetGroupChosen();
    }

    /**
     * Rebuilds the ticks from the device's current groups, e.g. groups A, B, C with the device in
     * B gives false, true, false, and empties both queues.
     */
    private void resetGroupChosen() {
        isGroupChosen.clear();
        originalGroups.clear();
        addGroups.clear();
        removeGroups.clear();
        originalGroups.addAll(device.getGroups());
        for (int i = 0; i < allGroups.size(); i++) {
            Group group = allGroups.get(i);
            isGroupChosen.add(originalGroups.contains(group));
        }
    }

    private void initView() {
        mProgress = new ProgressDialog(this);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The queues are rebuilt on every press so a repeated save does not queue ids
                // twice. Example: device in B, user ticks A and unticks B, giving add A's id and
                // remove B's id.
                addGroups.clear();
                removeGroups.clear();
                for (int i = 0; i < isGroupChosen.size(); i++) {
                    Group group = allGroups.get(i);
                    if (isGroupChosen.get(i) && !originalGroups.contains(group)) {
                        // ticked, need to add group for device
                        addGroups.add(allGroups.get(i).getgId());
                    } else if (!isGroupChosen.get(i) && originalGroups.contains(group)) {
                        // need to remove group for device
                        removeGroups.add(allGroups.get(i).getgId());
                    }
                }
                if (device != null) {
                    updateDeviceInGroup();
                }
            }
        });
    }

    private void updateDeviceInGroup() {
        if (device == null) {
            Toast.makeText(this, "This device is not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        // With no change queued nothing is sent and the screen closes straight away.
        if ((addGroups.size() <= 0) && (removeGroups.size() <= 0)) {
            Toast.makeText(this, "Selected allGroups has already updated!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        sendGroupUpdate(device);
    }

    private void sendGroupUpdate(Device device) {
        // Only mesh devices get the blocking spinner; groupsUpdated or onGroupUpdated hides it.
        if (device.isMesh()) {
            showProgress("Update allGroups of this device...");
        }
        // add the device to / remove it from the changed groups
        for (Integer addGroup: addGroups) {
            MegamanBleManager.getInstance().addBulbToGroup(device, Group.getGroup(addGroup));
        }
        for (Integer removeGroup: removeGroups) {
            MegamanBleManager.getInstance().removeBulbFromGroup(device, Group.getGroup(removeGroup));
        }
    }

    @Override
    public void groupsUpdated(int deviceId, boolean success, String msg) {
        // Any message is shown the same way on success or failure; the ticks are then rebuilt from
        // the device's stored groups before closing.
        if (success) {
            if (msg != null) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (msg != null) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }
        hideProgress();
        resetGroupChosen();
        adapter.setIsGroupChosen(isGroupChosen);
        adapter.notifyDataSetChanged();
        finish();
    }

    private void showProgress(String message) {
        mProgress.setMessage(message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Closes the screen on this callback without rebuilding the ticks.
     */
    @Override
    protected void onGroupUpdated(Device device, boolean isSuccess, String message) {
        hideProgress();
        finish();
    }

    /** A gen-1 lamp's reply to one group of the save; the save ends once every group has its reply. */
    @Override
    protected void onBulbAddedToGroup(Device bulb, Group group, boolean result) {
        addGroups.remove(Integer.valueOf(group.getgId()));
        onGroupReply(bulb, result);
    }

    /**
     * A removal reply carries no result, so it counts as success.
     */
    @Override
    protected void onBulbRemovedFromGroup(Device bulb, Group group) {
        removeGroups.remove(Integer.valueOf(group.getgId()));
        onGroupReply(bulb, true);
    }

    /**
     * Ends the save only when the reply is for the device being edited and both queues are empty,
     * passing on that last reply's result. Example: adds 3 and 5 queued, replies for 3 then 5, and
     * only the reply for 5 calls groupsUpdated.
     */
    private void onGroupReply(Device bulb, boolean result) {
        if (bulb.bulbId == device.bulbId && addGroups.isEmpty() && removeGroups.isEmpty()) {
            groupsUpdated(bulb.bulbId, result, null);
        }
    }

    /**
     * Grid adapter drawing each group's name with a ticked or unticked image, read from the tick
     * list at the same position.
     */
    class SetGroupAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;
        List<Group> groupList = new ArrayList<>();
        List<Boolean> isGroupChosen = new ArrayList<>();

        public SetGroupAdapter(Context context, List<Group> dataList, ArrayList<Boolean> isGroupChosen) {
            mContext = context;
            groupList = dataList;
            this.isGroupChosen = isGroupChosen;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        /**
         * Returns null and id 0; the activity reads allGroups and the ticks by position instead.
         */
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
            CellHolder holder;
            // Recycled cells keep their CellHolder in the view tag, so the view lookups happen
            // once per cell.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.group_cell_set_group, viewGroup, false);
                holder = new CellHolder();
                holder.groupTick = (ImageView) convertView.findViewById(R.id.set_group_tick);
                holder.groupName = (TextView) convertView.findViewById(R.id.set_group_name);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            holder.groupName.setText(groupList.get(position).getName());
            if (isGroupChosen.get(position)) {
                holder.groupTick.setImageResource(R.drawable.scan_lamp_btn_tick);
            } else {
                holder.groupTick.setImageResource(R.drawable.scan_lamp_btn_tick_bg);
            }
            return convertView;
        }

        class CellHolder {
            TextView groupName;
            ImageView groupTick;
        }

        /**
         * The new list needs one entry per group, or getView fails on a missing index.
         */
        public void setIsGroupChosen(ArrayList<Boolean> isGroupChosen) {
            this.isGroupChosen = isGroupChosen;
        }
    }
}
