/*
 * Shows one dimmer or switch, looked up by its bulbId argument, with a power toggle and, for
 * dimmers, a round arc, a straight bar and a dimming curve menu. onCreateView binds the widgets
 * and registers the curve button for a context menu. It then calls initData, which loads the
 * device, and initViews, which fills the widgets and attaches listeners. Power changes are sent
 * through MegamanBleManager and saved on the device. Brightness is sent only while the device is
 * on, but it is always stored and saved.
 */
package teldato.hk.ingenium.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.listener.DimmingFragmentListener;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.other.Utils;
import teldato.hk.ingenium.view.SeekArc;

/**
 * Device detail panel for dimmers and switches
 */
public class DimBulbFragment extends MegamanBaseFragment {
    private static final String TAG = "DimBulbFragment";
    @Bind(R.id.device_type_text)
    TextView deviceTypeText;
    @Bind(R.id.toggle_btn)
    ToggleButton switchBtn;
    @Bind(R.id.detail_bulb_view)
    ImageView bulbView;
    @Bind(R.id.bulb_brightness_text)
    TextView progressText;
    @Bind(R.id.bulb_brightness_seek_bar)
    SeekBar seekBar;
    @Bind(R.id.detail_round_seek_bar)
    SeekArc seekArc;

    @Bind(R.id.set_dimming_curve_btn)
    Button dimmingCurveBtn;

    DimmingFragmentListener listener;
    /**
     * Replaced in onDeviceStateUpdated; the listeners read this field when they fire, so they act
     * on whichever copy is current.
     */
    Device device;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dim_bulb_detail, container, false);
        ButterKnife.bind(this, v);
        // Binding comes first because initData writes dimmingCurveBtn; initViews relies on the
        // device that initData loads.
        registerForContextMenu(dimmingCurveBtn);
        initData();
        initViews();
        return v;
    }

    private void initData() {
        // -1 marks a missing bulbId, in which case no device is loaded.
        int bulbId = getArguments().getInt("bulbId", -1);
        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
            dimmingCurveBtn.setText(device.dimmingCurve.toString());
        }
    }

    private void initViews() {
        //Init UI panel listener
        switchBtn.setChecked(device.isPowerOn());
        switchBtn.setEnabled(device.isConnected());
        deviceTypeText.setText(Utils.getBulbTypeString(device.getType()));
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    // The command is sent first, then the new state is recorded and saved, so the
                    // seek handlers see it through isPowerOn.
                    MegamanBleManager.getInstance().turnOnBulb(device);
                    device.setPowerState(Device.POWER_ON);
                    device.save();
                } else {
                    MegamanBleManager.getInstance().turnOffBulb(device);
                    device.setPowerState(Device.POWER_OFF);
                    device.save();
                }
            }
        });

        // Only dimmers get brightness controls and switches hide them; any other type only logs an
        // error, leaving the layout as inflated with no slider listeners.
        if (device.getType() == Device.BulbTypeDimmer) {
            setupLayoutForDimmer();
        } else if (device.getType() == Device.BulbTypeSwitch) {
            setupLayoutForSwitch();
        } else Log.e(TAG, "Unexpected device type");

        dimmingCurveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.showContextMenu();
            }
        });
    }

    private void setupLayoutForSwitch() {
        seekArc.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        dimmingCurveBtn.setVisibility(View.GONE);
    }

    private void setupLayoutForDimmer() {
        // Sliders are filled from the stored brightness before their listeners are attached, so
        // this sends no brightness change.
        setProgress(device);
        seekArc.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(barBrightnessChange);
        seekArc.setOnSeekArcChangeListener(arcBrightnessChange);
    }

    @Override
    protected void onDeviceStateUpdated() {
        // Reloads the device by bulbId, so the handlers below use the latest stored state; the
        // power switch follows the connection.
        device = Device.getLightBulbByBulbId(device.bulbId);
        switchBtn.setEnabled(device.isConnected());
    }

    private SeekArc.OnSeekArcChangeListener arcBrightnessChange = new SeekArc.OnSeekArcChangeListener() {
        @Override
        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
            seekValueChanged(progress, seekArc);
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            seekStopTracking(seekArc);
        }
    };

    private SeekBar.OnSeekBarChangeListener barBrightnessChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            seekValueChanged(progress, seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekStopTracking(seekBar);
        }
    };

    private void seekStopTracking(View seekView) {
        int progress;
        float brightness;

        if (seekView instanceof SeekArc) {
            progress = ((SeekArc) seekView).getProgress();
        } else {
            progress = ((SeekBar) seekView).getProgress();
        }
        //prevent from 0% problem
        brightness = Device.brightnessFromProgress(progress);
        // Values below Constants.progressMin are raised to it, and the other control is then moved
        // to the clamped position.
        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }

        //update seek bar
        if (seekView instanceof SeekArc) {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }

        // Sent only while on, with true as the last argument. The value is stored and saved either
        // way, and unlike seekValueChanged this path leaves the label alone.
        if (device.isPowerOn()) {
            MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, true);
            device.setBrightness(brightness);
            device.save();
        } else {
            device.setBrightness(brightness);
            device.save();
        }
    }

    private void seekValueChanged(int progress, View seekView) {
        // Runs on every progress change, including those caused by setProgress; it sends with
        // false as the last argument where the release handler passes true.
        float brightness = Device.brightnessFromProgress(progress);

        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }

        if (seekView == seekArc) {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }

        if (device.isPowerOn()) {
            MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, false);
            device.setBrightness(brightness);
            device.save();
        } else {
            device.setBrightness(brightness);
            device.save();
        }
        // Shows the raw progress even when the brightness was clamped; for example, 42 gives
        // "42%".
        updateProgressText(progress);
    }

    private void setProgress(Device device) {
        int progress = Device.progressFromBrightness(device.getBrightness());
        seekArc.setProgress(progress);
        seekBar.setProgress(progress);
        updateProgressText(progress);
    }

    private void updateProgressText(int progress) {
        progressText.setText(progress + "%");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Offers four curves, where the group panel offers two.
        getActivity().getMenuInflater().inflate(R.menu.menu_dimming_curve, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the four curve items are handled; any other item goes to the superclass and the
        // device is not saved.
        switch (item.getItemId()) {
            case R.id.menu_dimming_curve_1:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_1;
                break;
            case R.id.menu_dimming_curve_2:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_2;
                break;
            case R.id.menu_dimming_curve_3:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_3;
                break;
            case R.id.menu_dimming_curve_4:
                device.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_4;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        device.save();
        dimmingCurveBtn.setText(device.dimmingCurve.toString());
        return true;
    }
}
