/*
 * Drives a panel that switches a group of lights on or off, sets their common brightness and picks
 * a dimming curve for one bulb of the group. onCreateView binds the widgets, initData loads the
 * group, bulb type and that bulb from the arguments, and initViews fills the widgets before
 * attaching listeners. The toggle, round arc and straight bar go through private handlers that
 * keep the two brightness controls in step. While the group is on, those handlers send values
 * through MegamanBleManager; while it is off, they store the value on the bulbs. The curve button
 * opens a context menu, and the chosen curve is saved on the bulb.
 */
package teldato.hk.ingenium.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.collect.Iterables;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.other.Utils;
import teldato.hk.ingenium.view.SeekArc;

/**
 * Shows power, brightness and dimming curve controls for a group of devices
 */
public class DeviceGroupFragment extends MegamanBaseFragment {

    @Bind(R.id.group_toggle_btn)
    ToggleButton switchBtn;
    @Bind(R.id.bulb_type_text)
    TextView bulbTypeText;
    @Bind(R.id.group_setting_dimming_round_seek_bar)
    SeekArc seekArc;
    @Bind(R.id.group_setting_dimming_brightness_seek_bar)
    SeekBar seekBar;
    @Bind(R.id.group_setting_dimming_brightness_text)
    TextView progressText;
    @Bind(R.id.group_setting_dimmimg_bulb_view)
    ImageView bulbView;
    @Bind(R.id.set_dimming_curve_btn)
    protected Button dimmingCurveBtn;

