/*
 * Shows a grid of the bulbs whose ids arrive in the "bulbIdList" extra and lets the user rename
 * each one. onCreate loads the devices and opens one dialog per dimmer among them, asking whether
 * it should become a switch. It then builds RenameGridAdapter over the loaded list. Tapping a cell
 * opens a text dialog; a non-empty name is saved on the Device, and the list is reloaded by the
 * same ids. The done button finishes the activity.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.ServiceManager;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class RenameActivity extends Activity {

    /**
     * Starts empty, so the grid shows nothing when no id list was passed. The adapter holds this
     * same list object, and updateList replaces it in both places together.
     */
    List<Device> renameDevices = new ArrayList<>();
    /**
     * Null when the extra is missing. It is used again only by updateList, which a rename dialog
     * reaches only when devices were loaded.
     */
    ArrayList<Integer> bulbIds;
    RenameGridAdapter adapter;

    @Bind(R.id.rename_bulb_done_btn)
    Button doneBtn;

    @Bind(R.id.rename_gridview)
    GridView renameGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        ButterKnife.bind(this);
        initData();
        initView();

        // The adapter is built after initData so it wraps the loaded list rather than the initial
        // empty one.
        adapter = new RenameGridAdapter(this,renameDevices);
        renameGrid.setNumColumns(Utils.getColumnNumber(this));
        renameGrid.setAdapter(adapter);
    }

    private void initData(){
        bulbIds = getIntent().getIntegerArrayListExtra("bulbIdList");
        // Without the extra there is nothing to rename, so the dimmer prompts are skipped as well.
        if (bulbIds!=null) {
            renameDevices = Device.getLightBulbsFromBulbIds(bulbIds);
        }else {
            return;
        }
        // pop-up alert for the newly paired switches if there is
        ArrayList<Device> dimmers = Device.getAllDeviceOfTypeFromList(renameDevices, Device.BulbTypeDimmer);
        // Each dimmer gets its own dialog, and all are shown at once without waiting. With two
        // dimmers, the second dialog opens on top of the first.
        for (final Device dimmer : dimmers){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.switch_type_alert_title, dimmer.getName()))
                    .setMessage(R.string.switch_type_alert_message);
            // Choosing switch asks ServiceManager to convert this dimmer; choosing dimmer just
            // closes the dialog.
            builder.setPositiveButton(R.string.switch_name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ServiceManager.getInstance().changeDimmerToSwitch(dimmer);
                }
            });
            builder.setNegativeButton(R.string.dimmer, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        }
    }

    private void initView(){
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reloads the devices by the stored ids so the cells show the saved names, then points the
     * adapter at the new list.
     */
    private void updateList(){
        renameDevices = Device.getLightBulbsFromBulbIds(bulbIds);
        adapter.setDataList(renameDevices);
        adapter.notifyDataSetChanged();
    }

    public class RenameGridAdapter extends BaseAdapter {
        List<Device> dataList;
        private Context mContext;
        private LayoutInflater inflater;


        public RenameGridAdapter(Context c,List<Device> data){
            mContext = c;
            dataList = data;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { return dataList.size();}

        /**
         * getItem and getItemId return fixed placeholders, and cells read their device straight
         * from the lists by position.
         */
        @Override
        public Object getItem(int i) { return null;}

        @Override
        public long getItemId(int i) { return 0; }

        class CellHolder{
            TextView renameText;
            ImageView bulbView;
            View containerView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            CellHolder holder;

            // View recycling: a new cell keeps its child views in a CellHolder tag, and a recycled
            // cell reuses that tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.bulb_cell_rename, viewGroup, false);
                holder = new CellHolder();

                holder.containerView = convertView;
                holder.renameText = (TextView) convertView.findViewById(R.id.bulb_rename_edit_text);
                holder.bulbView = (ImageView) convertView.findViewById(R.id.add_bulb_view);

                convertView.setTag(holder);
            }else{
                holder = (CellHolder)convertView.getTag();
            }

            // renameDevices and dataList are the same object, because they are only ever assigned
            // together.
            final Device device = renameDevices.get(position);

            holder.renameText.setText(dataList.get(position).getName());
            holder.bulbView.setImageResource(Utils.getGridBulbDrawable(device));
            // The listener is replaced on every bind, so a recycled cell renames the device now at
            // its position.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RenameActivity.this);
                    builder.setTitle(R.string.rename_dialog_title);

// Set up the input
                    final EditText input = new EditText(RenameActivity.this);
// Specify the type of input expected
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    input.setText(device.getName());
                    builder.setView(input);

// Set up the buttons
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // view is the tapped container cell, whose tag holds the CellHolder
                            // created in getView.
                            CellHolder holder = (CellHolder)view.getTag();

                            // Blank input is ignored and the old name kept. Otherwise the cell
                            // text changes at once, the name is saved on the Device, and the grid
                            // is reloaded.
                            if(input.getText() != null && !input.getText().toString().equals("")){
                                holder.renameText.setText(input.getText().toString());
                                device.setName(input.getText().toString());
                                device.save();
                                updateList();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

            return convertView;
        }

        /**
         * This only swaps the reference, so the caller must call notifyDataSetChanged afterwards,
         * as updateList does.
         */
        public void setDataList(List<Device> data) { dataList = data; }
    }

}
