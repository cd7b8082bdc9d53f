/*
 * Feeds a RecyclerView laid out in SuperSLiM sections. initSingleDeviceData flattens the lights
 * and devices lists into LineItem rows, with a header row leading each section, and every bind
 * sets GridSLM layout params that point each row at its section's first position. Content rows
 * show a device's name, Bluetooth or upgrade icon, brightness seek bar and gesture handling;
 * headers show a logo and, for the second header, the bridge connection state. User actions go to
 * MegamanBleManager, to the Device itself through setBrightness and save, or to
 * FirmwareUpgradeActivity. After the lists or the bridge state change, a row changes on screen
 * only when it is bound again.
 */
package teldato.hk.ingenium.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tonicartos.superslim.GridSLM;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.FirmwareUpgradeActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.Bulb;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.other.HomeGestureDetector;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.CellViewHolder>{

    public static final String TAG = "RecycleViewAdapter";

    /**
     * Returned by getItemViewType and matched in onCreateViewHolder, where any value other than
     * VIEW_TYPE_CONTENT inflates the header layout.
     */
    private static final int VIEW_TYPE_HEADER = 0x01;
    private static final int VIEW_TYPE_CONTENT = 0x00;

    /**
     * Chooses the icon of the second header. It is set through setBridgeConnectState and read only
     * in onBindViewHolder.
     */
    public enum BridgeConnectState {
        Connecting, Connected, NotConnected}
    private BridgeConnectState bridgeConnectState = BridgeConnectState.NotConnected;


    public Fragment mFragment;
    public Activity mActivity;
    public List<Device> devices =  new ArrayList<Device>();
    public List<Device> lights =  new ArrayList<Device>();
    /**
     * Flattened rows in display order. An index here is the adapter position used by the binding,
     * view-type and click code.
     */
    public ArrayList<LineItem> bulbArrayList = new ArrayList<LineItem>();
    /**
     * Number of header rows in bulbArrayList: 2 when lights is non-empty, otherwise 1.
     */
    public int headerCount = 0;
    private int columnNumber;

    public static final int SECTION_MANAGER_LINEAR = 0;
    public static final int SECTION_MANAGER_GRID   = 1;

    public RecycleViewAdapter(Activity activity, Fragment fragment, List<Device> myLight, List<Device> myDevice){
        mActivity = activity;
        mFragment = fragment;
        lights = myLight;
        devices = myDevice;
        initSingleDeviceData();
        columnNumber = Utils.getColumnNumber(mActivity);
    }

    /**
     * Rebuilds bulbArrayList from lights and devices. The light section, header 0 plus one row per
     * light, appears only when lights is non-empty, while header 1 is always added, even with no
     * devices. Example with 3 lights and 2 devices: header 0 sits at 0, the lights at 1 to 3 with
     * section start 0, header 1 at 4, and the devices at 5 and 6 with section start 4.
     */
    public void initSingleDeviceData(){
        int sectionFirstPosition = 0;
        headerCount = 0;
        bulbArrayList.clear();
        if (lights.size() > 0){
            int i = 0;
            bulbArrayList.add(new LineItem(i, true, SECTION_MANAGER_LINEAR, sectionFirstPosition));
            headerCount++;
            for (i = 0; i < lights.size(); i++) {
                bulbArrayList.add(new LineItem(lights.get(i), false, SECTION_MANAGER_GRID, sectionFirstPosition));
            }
        }
        // At this point headerCount is 1 or 0, so the sum is the index of header 1: 1 +
        // lights.size() when there are lights, or 0 when there are none.
        sectionFirstPosition += headerCount + lights.size();
        int i = 1;
        // The int 1 becomes headerPos, which onBindViewHolder uses to pick the second logo and the
        // bridge icon.
        bulbArrayList.add(new LineItem(i, true, SECTION_MANAGER_LINEAR, sectionFirstPosition));
        headerCount++;
        if (devices.size() > 0){
            for (i = 0; i < devices.size(); i++) {
                bulbArrayList.add(new LineItem(devices.get(i), false, SECTION_MANAGER_GRID, sectionFirstPosition));
            }
        }
    }

    /**
     * Replaces both lists and rebuilds the rows. No notify call is made here, so the RecyclerView
     * is not told about the change by this method.
     */
    public void setSingleDevices(List<Device> myLight, List<Device> myDevice){
        lights = myLight;
        devices = myDevice;
        initSingleDeviceData();

    }

    /**
     * Inflates bulb_cell for content rows and bulb_header for any other view type; the same
     * CellViewHolder class serves both.
     */
    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CellViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_CONTENT: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bulb_cell, viewGroup, false);
                holder = new CellViewHolder(v);
                break;
            }
            default: {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bulb_header, viewGroup, false);
                holder = new CellViewHolder(v);
                break;
            }
        }

        return holder;
    }

    /**
     * One listener is shared by every generation-one Bluetooth icon, and the tapped view's Integer
     * tag, set at bind time, gives the row position. A disconnected device is asked to connect,
     * and its icon plays a one-shot off-to-on animation from its background. A connected device is
     * asked to disconnect, and the icon is not changed here.
     */
    private View.OnClickListener bleBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Unboxes the Integer stored by setTag(position) in onBindViewHolder; a view without
            // that tag would fail at this cast.
            int position = (int)v.getTag();
            LineItem lineItem = bulbArrayList.get(position);
            String name = lineItem.device.getName();
            boolean isConnecting = !lineItem.device.isConnected();
            if(isConnecting){
                MegamanBleManager.getInstance().connectBulb(lineItem.device);

                v.setBackgroundResource(R.drawable.home_icon_bluetooth_grey);
                v.setBackgroundResource(R.drawable.animation_ble_off_to_on_once);

                Log.d(TAG, "start animation - position : " + position + ", bulb name : " + name + "(btn: " + v.hashCode() + ")");
                ((AnimationDrawable)v.getBackground()).start();


            }
            else{
                MegamanBleManager.getInstance().disconnectBulb(lineItem.device);
            }
        }
    };

    @Override
    public void onBindViewHolder(CellViewHolder cellViewHolder, final int position) {
        final LineItem lineItem = bulbArrayList.get(position);

        View view = cellViewHolder.itemView;
        // Layout params are converted to GridSLM params on every bind, so both header rows and
        // content rows carry section information.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());

        if( lineItem.isHeader){

            // headerPos 0 marks the lights header, which has no Bluetooth icon. headerPos 1 marks
            // the devices header, which shows the bridge state.
            if (lineItem.headerPos == 0){
                cellViewHolder.headerImage.setImageResource(R.drawable.home_logo02);
                cellViewHolder.headerImage.setBackgroundResource(R.color.white);
                cellViewHolder.bulbBluetooth.setVisibility(View.GONE);

            }else if (lineItem.headerPos == 1){
                cellViewHolder.headerImage.setImageResource(R.drawable.home_logo03);
                cellViewHolder.headerImage.setBackgroundResource(R.color.white_smoke);

                cellViewHolder.bulbBluetooth.setVisibility(View.VISIBLE);
                cellViewHolder.bulbBluetooth.setBackgroundResource(R.color.white_smoke);

                // Connecting starts the on-to-off animation from the image drawable; the other two
                // states show a fixed green or grey icon.
                switch (bridgeConnectState){

                    case Connecting:
                        cellViewHolder.bulbBluetooth.setImageResource(R.drawable.animation_ble_on_to_off);
                        ((AnimationDrawable)cellViewHolder.bulbBluetooth.getDrawable()).start();
                        break;

                    case Connected:
                        cellViewHolder.bulbBluetooth.setImageResource(R.drawable.home_icon_bluetooth_green);
                        break;

                    case NotConnected:
                        cellViewHolder.bulbBluetooth.setImageResource(R.drawable.home_icon_bluetooth_grey);
                        break;
                }

            }

        }else {

            final Device bulb = lineItem.device;
            cellViewHolder.bulbTitle.setText(bulb.getName());

            boolean enable = false;

            // Generation-one devices get a white cell, a tappable Bluetooth icon and no upgrade
            // icon. All other devices get a white-smoke cell, no Bluetooth icon, and an upgrade
            // icon when updateAvailable is set.
            if(bulb.generation == Device.BULB_GENERATION_ONE){
                cellViewHolder.background.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                cellViewHolder.bulbBluetooth.setVisibility(View.VISIBLE);
                cellViewHolder.upgradeView.setVisibility(View.GONE);
                // The tag and listener are reset on every bind because holders are recycled; the
                // listener reads this position back to find the row.
                cellViewHolder.bulbBluetooth.setTag(position);
                cellViewHolder.bulbBluetooth.setOnClickListener(bleBtnClickListener);

                // In both branches enable follows isConnected, so the seek bar below is enabled
                // only for a connected device.
                enable = bulb.isConnected();

                cellViewHolder.bulbView.setEnabled(true);
                // STATE_CONNECTING is checked before isConnected, so a connection in progress
                // shows the animation rather than a fixed icon.
                boolean isConnecting = bulb.getState() == Device.STATE_CONNECTING;
                if(isConnecting){
                    Log.d(TAG, "bulb " + bulb.getName() +  " isConnecting (btn: " + cellViewHolder.bulbBluetooth.hashCode() + ")");
                    cellViewHolder.bulbBluetooth.setBackgroundResource(R.drawable.animation_ble_on_to_off);
                    ((AnimationDrawable)cellViewHolder.bulbBluetooth.getBackground()).start();
                }else{
                    if(bulb.isConnected()) {
                        cellViewHolder.bulbBluetooth.setBackgroundResource(R.drawable.home_icon_bluetooth_green);
                    }
                    else{
                        Log.d(TAG, "bulb " + bulb.getName() +  " isConnecting False (btn: " + cellViewHolder.bulbBluetooth.hashCode() + ")");
                        cellViewHolder.bulbBluetooth.setBackgroundResource(R.drawable.home_icon_bluetooth_grey);
                    }
                }

            }else{
                cellViewHolder.background.setBackgroundColor(mActivity.getResources().getColor(R.color.white_smoke));
                cellViewHolder.bulbBluetooth.setVisibility(View.GONE);
                enable = bulb.isConnected();
                cellViewHolder.bulbView.setEnabled(true);
                int value = (bulb.updateAvailable) ? View.VISIBLE : View.GONE;

                cellViewHolder.upgradeView.setVisibility(value);

                // The upgrade screen opens only when the device is connected or already upgrading;
                // otherwise the tap does nothing. The device reaches FirmwareUpgradeActivity
                // through its bulbId extra.
                cellViewHolder.upgradeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(bulb.isConnected() || bulb.isUpgrading) {
                            Intent intent = new Intent(mActivity, FirmwareUpgradeActivity.class);
                            intent.putExtra("bulbId", bulb.bulbId);
                            mActivity.startActivity(intent);
                        }
                    }
                });
            }

            cellViewHolder.bulbView.setTag(Integer.toString(position));
            cellViewHolder.bulbView.setImageResource(Utils.getGridBulbDrawable(bulb));

            int progress = Device.progressFromBrightness(bulb.getBrightness());

            cellViewHolder.seekBar.setVisibility(Utils.isSeekBarShown(bulb) ? View.VISIBLE : View.INVISIBLE);

            cellViewHolder.seekBar.setEnabled(enable);
            cellViewHolder.seekBar.setThumb(Utils.getSeekBarDrawable(bulb, mActivity));
            // The old listener is removed first so that setting the progress of a recycled bar
            // does not call a listener that holds the previous row's device and would send its
            // brightness.
            cellViewHolder.seekBar.setOnSeekBarChangeListener(null);
            cellViewHolder.seekBar.setProgress(progress);
            // A new listener is created on each bind and captures this row's device.
            cellViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float brightness = Device.brightnessFromProgress(progress);
                    // Brightness is floored at Constants.progressMin, so dragging to zero still
                    // sends and stores that minimum.
                    if(brightness < Constants.progressMin) {
                        brightness = Constants.progressMin;
                    }
                    Log.d(TAG, String.format("set type %d bulb brightness : %.2f", bulb.getType(), brightness));

                    // A powered-on device has the new brightness sent through MegamanBleManager
                    // and then stored. A powered-off device only has it stored, through
                    // setBrightness and save.
                    if(bulb.isPowerOn()) {
                        MegamanBleManager.getInstance().changeBulbBrightness(bulb, brightness, false);
                        bulb.setBrightness(brightness);
                        bulb.save();
                    }
                    else{
                        bulb.setBrightness(brightness);
                        bulb.save();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Sends the final value when the finger is released, with the third argument true
                // where the drag updates above pass false. The stored brightness ends at the
                // released value.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    float brightness = Device.brightnessFromProgress(seekBar.getProgress());
                    if(brightness < Constants.progressMin) {
                        brightness = Constants.progressMin;
                    }
                    if(bulb.isPowerOn()) {
                        MegamanBleManager.getInstance().changeBulbBrightness(bulb, brightness, true);
                        bulb.setBrightness(brightness);
                        bulb.save();
                    }
                    else{
                        bulb.setBrightness(brightness);
                        bulb.save();
                    }
                }
            });

            // A new GestureDetector wrapping HomeGestureDetector is built on each bind and tied to
            // this row's views and device.
            GestureDetector gestureDetector = new GestureDetector(mActivity, new HomeGestureDetector(mActivity, cellViewHolder.bulbView, cellViewHolder.seekBar, bulb, false));
            View.OnTouchListener gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs, including the long press for the context menu
                    // registered below.
                    return false;
                }
            };

            cellViewHolder.bulbView.setOnTouchListener(gestureListener);

            mFragment.registerForContextMenu(cellViewHolder.bulbView);
        }

        // ---------------- SlM

        lp.setSlm(GridSLM.ID);

        // Every row, header or content, gets the same column count, which Utils.getColumnNumber
        // supplied once in the constructor.
        lp.setNumColumns(columnNumber);
        lp.setColumnWidth(10);
        lp.setMargins(2, 2, 2, 2);
        // Ties the row to the header index of its section, as computed in initSingleDeviceData; a
        // header row points at its own position.
        lp.setFirstPosition(lineItem.sectionFirstPosition);

        view.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return bulbArrayList.size();
    }

    /**
     * Header rows map to VIEW_TYPE_HEADER and all other rows to VIEW_TYPE_CONTENT, and this choice
     * selects the layout in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return bulbArrayList.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * One row of the flattened list. It is either a header identified by headerPos, or a content
     * row carrying a Device or a Bulb.
     */
    private static class LineItem {
        public boolean isHeader;
        /**
         * Stays -1 for rows built from a Device or a Bulb, so those rows match neither header
         * branch.
         */
        public int headerPos = -1;
        public int sectionManager;
        public int sectionFirstPosition;
        public Device device;
        public Bulb bulb;

        public LineItem(int headerPosition, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.headerPos = headerPosition;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public LineItem(Device myDevice, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.device = myDevice;
            this.isHeader = isHeader;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public LineItem(Bulb bulb, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.bulb = bulb;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public void setHeaderPos(int position) {
            headerPos = position;
        }
    }

    /**
     * Looks up the child ids of both layouts. An id missing from the inflated layout leaves its
     * field null, so binding touches only the fields that belong to the row's own kind.
     */
    public static class CellViewHolder extends RecyclerView.ViewHolder {
        ImageView bulbView;
        TextView bulbTitle;
        ImageView bulbBluetooth;

        ImageView headerImage;
        SeekBar seekBar;
        ImageView upgradeView;
        RelativeLayout background;

        public CellViewHolder(View itemView) {
            super(itemView);
            bulbView = (ImageView) itemView.findViewById(R.id.bulb_view_new);
            bulbTitle = (TextView) itemView.findViewById(R.id.bulb_name_new);
            bulbBluetooth = (ImageView) itemView.findViewById(R.id.bulb_bluetooth_new);
            headerImage = (ImageView) itemView.findViewById(R.id.header_image);
            seekBar = (SeekBar) itemView.findViewById(R.id.bulb_seek_bar);
            upgradeView = (ImageView) itemView.findViewById(R.id.upgrade_icon);
            background = (RelativeLayout)itemView.findViewById(R.id.bulb_cell_background);
        }
    }

    /**
     * Only stores the state; the header icon changes when header 1 is next bound.
     */
    public void setBridgeConnectState(BridgeConnectState state){
        bridgeConnectState = state;
    }
}