    /**
     * Null when no groupId argument was given; the handlers then skip every group command and
     * initViews leaves the widgets at their layout defaults.
     */
    protected Group group;
    /**
     * Bulb whose dimming curve the button shows and edits; only the two deviceType cases in
     * initData ever set it.
     */
    Device device;
    /**
     * Passed to every group power and brightness call and to the bulb image lookup.
     */
    private int deviceType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View standardView = inflater.inflate(R.layout.fragment_device_group, container, false);
        // Binding must precede initData and initViews because initViews writes the bound widgets;
        // initData runs first because initViews reads group, device and deviceType.
        ButterKnife.bind(this, standardView);
        initData();
        initViews();
        return standardView;
    }

    protected void initData() {
        // -1 marks a missing groupId; group and device then stay null.
        int groupId = getArguments().getInt("groupId", -1);
        getArguments().getInt("sceneId", -1);
        // Without a deviceType argument the panel treats the group as standard white bulbs.
        deviceType = getArguments().getInt("deviceType", Device.BulbTypeSTDWhite);
        if (groupId != -1) {
            group = Group.getGroup(groupId);
            if (deviceType == Device.BulbTypeDimmer) {
                // The device is the first bulb of type 6 or 7 in the group; with none (the last
                // one was removed) device stays null.
                device = Iterables.getFirst(LightGroup.getBulbListInGroupForTypes(groupId, Device.BulbTypeDimmer, Device.BulbTypeSwitch), null);
            } else if (deviceType == Device.BulbTypeSTDWhite) {
                // Same lookup for type 1, paired with type 7. Any other deviceType leaves device
                // null, and the dimming curve button is hidden.
                device = Iterables.getFirst(LightGroup.getBulbListInGroupForTypes(groupId, Device.BulbTypeSTDWhite, Device.BulbTypeSwitch), null);
            }
        }
    }

    protected void initViews() {
        bulbTypeText.setText(Utils.getBulbTypeString(deviceType));
        if (device != null) {
            // With no bulb to edit, the curve button is removed from the layout instead of showing
            // a label.
            dimmingCurveBtn.setText(device.dimmingCurve.toString());
        } else {
            dimmingCurveBtn.setVisibility(View.GONE);
        }
        if (group != null) {
            // Stored state is applied before the listeners below are attached, so filling the
            // toggle and sliders here sends no command to the lights.
            switchBtn.setChecked(group.isPowerOn(deviceType));
            bulbView.setImageResource(getBulbViewResourceID(group.isPowerOn(deviceType), deviceType));
            int progress = group.getBrightnessInt();
            seekArc.setProgress(progress);
            seekBar.setProgress(progress);
            progressText.setText(progress + "%");
        }

        // Any later check change, made by the user or in code, reaches onPowerButtonClicked.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onPowerButtonClicked(isChecked);
            }
        });

        // fromUser is ignored, so arc moves made by setProgress go through onSeekValueChanged just
        // like touches.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                onSeekValueChanged(seekArc, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                onSeekStopTracking(seekArc);
            }
        });

        // The bar shares the change handler with the arc, but its release handler is written
        // inline rather than calling onSeekStopTracking.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onSeekValueChanged(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                float brightness = Device.brightnessFromProgress(progress);
                if (brightness < Constants.progressMin) {
                    brightness = Constants.progressMin;
                }
                // On release, the clamped brightness is sent only while the group is on, with true
                // as the last argument. When the group is off, nothing is sent or stored here, and
                // the arc is not moved.
                if (null != group) {
                    if (group.isPowerOn(deviceType)) {
                        MegamanBleManager.getInstance().changeGroupBrightness(group, deviceType, brightness, true);
                    }

                    progressText.setText(progress + "%");
                }
            }
        });

        // A plain click opens the curve menu at once instead of needing a long press.
        registerForContextMenu(dimmingCurveBtn);
        dimmingCurveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.showContextMenu();
            }
        });
    }

    // On click event for on/off button
    private void onPowerButtonClicked(boolean isON) {
        // The bulb image follows the toggle even without a group; the group commands run only when
        // one was loaded.
        bulbView.setImageResource(getBulbViewResourceID(isON, deviceType));
        if (isON) {
            if (group != null) {
                turnOnGroup();
            }
        } else if (null != group) {
            turnOffGroup();
        }
    }

    protected void turnOnGroup() {
        MegamanBleManager.getInstance().turnOnGroup(group, deviceType);
    }

    protected void turnOffGroup() {
        MegamanBleManager.getInstance().turnOffGroup(group, deviceType);
    }

    protected void turnOnScene() {
    }

    protected void turnOffScene() {
    }

    // On seek bar stop tracking
    private void onSeekStopTracking(View seekView) {
        int progress;
        float brightness;

        if (seekView instanceof SeekArc) {
            progress = ((SeekArc) seekView).getProgress();
        } else {
            progress = ((SeekBar) seekView).getProgress();
        }
        //prevent from 0% problem
        brightness = Device.brightnessFromProgress(progress);
        // Because of the clamp, a release at the very bottom still yields Constants.progressMin,
        // and the other control is moved to that clamped position rather than to the raw one.
        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }

        //update seek bar
        if (seekView instanceof SeekArc) {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }

        if (null != group) {

            // While the group is on, the value goes to the lights with true as the last argument;
            // while it is off, it is only written to the group's bulbs.
            if (group.isPowerOn(deviceType)) {
                MegamanBleManager.getInstance().changeGroupBrightness(group, deviceType, brightness, true);
            } else {
                group.updateBulbsBrightness(deviceType, brightness);
            }
        }

        // Unlike onSeekValueChanged, the label is updated here even when there is no group.
        progressText.setText(progress + "%");
    }

    // Seek bar value change
    private void onSeekValueChanged(View seekView, int progress) {
        // Runs on every progress change, including those caused by setProgress, and sends with
        // false as the last argument where the release handlers pass true.
        float brightness = Device.brightnessFromProgress(progress);

        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }

        // The other control is moved to the clamped position so the arc and bar show the same
        // level.
        if (seekView == seekBar) {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        }

        if (null != group) {

            if (group.isPowerOn(deviceType)) {
                MegamanBleManager.getInstance().changeGroupBrightness(group, deviceType, brightness, false);
            } else {
                group.updateBulbsBrightness(deviceType, brightness);
            }

            // Shows the raw progress, not the clamped value; for example, 42 gives "42%".
            progressText.setText(progress + "%");
        }
    }

    /**
     * Static lookup of the detail image for a bulb type and power state. A dimmer gets one image
     * whatever its state; RGBW, controller, switch and unknown types share the standard white
     * pair.
     */
    public static int getBulbViewResourceID(boolean on, int type) {
        int resourceID;
        switch (type) {
            case Device.BulbTypeDTW:
                resourceID = on ? R.drawable.detail_bulb_dtw : R.drawable.detail_bulb_off_dtw;
                break;
            case Device.BulbTypeCCT:
                resourceID = on ? R.drawable.detail_bulb_cct : R.drawable.detail_off_dtw;
                break;
            case Device.BulbTypeDimmer:
                resourceID = R.drawable.detail_dimmer;
                break;
            case Device.BulbTypeSTDWhite:
                resourceID = on ? R.drawable.detail_bulb_stdw : R.drawable.detail_off_std_white;
                break;

            case Device.BulbTypeRGBW:
            case Device.BulbTypeController:
            case Device.BulbTypeSwitch:
            default:
                resourceID = on ? R.drawable.detail_bulb_stdw : R.drawable.detail_off_std_white;
                break;
        }
        return resourceID;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the two curve items are handled; any other item goes to the superclass and nothing
        // is saved.
        switch (item.getItemId()) {
           case R.id.menu_dimming_curve_1:
               device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_1;
               break;
            case R.id.menu_dimming_curve_2:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_2;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // The chosen curve is saved before the label changes.
        device.save();
        dimmingCurveBtn.setText(device.dimmingCurve.toString());
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity adds its own entries first, then this fragment's two-curve menu is inflated
        // into the same menu.
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_stdw_dimming_curve, menu);
    }
}
