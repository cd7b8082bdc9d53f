/*
 * Shows every stored light group in a grid, one cell per group with a power icon, a name, a
 * brightness slider and, for groups holding a gen-one bulb, a Bluetooth connect button. The group
 * list is reloaded from Group.getAll on create, on resume, on device or state updates and after a
 * removal, and each reload hands the new list to the adapter before redrawing. A long press on a
 * cell records its position in posInGrid, which the context menu then uses to enter or delete that
 * group. Deleting asks for confirmation, removes the group, unbinds its controllers and refreshes
 * the grid.
 */
package teldato.hk.ingenium.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.GroupDetailActivity;
import teldato.hk.ingenium.activity.TutorialActivity;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.listener.UpdatedListener;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.Model;
import teldato.hk.ingenium.model.ServiceManager;
import teldato.hk.ingenium.other.GroupGestureDetector;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements UpdatedListener so that device and state update callbacks refresh the grid the same
 * way onResume does.
 */
public class AllGroupFragment extends MegamanBaseFragment implements UpdatedListener {

    /**
     * Set to the hosting activity in onCreateView; confirmRemove reads its strings from it, so
     * that method relies on the view having been created.
     */
    public Context context;

    @Bind(R.id.fragment_all_group_gridview)
    GridView groupGrid;
    GroupGridAdapter adapter;
    /**
     * Each refresh replaces this list and passes the same reference to the adapter, so grid
     * positions index into it for enterGroup and deleteGroup.
     */
    List<Group> groups = new ArrayList<>();
    public Fragment mFragment;
    ProgressDialog mProgress;
    /**
     * Grid position of the cell whose context menu is open, written in onCreateContextMenu and
     * read in onContextItemSelected.
     */
    int posInGrid;
    /**
     * Created anew on each startBleRunnable call; stopBleRunnable uses it, so startBleRunnable
     * must have run first.
     */
    private Handler bleHandler;
    private BleRunnable bleRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the groups before the view exists so that onCreateView can build the adapter over
        // them.
        groups = Group.getAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_group, container,false);
        // Binding must come before groupGrid is used below, since the view binder fills that
        // field.
        ButterKnife.bind(this, rootView);

        // The receiver registered here is unregistered in onDestroyView, tying registration to the
        // view's lifetime.
        initBroadcast();

        context = getActivity();
        mFragment = this;

        mProgress = new ProgressDialog(context);
        groupGrid.setNumColumns(Utils.getColumnNumber(getActivity()));
        adapter = new GroupGridAdapter(getActivity(), groups);
        groupGrid.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onTabChanged() {
        // isFirstTime stores its flag on the first call, so the tutorial of type 4 is launched
        // only on the first tab change ever, not on each visit.
        if (isFirstTime()) {
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("tutoType", 4);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter keeps its own list reference, so the reloaded list must go through
        // setDataList before notifying, or the grid would keep showing the old groups.
        groups = Group.getAll();
        adapter.setDataList(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the superclass call, matching the registration made in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Reads the allGroupFragmentFirst flag from tutorialPref, defaulting to false, and writes true
     * when it was false; so the first call returns true and every later call returns false. commit
     * writes synchronously, so the flag is stored before this method returns.
     */
    private boolean isFirstTime() {
        boolean ranBefore = false;
        SharedPreferences tutoSp = getActivity().getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
        String key = "allGroupFragmentFirst";
        ranBefore = tutoSp.getBoolean(key, false);

        if (ranBefore == false) {
            SharedPreferences.Editor spEditor = tutoSp.edit();
            spEditor.putBoolean(key, true);
            spEditor.commit();
        }
        return !ranBefore;
    }

    @Override
    public void onDeviceUpdated() {
        groups = Group.getAll();
        adapter.setDataList(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceStateUpdated() {
        groups = Group.getAll();
        adapter.setDataList(groups);
        adapter.notifyDataSetChanged();
    }

    /**
     * The groupId argument is not used; the whole list is reloaded, which also picks up any other
     * change.
     */
    public void onGroupRemoved(int groupId) {
        groups = Group.getAll();
        adapter.setDataList(groups);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The tag set in getView holds the position as a string, hence the parse; for example tag
        // "3" gives posInGrid 3.
        posInGrid = Integer.parseInt((String) v.getTag());
        getActivity().getMenuInflater().inflate(R.menu.menu_group, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_group_enter:
                enterGroup(posInGrid);
                return true;
            case R.id.menu_group_delete:
                // In slave mode only an alert is shown and the group stays; entering a group is
                // allowed either way.
                if(Model.getInstance().isSlave())
                    Model.getInstance().showSlaveAlert(getActivity());
                else
                    deleteGroup(posInGrid);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void enterGroup(int pos) {
        // pos indexes the current groups list, so it matches the grid only while no reload has
        // replaced the list since the menu opened.
        Group gp = groups.get(pos);
        Intent enterIntent = new Intent(getActivity(), GroupDetailActivity.class);
        // The detail screen receives the group's gId under the groupId extra.
        enterIntent.putExtra("groupId", gp.getgId());
        startActivity(enterIntent);
    }

    private void deleteGroup(int i) {
        final Group gp = groups.get(i);
        confirmRemove(gp.getgId());
    }

    public void confirmRemove(final int groupId) {
        // Nothing is deleted until yes is pressed; setCancelable(false) means the dialog can only
        // be closed through one of its two buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(context.getString(R.string.remove_group_alert));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Order: the group is deleted, then its controllers are released, then the grid is
                // reloaded so the removed group disappears.
                Group.deleteGroup(groupId);
                removeControllerSetting(groupId);
                onGroupRemoved(groupId);
            }
        });
        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * For each controller bound to the group, resets and saves its group binding locally, then
     * sends a forget command for the controller's button position to its bulb, so both the
     * database and the device drop the binding.
     */
    private void removeControllerSetting(int groupId) {
        ArrayList<ControllerSettings> settingList = ControllerSettings.getGroupControllers(groupId);
        for (ControllerSettings setting : settingList) {
            // 32767 marks the controller as not bound to any group
            setting.controllingGroupId = ControllerSettings.DEFAULT_GROUP_ID;
            setting.save();
            // deviceId is narrowed to int to find the light bulb, whose mesh id addresses the
            // command.
            ServiceManager.getInstance().sendControllerForgetCmd(Device.getLightBulbByBulbId((int) setting.deviceId).getMeshDeviceId(), setting.position);
        }
    }

    /**
     * Reuses the single dialog made in onCreateView, set up as an indeterminate spinner the user
     * cannot cancel.
     */
    private void showProgress(String msg) {
        mProgress.setMessage(msg);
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
     * Arms a timeout: unless stopBleRunnable is called within 3000 ms, BleRunnable resets the
     * button animation and reports failure. Each call replaces the previous handler and runnable,
     * so only the latest one can be cancelled.
     */
    public void startBleRunnable(View v, String name) {
        bleHandler = new Handler();
        bleRunnable = new BleRunnable(getActivity(), v, name);
        bleHandler.postDelayed(bleRunnable, 3000);
    }

    public void stopBleRunnable() {
        bleHandler.removeCallbacks(bleRunnable);
    }

    private class BleRunnable implements Runnable {
        View v;
        String name;
        Context context;

        BleRunnable(Context c, View v, String name) {
            this.context = c;
            this.v = v;
            this.name = name;
        }

        @Override
        public void run() {
            // Expects the view background to be an AnimationDrawable, as the BLE button click
            // sets; it stops it and restores the off-to-on drawable.
            AnimationDrawable animation = (AnimationDrawable) v.getBackground();
            animation.stop();
            v.setBackgroundResource(R.drawable.animation_ble_off_to_on);
            v.invalidate();
            // The toast names whatever name was passed to startBleRunnable.
            Toast.makeText(context, name + " connect failed!", Toast.LENGTH_SHORT).show();
        }
    }

    public class GroupGridAdapter extends BaseAdapter {
        Context mContext;
        /**
         * Replaced by setDataList on refresh; getCount and getView always read the current list.
         */
        List<Group> dataList = new ArrayList<Group>();
        LayoutInflater inflater = null;

        public GroupGridAdapter(Context context, List<Group> list) {
            dataList = list;
            mContext = context;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return dataList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder ;
            // Cells are recycled: a cell is inflated and its child views cached in a CellHolder
            // tag only when convertView is null; otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_cell, parent, false);
                holder = new CellHolder();
                holder.groupView = (ImageView) convertView.findViewById(R.id.group_view);
                holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                holder.bleButton = (ImageView) convertView.findViewById(R.id.btn_group_ble);
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.group_seek_bar);
                holder.mark = (TextView) convertView.findViewById(R.id.group_mark);
                convertView.setTag(holder);
            }
            else{
                holder = (CellHolder) convertView.getTag();
            }

            final Group group = dataList.get(position);
            holder.groupName.setText(group.getName());

            if (group.isPowerOn()) {
                holder.groupView.setImageResource(R.drawable.bulbs_1);
            } else {
                holder.groupView.setImageResource(R.drawable.bulbs_2);
            }

            // A disconnected group gets a disabled slider; any other status, partly connected
            // included, leaves it usable.
            if (group.connectStatus() == Group.GROUP_CONNECT_STATE_DISCONNECT) {
                holder.seekBar.setEnabled(false);
            } else {
                holder.seekBar.setEnabled(true);
            }
            holder.groupView.invalidate();
            // The old listener is detached before setProgress; otherwise a recycled cell's
            // listener would fire for its previous group and change that group's brightness.
            holder.seekBar.setOnSeekBarChangeListener(null);
            holder.seekBar.setProgress(group.getBrightnessInt());
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // On release the final position is sent with the last flag true, while
                    // onProgressChanged sends each step during a drag with false.
                    int progress = seekBar.getProgress();
                    float brightness = Device.brightnessFromProgress(progress);
                    // Brightness is raised to at least Constants.progressMin, so a slider at zero
                    // still sends that minimum; for a group that is powered off the value is only
                    // stored, not sent.
                    if(brightness < Constants.progressMin) brightness = Constants.progressMin;
                    if (group.isPowerOn())
                        MegamanBleManager.getInstance().changeGroupBrightness(group, brightness, true);
                    group.setBrightness(brightness);
                    group.save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float brightness = Device.brightnessFromProgress(progress);
                    if(brightness < Constants.progressMin) brightness = Constants.progressMin;
                    if (group.isPowerOn())
                        MegamanBleManager.getInstance().changeGroupBrightness(group, brightness, false);
                    group.setBrightness(brightness);
                    group.save();
                }
            });

            // A detector is built on each bind so it acts on this cell's current group and views.
            final GestureDetector gestureDetector =
                    new GestureDetector(getActivity(),
                            new GroupGestureDetector(getActivity(), holder.groupView, holder.seekBar, group));
            View.OnTouchListener gestureListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning false leaves the event unconsumed, so long presses still reach the
                    // context menu registered below.
                    return false;
                }
            };
            holder.groupView.setOnTouchListener(gestureListener);

            if (group.hasGenOneBulb()) {
                holder.bleButton.setVisibility(View.VISIBLE);
                // The position is stored as an Integer tag, which bleBtnClickListener casts back
                // to find the group.
                holder.bleButton.setTag(position);
                // Connected groups start with the on-to-off animation, others with off-to-on-once.
                holder.bleButton.setBackgroundResource(group.isConnected() ? R.drawable.animation_ble_on_to_off : R.drawable.animation_ble_off_to_on_once);
                holder.bleButton.setOnClickListener(bleBtnClickListener);
                // The mark shows only for a partly connected group, and only for groups that have a
                // gen-one bulb.
                holder.mark.setVisibility(group.connectStatus() == Group.GROUP_CONNECT_STATE_PARTLY_CONNECTED ? View.VISIBLE : View.GONE);
            } else {
                holder.bleButton.setVisibility(View.GONE);
                holder.mark.setVisibility(View.GONE);
            }

            // The image view carries the position as a string, read back in onCreateContextMenu;
            // this differs in type from the button's Integer tag.
            holder.groupView.setTag(Integer.toString(position));
            registerForContextMenu(holder.groupView);

            return convertView;
        }

        private View.OnClickListener bleBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the gen-one bulbs are not all connected, the group is connected and the
                // button animation starts; otherwise the group is disconnected.
                int i = (int)v.getTag();
                final Group group = dataList.get(i);
                if (!group.isGenOneBulbsConnected()) {
                    MegamanBleManager.getInstance().connectGroup(group);
                    v.setBackgroundResource(R.drawable.home_icon_bluetooth_grey);
                    v.setBackgroundResource(R.drawable.animation_ble_off_to_on_once);
                    AnimationDrawable animation = (AnimationDrawable) v.getBackground();
                    animation.start();
                } else {
                    MegamanBleManager.getInstance().disconnectGroup(group);
                }

            }
        };

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged afterwards, as every
         * caller here does.
         */
        public void setDataList(List<Group> list){
            dataList = list;
        }

        class CellHolder{
            ImageView groupView;
            TextView groupName, mark;
            ImageView bleButton;
            SeekBar seekBar;
        }
    }

    /**
     * Listens for the local bulbRemovedFromGroup and deviceStateUpdated actions.
     */
    private void initBroadcast() {
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter iFlt = new IntentFilter();
        iFlt.addAction("bulbRemovedFromGroup");
        iFlt.addAction("deviceStateUpdated");
        lbManager.registerReceiver(broadcastReceiver, iFlt);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("bulbRemovedFromGroup")) {

            } else if (action.equals("deviceStateUpdated")) {
                // A device state change reloads all groups and redraws the grid.
                onDeviceStateUpdated();
            }else if (action.equals("groupUpdated")){
                int uuidHash = intent.getIntExtra("uuidHash", -1);
                Device d = Device.getLightBulbByUuidHash(uuidHash);
                boolean isSuccess = intent.getBooleanExtra("result", false);
                String msg = intent.getStringExtra("message");
            }
        }
    };
}
