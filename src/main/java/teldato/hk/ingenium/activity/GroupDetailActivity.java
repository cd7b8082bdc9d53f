/*
 * Shows one lighting group as a grid of its bulbs followed by the controllers bound to it, with a
 * row of type buttons that swap the grid for a per-type control fragment and switch back to the
 * grid on a second tap. onCreate builds the adapter, binds the click listeners and shows the grid.
 * onResume reloads the group's devices from storage and hides the buttons for types the group
 * lacks. The adapter and the activity share one device list, so a grid position taken from the
 * context menu indexes straight into it to open a device or remove it from the group. Local
 * broadcasts about group and device changes reload the grid while it is showing and close the
 * spinner that a mesh removal opens.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.fragment.DeviceGroupFragment;
import teldato.hk.ingenium.fragment.DimGroupFragment;
import teldato.hk.ingenium.fragment.RGBGroupFragment;
import teldato.hk.ingenium.listener.UpdatedListener;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.Model;
import teldato.hk.ingenium.other.HomeGestureDetector;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailActivity extends FragmentActivity implements UpdatedListener {

    private static final String STD_FRAGMENT_TAG = "std_fragment_tag";
    private static final String TUNABLE_FRAGMENT_TAG = "tunable_fragment_tag";
    private static final String RGBW_FRAGMENT_TAG = "rgbw_fragment_tag";
    private static final String All_FRAGMENT_TAG = "all_fragment_tag";

    /**
     * Each position names the view that fills the container. currentPos holds one of them, and
     * updateTypeLabel maps each to its button. Only All_POSITION shows the bulb grid; the others
     * show a type fragment.
     */
    public static final int All_POSITION = 0;
    public static final int STD_POSITION = 1;
    public static final int DTW_POSITION = 2;
    public static final int TUNABLE_POSITION = 3;
    public static final int RGBW_POSITION = 4;
    public static final int DIMMER_POSITION = 5;

    Activity mActivity;

    /**
     * After the adapter's constructor or setDataList has run, this is the same list object as the
     * adapter's dataList, with controllers appended after the bulbs. So an index taken from the
     * grid picks the same device here in enterFromGroup and removeFromGroup.
     */
    List<Device> devices = new ArrayList<>();
    List<Device> controllers = new ArrayList<>();
    FragmentManager fragmentManager;
    LayoutInflater inflater;

    ProgressDialog mProgress;
    GroupSettingAdapter adapter;

    /**
     * Grid index of the cell whose context menu was opened last. A menu item doesn't carry its
     * view, so onContextItemSelected reads the index from here.
     */
    int posInGrid;
    int currentPos;

    @Bind(R.id.group_setting_container) RelativeLayout container;
    @Bind(R.id.group_setting_label_box) RelativeLayout buttonContainer;
    @Bind(R.id.group_setting_tunable_btn) Button tunableBtn;
    @Bind(R.id.group_setting_rgbw_btn) Button rgbwBtn;
    @Bind(R.id.group_setting_standard_btn) Button standardBtn;
    @Bind(R.id.group_setting_dtw_btn) Button dtwBtn;
    @Bind(R.id.group_setting_all_btn) Button allBtn;
    @Bind(R.id.group_setting_dimming_btn) Button dimmingBtn;
    @Bind(R.id.group_setting_timer_btn) Button timerBtn;
    @Bind(R.id.group_setting_add_btn) ImageView addBtn;
    @Bind(R.id.group_setting_edit_image) ImageView editImage;
    @Bind(R.id.title_text) TextView title_text;
    @Bind(R.id.group_setting_edit_text) TextView editText;
    @Bind(R.id.save_btn) Button saveBtn;

    /**
     * Stays -1 when the launching intent carried no groupId. Then group stays null, and resetData
     * keeps the current lists without reloading them.
     */
    int groupId;
    Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);
        ButterKnife.bind(this);

        initData();
        initViews();
        initLayout();
        initBroadcast();

        fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTypeLabels();
        resetData();
    }

    /**
     * Loads the group's bulbs and the controllers that control it, then hands the bulb list to the
     * adapter, which appends the controllers to that same list. With groupId -1 the existing lists
     * are reused; controllers is then still empty, so the list does not grow.
     */
    protected void resetData() {

        if (groupId != -1) {
            devices = LightGroup.getBulbListInGroup(groupId);
            controllers = Device.getDeviceControllersControlGroup(groupId);
        }

        adapter.setDataList(devices);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Handles the local broadcasts registered in initBroadcast; the action strings here must match
     * the filter there. A "powerState" broadcast is accepted but does nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {

                case "powerState":
                    break;
                case "groupUpdated":
                    int uuidHash = intent.getIntExtra("uuidHash", -1);
                    Device.getLightBulbByUuidHash(uuidHash);
                    // Missing extras give false and null, which onGroupUpdated treats as a failure
                    // with no toast.
                    boolean isSuccess = intent.getBooleanExtra("result", false);
                    String message = intent.getStringExtra("message");
                    onGroupUpdated(isSuccess, message);
                    break;
                case "deviceStateUpdated":
                    onDeviceStateUpdated();
                    break;
                case "bulbRemovedFromGroup":
                    // A removal reloads through onDeviceUpdated, which refreshes the list only
                    // while the grid is the visible view.
                    onDeviceUpdated();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {

        // Unregistering before super means no broadcast is delivered to an activity that is being
        // destroyed.
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    protected void initData() {

        mActivity = this;

        currentPos = All_POSITION;

        groupId = getIntent().getIntExtra("groupId", -1);
        if (groupId != -1)
            group = Group.getGroup(groupId);

        // Both lists are still empty here; resetData in onResume fills them before the grid is
        // first drawn.
        adapter = new GroupSettingAdapter(this, devices, controllers);
    }

    protected void onAddClicked() {

        // In slave mode adding bulbs is refused, and the model shows its own alert instead.
        if (Model.getInstance().isSlave()) {
            Model.getInstance().showSlaveAlert(this);
        } else {
            Intent intent = new Intent(this, SelectBulbsActivity.class);
            // Without a group the selector is opened with no group extras.
            if (groupId != -1) {
                intent.putExtra("groupId", groupId);
                intent.putExtra("fromGroup", true);
            }
            startActivity(intent);
        }
    }

    protected void initViews() {

        mProgress = new ProgressDialog(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (group != null)
            editText.setText(group.getName());

        inflateGridView();

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClicked();
            }
        });

        editText.setOnClickListener(editListener);
        editImage.setOnClickListener(editListener);

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean hasGenOneBulb = false;
                boolean hasGenTwoBulb = false;

                if (group != null) {
                    hasGenOneBulb = group.hasGenOneBulb();
                    hasGenTwoBulb = group.hasMeshBulb();
                }

                // Without a group, or with a group that has neither generation, the click does
                // nothing. A group with gen-two bulbs only opens TimerActivity, one with gen-one
                // bulbs only opens GenOneTimerActivity, and a mixed group asks first. For example,
                // a group with one gen-one bulb and no mesh bulb goes straight to
                // GenOneTimerActivity.
                if (hasGenTwoBulb && !hasGenOneBulb) {
                    startGenTwoTimerActivity();
                } else if (hasGenOneBulb && !hasGenTwoBulb) {
                    startGenOneTimerActivity();
                } else if (hasGenOneBulb && hasGenTwoBulb) {

                    // Mixed group: let the user pick which timer to open
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupDetailActivity.this);
                    // The dialog is not cancelable, so the user must choose one of the two timers
                    // to close it.
                    builder.setMessage(getString(R.string.choose_timer_alert))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.gen_two), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startGenTwoTimerActivity();
                                }
                            })
                            .setNegativeButton(getString(R.string.gen_one), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startGenOneTimerActivity();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        standardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the button of the view already shown goes back to the all-devices grid
                // through allBtn's listener.
                if (currentPos == STD_POSITION) {
                    allBtn.performClick();
                } else {

                    // updateTypeLabel has to run before currentPos changes, because it needs the
                    // old position to unstyle that position's button.
                    updateTypeLabel(currentPos, STD_POSITION);
                    currentPos = STD_POSITION;

                    // The grid was added as a plain view, not as a fragment, so it is removed by
                    // hand before replace puts the fragment into the same container.
                    container.removeAllViews();

                    Bundle bundle = new Bundle();
                    // groupId is passed only when the group record loaded. deviceType tells the
                    // shared DeviceGroupFragment which kind of bulbs to control.
                    if (null != group) {
                        bundle.putInt("groupId", groupId);
                    }

                    bundle.putInt("deviceType", Device.BulbTypeSTDWhite);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    DeviceGroupFragment fragment = new DeviceGroupFragment();
                    fragment.setArguments(bundle);

                    transaction.replace(R.id.group_setting_container, fragment, "stdGroupFragment");
                    transaction.commit();

                }
            }
        });

        dtwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same toggle-and-replace steps as the standard button, with the DTW bulb type and
                // its own fragment tag.
                if (currentPos == DTW_POSITION) {
                    allBtn.performClick();
                } else {

                    updateTypeLabel(currentPos, DTW_POSITION);
                    currentPos = DTW_POSITION;

                    container.removeAllViews();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    DeviceGroupFragment fragment = new DeviceGroupFragment();

                    Bundle bundle = new Bundle();
                    if (null != group) {
                        bundle.putInt("groupId", groupId);
                    }
                    bundle.putInt("deviceType", Device.BulbTypeDTW);
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.group_setting_container, fragment, "dtwGroupFragment");
                    transaction.commit();
                }
            }
        });

        tunableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the CCT bulb type. updateTypeLabels hides this button whenever a group
                // exists.
                if (currentPos == TUNABLE_POSITION) {
                    allBtn.performClick();
                } else {

                    updateTypeLabel(currentPos, TUNABLE_POSITION);
                    currentPos = TUNABLE_POSITION;

                    container.removeAllViews();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    DeviceGroupFragment fragment = new DeviceGroupFragment();
                    Bundle bundle = new Bundle();
                    if (null != group) {
                        bundle.putInt("groupId", groupId);
                    }
                    bundle.putInt("deviceType", Device.BulbTypeCCT);
                    fragment.setArguments(bundle);

                    transaction.replace(R.id.group_setting_container, fragment, "cctGroupFragment");
                    transaction.commit();
                }
            }
        });

        dimmingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DimGroupFragment instead of the shared device fragment. updateTypeLabels
                // shows this button for groups with dimmers or switches.
                if (currentPos == DIMMER_POSITION) {
                    allBtn.performClick();
                } else {

                    updateTypeLabel(currentPos, DIMMER_POSITION);
                    currentPos = DIMMER_POSITION;

                    container.removeAllViews();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    DimGroupFragment fragment = new DimGroupFragment();
                    Bundle bundle = new Bundle();
                    if (null != group) {
                        bundle.putInt("groupId", groupId);
                    }
                    bundle.putInt("deviceType", Device.BulbTypeDimmer);
                    fragment.setArguments(bundle);

                    transaction.replace(R.id.group_setting_container, fragment, "dimmingGroupFragment");
                    transaction.commit();
                }
            }
        });

        rgbwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // RGBGroupFragment receives only the groupId, with no deviceType.
                if (currentPos == RGBW_POSITION) {
                    allBtn.performClick();
                } else {

                    updateTypeLabel(currentPos, RGBW_POSITION);
                    currentPos = RGBW_POSITION;

                    container.removeAllViews();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    RGBGroupFragment fragment = new RGBGroupFragment();
                    Bundle bundle = new Bundle();
                    if (null != group) {
                        bundle.putInt("groupId", groupId);
                    }
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.group_setting_container, fragment, "rgbGroupFragment");
                    transaction.commit();
                }
            }
        });

        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no toggle check here. Each click inflates a fresh grid and reattaches
                // the shared adapter, so it also restores the grid from any fragment view.
                updateTypeLabel(currentPos, All_POSITION);
                currentPos = All_POSITION;

                View view = inflater.inflate(R.layout.group_setting_gridview, null, false);
                container.removeAllViews();
                container.addView(view);

                GridView gridView = (GridView)view.findViewById(R.id.group_setting_gridview);
                // The column count comes from Utils for the current screen.
                gridView.setNumColumns(Utils.getColumnNumber(GroupDetailActivity.this));
                gridView.setAdapter(adapter);
            }
        });
    }

    /**
     * Same steps as allBtn's listener, without changing the labels. It is called once in
     * initViews, so the grid exists before any button is clicked.
     */
    protected void inflateGridView() {

        View view = inflater.inflate(R.layout.group_setting_gridview, null, false);
        container.removeAllViews();
        container.addView(view);

        GridView gridView = (GridView)view.findViewById(R.id.group_setting_gridview);
        gridView.setNumColumns(Utils.getColumnNumber(this));
        gridView.setAdapter(adapter);
    }

    /**
     * Puts the old position's button in the unselected style and highlights the new one only when
     * the positions differ. Example: from DTW_POSITION to RGBW_POSITION, dtwBtn turns grey and
     * rgbwBtn turns blue. With equal positions, as in the first call from initLayout (All to All),
     * allBtn is set unselected and no button is highlighted.
     */
    private void updateTypeLabel(int previousPos, int newPos) {

        Button previousBtn = null;
        switch (previousPos) {
            case STD_POSITION:
                previousBtn = standardBtn;
                break;
            case DTW_POSITION:
                previousBtn = dtwBtn;
                break;
            case TUNABLE_POSITION:
                previousBtn = tunableBtn;
                break;
            case RGBW_POSITION:
                previousBtn = rgbwBtn;
                break;
            case DIMMER_POSITION:
                previousBtn = dimmingBtn;
                break;
            // Unknown positions fall back to allBtn here and to standardBtn below. STD_POSITION
            // reaches standardBtn only through that default case.
            default:
                previousBtn = allBtn;
                break;
        }

        previousBtn.setBackgroundResource(R.drawable.group_setting_btn01);
        previousBtn.setTextColor(getResources().getColor(R.color.light_grey));

        if (previousPos != newPos) {

            Button btn = null;
            switch (newPos) {
                case All_POSITION:
                    btn = allBtn;
                    break;
                case DTW_POSITION:
                    btn = dtwBtn;
                    break;
                case TUNABLE_POSITION:
                    btn = tunableBtn;
                    break;
                case RGBW_POSITION:
                    btn = rgbwBtn;
                    break;
                case DIMMER_POSITION:
                    btn = dimmingBtn;
                    break;
                default:
                    btn = standardBtn;
                    break;
            }
            btn.setBackgroundResource(R.color.deep_sky_blue);
            btn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Needs the listeners set in initViews. The click draws the grid and leaves currentPos at
     * All_POSITION.
     */
    protected void initLayout() {
        allBtn.performClick();
    }

    private void startGenOneTimerActivity() {

        Intent intent = new Intent(this, GenOneTimerActivity.class);
        // groupId is passed even when it is -1.
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    private void startGenTwoTimerActivity() {

        Intent intent = new Intent(this, TimerActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    /**
     * Shows one type button for each kind of device the group holds. Tunable and All stay hidden.
     * Standard covers STD white or gen-one bulbs, and dimmer covers dimmers or switches. With no
     * group, visibility stays as the layout set it.
     */
    private void updateTypeLabels() {

        if (group != null) {

            boolean hasSTDBulb = group.hasBulbType(Device.BulbTypeSTDWhite);
            boolean hasGenOneBulb = group.hasGenOneBulb();
            boolean shouldShowSTDWBtn = hasSTDBulb || hasGenOneBulb;

            boolean hasDTWBulb = group.hasBulbType(Device.BulbTypeDTW);
            boolean shouldShowDTWBtn = hasDTWBulb;

            boolean hasRGBWBulb = group.hasBulbType(Device.BulbTypeRGBW);
            boolean shouldShowRGBWBtn = hasRGBWBulb;

            boolean hasDimmerBulb = group.hasBulbType(Device.BulbTypeDimmer) || group.hasBulbType(Device.BulbTypeSwitch);
            boolean shouldShowDimmerBtn = hasDimmerBulb;

            tunableBtn.setVisibility(View.GONE);
            allBtn.setVisibility(View.GONE);
            standardBtn.setVisibility(shouldShowSTDWBtn ? View.VISIBLE : View.GONE);
            dtwBtn.setVisibility(shouldShowDTWBtn ? View.VISIBLE : View.GONE);
            rgbwBtn.setVisibility(shouldShowRGBWBtn ? View.VISIBLE : View.GONE);
            dimmingBtn.setVisibility(shouldShowDimmerBtn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared by the group name text and the edit image, so tapping either opens the same rename
     * dialog.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            onEditClicked();
        }
    };

    /**
     * Opens a rename dialog unless the app is in slave mode. A non-empty name updates the title
     * label and, when a group exists, is saved to the group record.
     */
    protected void onEditClicked() {

        if (Model.getInstance().isSlave()) {
            Model.getInstance().showSlaveAlert(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.rename_dialog_title);

            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            // Prefills the current name and puts the cursor at its end so the user can edit from
            // there.
            if (null != group && group.getName() != null) {
                input.setText(group.getName());
                input.setSelection(input.getText().length());
            }

            builder.setView(input);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Empty text is rejected with a toast, and the dialog closes without changing
                    // anything. Without a group, only the label changes and nothing is saved.
                    if (input.getText() != null && !input.getText().toString().equals("")) {
                        editText.setText(input.getText().toString());
                        if (null != group) {
                            group.setName(input.getText().toString());
                            group.save();
                        }
                    } else {
                        Toast.makeText(GroupDetailActivity.this,"Name cannot be empty", Toast.LENGTH_SHORT).show();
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
    }

    @Override
    public void onDeviceUpdated() {

        switch (currentPos) {
            case All_POSITION:
                resetData();
                break;
            case STD_POSITION:
                group = Group.getGroup(groupId);
                break;
            default:
                break;
        }
    }

    protected void onDeviceStateUpdated() {
        // Only the grid view reloads on a device state change.
        if (currentPos == All_POSITION) {
            resetData();
        } else if (currentPos == STD_POSITION) {
        }
    }

    /**
     * Ends the wait that confirmRemove starts for mesh bulbs. The spinner is dismissed on both
     * outcomes, the message is shown when present, and the list reloads only on success.
     */
    public void onGroupUpdated(boolean success, String msg) {

        if (success) {
            if (msg != null)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            resetData();
        } else {
            if (msg != null)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }

        hideProgress();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The tag holds the cell's position in the grid
        String tag = (String) v.getTag();
        if (tag != null) {
            // Stored for onContextItemSelected, which receives only the chosen item.
            posInGrid = Integer.parseInt(tag);

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_group_setting, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;

        // Opening a device's detail screen is allowed in slave mode; removing a device is not.
        // Items not handled here are passed to super.
        switch (item.getItemId()) {
            case R.id.menu_group_setting_enter:
                enterFromGroup(posInGrid);
                break;
            case R.id.menu_group_setting_delete:

                if (Model.getInstance().isSlave()) {
                    Model.getInstance().showSlaveAlert(this);
                } else {
                    removeFromGroup(posInGrid);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    protected void enterFromGroup(int position) {

        // The position indexes devices, which holds bulbs then controllers in grid order, so a
        // controller cell opens that controller.
        Device bulb = devices.get(position);

        Intent intent = new Intent(this, DetailControlActivity.class);
        intent.putExtra("bulbId", bulb.bulbId);
        intent.putExtra("fromGroup", true);
        startActivity(intent);
    }

    protected void removeFromGroup(int position) {
        Device bulb = devices.get(position);
        confirmRemove(bulb);
    }

    /**
     * After confirmation, mesh bulbs get a spinner that cannot be cancelled, and the list reloads
     * before the removal command is sent. hideProgress in onGroupUpdated closes the spinner when a
     * "groupUpdated" broadcast arrives. Non-mesh removals show no spinner.
     */
    public void confirmRemove(final Device bulb){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.remove_device_group_alert))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (bulb.isMesh()) {
                            showProgress(getString(R.string.removing_device_from_group));
                            resetData();
                        }
                        MegamanBleManager.getInstance().removeBulbFromGroup(bulb, group);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Indeterminate and not cancelable, so the spinner stays until hideProgress runs.
     */
    private void showProgress(String message){
        mProgress.setMessage(message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        // The check makes the call a no-op when no dialog is showing, as when a "groupUpdated"
        // broadcast arrives with no removal in progress.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void initBroadcast() {
        // LocalBroadcastManager delivers only within this app's process. onDestroy unregisters the
        // receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("powerState");
        filter.addAction("groupUpdated");
        filter.addAction("deviceStateUpdated");
        filter.addAction("bulbRemovedFromGroup");
        broadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Fills the grid. Each cell shows a name, an icon and a brightness slider, plus a Bluetooth
     * toggle for gen-one bulbs. The slider sends brightness to the bulb and stores it. Touches on
     * the icon go to a HomeGestureDetector, and a long press opens the activity's context menu.
     */
    class GroupSettingAdapter extends BaseAdapter {

        Context mContext;
        List<Device> dataList;
        LayoutInflater inflater;

        public GroupSettingAdapter(Context context, List<Device> devices, List<Device> controllers) {

            mContext = context;
            // dataList is the caller's list itself, so appending the controllers also extends the
            // activity's devices list.
            dataList = devices;
            dataList.addAll(controllers);
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            final CellHolder holder;
            // A recycled cell reuses the child views cached in its CellHolder tag instead of
            // looking them up again.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.bulb_cell_group_setting, parent, false);

                holder = new CellHolder();
                holder.bulbTitle = (TextView) convertView.findViewById(R.id.group_setting_bulb_name);
                holder.bulbView = (ImageView) convertView.findViewById(R.id.group_setting_bulb_view);
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.group_setting_bulb_seek_bar);
                holder.bluetooth = (ImageView) convertView.findViewById(R.id.group_setting_bluetooth);
                convertView.setTag(holder);
            }
            else {
                holder = (CellHolder) convertView.getTag();
            }

            holder.bulbTitle.setText(dataList.get(position).getName());

            final Device device = dataList.get(position);

            boolean isDeviceControllerConnected = true;
            // Only gen-one bulbs show the Bluetooth icon and can be connected from the cell.
            if(device.generation == Device.BULB_GENERATION_ONE) {

                holder.bluetooth.setVisibility(View.VISIBLE);
                int ble_id = device.isConnected()  ? R.drawable.animation_ble_on_to_off :
                        device.isScanned() ? R.drawable.animation_ble_off_to_on_once : R.drawable.animation_ble_off_to_on_once;
                holder.bluetooth.setBackgroundResource(ble_id);

                holder.bluetooth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap connects a disconnected bulb and starts the off-to-on animation; a
                        // tap on a connected bulb disconnects it. Nothing in this listener redraws
                        // the icon after a disconnect.
                        if(!device.isConnected()) {

                            MegamanBleManager.getInstance().connectBulb(device);

                            v.setBackgroundResource(R.drawable.home_icon_bluetooth_grey);
                            v.setBackgroundResource(R.drawable.animation_ble_off_to_on_once);
                            AnimationDrawable animation = (AnimationDrawable) v.getBackground();
                            animation.start();

                        } else {
                            MegamanBleManager.getInstance().disconnectBulb(device);
                        }
                    }
                });


                // The icon is enabled only while the device is connected, and the same flag
                // enables the slider below.
                isDeviceControllerConnected = device.isConnected();
                holder.bulbView.setEnabled(isDeviceControllerConnected);
            } else {
                holder.bluetooth.setVisibility(View.GONE);
                isDeviceControllerConnected = device.isConnected();
                holder.bulbView.setEnabled(isDeviceControllerConnected);
            }

            // INVISIBLE rather than GONE keeps the slider's space, so cells keep the same layout
            // whether or not the slider is shown.
            holder.seekBar.setVisibility(Utils.isSeekBarShown(device)  ? View.VISIBLE : View.INVISIBLE);
            holder.seekBar.setEnabled(isDeviceControllerConnected);

            if (device.isPowerOn()) {
                holder.seekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seekbar_thumb_grey));
            } else {
                holder.seekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.selector_seekbar_rgb));
            }

            holder.bulbView.setImageResource(Utils.getGridBulbDrawable(device));

            int currentProgress = Device.progressFromBrightness(device.getBrightness());
            // Removes the old listener before setProgress. On a recycled cell that listener still
            // belongs to the previous device and would send it a brightness change.
            holder.seekBar.setOnSeekBarChangeListener(null);
            holder.seekBar.setProgress(currentProgress);

            // RGBW thumbs are tinted with the bulb's current color; other types get the default
            // selector.
            if (device.getType() == Device.BulbTypeRGBW) {

                int rgb = Color.rgb((int)device.getRed(), (int)device.getGreen(), (int)device.getBlue());
                StateListDrawable thumbDrawable = (StateListDrawable) ContextCompat.getDrawable(mActivity, R.drawable.selector_seekbar_rgb);
                Utils.setColorToThumb(thumbDrawable, rgb);
                holder.seekBar.setThumb(thumbDrawable);
            } else {
                holder.seekBar.setThumb(ContextCompat.getDrawable(mActivity, R.drawable.selector_seekbar));
            }

            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Keep a minimum brightness so the bulb never goes fully dark
                    float brightness = Device.brightnessFromProgress(progress);
                    brightness = brightness < Constants.progressMin? Constants.progressMin: brightness;

                    // Changes are sent live only while the bulb is on, with a last argument of
                    // false. The stored brightness updates on every step, so a bulb that is off
                    // keeps the new level for later. This also runs for any setProgress made while
                    // the listener is attached, whatever fromUser says.
                    if (device.isPowerOn()) {
                        MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, false);
                    }
                    device.setBrightness(brightness);
                    device.save();

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // On release the clamped value is sent once more, with a last argument of
                    // true. Both branches store it.
                    float brightness = Device.brightnessFromProgress(seekBar.getProgress());
                    brightness = brightness < Constants.progressMin? Constants.progressMin: brightness;

                    if (device.isPowerOn()) {
                        MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, true);
                        device.setBrightness(brightness);
                        device.save();
                    } else {
                        device.setBrightness(brightness);
                        device.save();
                    }
                }
            });

            // Built for each bind, tied to this cell's icon, slider and device.
            final GestureDetector gestureDetector = new GestureDetector(mActivity, new HomeGestureDetector(mActivity, holder.bulbView, holder.seekBar, device, true));

            View.OnTouchListener gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning false leaves the event unconsumed, so the icon's own handling
                    // still runs, including the long press that registerForContextMenu uses.
                    return false;
                }
            };

            holder.bulbView.setOnTouchListener(gestureListener);
            // The position is stored as a string; onCreateContextMenu parses it back into
            // posInGrid.
            holder.bulbView.setTag(Integer.toString(position));
            registerForContextMenu(holder.bulbView);

            return convertView;
        }

        /**
         * Takes the given list as dataList and appends the activity's current controllers to it,
         * so the caller's list changes too. Each call appends again, so it expects the fresh list
         * that resetData loads.
         */
        public void setDataList(List<Device> devices){

            dataList = devices;
            dataList.addAll(controllers);
        }

        /**
         * Child views of one cell, kept as that cell's tag so reuse skips findViewById.
         */
        class CellHolder{

            TextView bulbTitle;
            ImageView bulbView;
            SeekBar seekBar;
            ImageView bluetooth;
        }
    }
}
