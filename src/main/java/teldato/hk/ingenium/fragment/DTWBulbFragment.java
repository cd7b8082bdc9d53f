/*
 * Shows one bulb's power and brightness and sends user changes to it through MegamanBleManager.
 * The device record is read from the bulbId argument, and the toggle and bulb image reflect its
 * power state. A round SeekArc and a linear SeekBar both show the brightness as a progress value.
 * Moving either control clamps the brightness to a minimum, mirrors it on the other control and
 * stores it on the device, and sends a brightness command only while the bulb is on; releasing the
 * control repeats this with a final command. onDeviceStateUpdated re-reads the record to refresh
 * the toggle and image.
 */
package teldato.hk.ingenium.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.view.SeekArc;

public class DTWBulbFragment extends MegamanBaseFragment {
    Device device;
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dtw_bulb_detail, container, false);
        // Bind first: initViews reads the bound views, and initData must set device before
        // initViews calls its methods.
        ButterKnife.bind(this, v);

        initData();
        initViews();
        return v;
    }

    private void initData() {
        // initViews requires device, so the fragment needs a valid bulbId argument; otherwise
        // device stays null.
        int bulbId = getArguments().getInt("bulbId", -1);
        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
        }
    }

    private void initViews() {
        switchBtn.setChecked(device.isPowerOn());
        // The toggle is usable only while the device reports a connection, and
        // onDeviceStateUpdated keeps this current.
        switchBtn.setEnabled(device.isConnected());

        if (device.isPowerOn()) {
            bulbView.setImageResource(R.drawable.detail_bulb_dtw);
        } else {
            bulbView.setImageResource(R.drawable.detail_bulb_off_dtw);
        }
        bulbView.postInvalidate();

        // The brightness listeners are attached below, after this call, so setting the initial
        // progress sends no command.
        setProgress(device);

        seekArc.setEnabled(true);

        // Attached after setChecked above, so the initial state does not send a power command.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn) {
                    MegamanBleManager.getInstance().turnOnBulb(device);
                    // The command goes out before the new state is saved, and the image follows
                    // the toggle rather than any reply from the bulb.
                    device.setPowerState(Device.POWER_ON);
                    device.save();
                    bulbView.setImageResource(R.drawable.detail_bulb_dtw);
                    bulbView.postInvalidate();
                } else {
                    MegamanBleManager.getInstance().turnOffBulb(device);
                    device.setPowerState(Device.POWER_OFF);
                    device.save();
                    bulbView.setImageResource(R.drawable.detail_bulb_off_dtw);
                    bulbView.postInvalidate();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(barBrightnessChange);
        seekArc.setOnSeekArcChangeListener(arcBrightnessChange);
    }

    @Override
    protected void onDeviceStateUpdated() {
        // Reloads the record by id so the icon reflects the newest stored power state and the
        // power switch the connection.
        device = Device.getLightBulbByBulbId(device.bulbId);
        switchBtn.setEnabled(device.isConnected());
        if (device.isPowerOn()) {
            bulbView.setImageResource(R.drawable.detail_bulb_dtw);
            bulbView.postInvalidate();
        } else {
            bulbView.setImageResource(R.drawable.detail_bulb_off_dtw);
            bulbView.postInvalidate();
        }
    }

    /**
     * Both listeners funnel into the same two helpers, which tell the controls apart by the view
     * they receive.
     */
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

    /**
     * Runs when the user lets go of either control. It reads that control's progress, then clamps
     * and mirrors it like seekValueChanged, and sends the brightness with true as the last
     * argument instead of false. It does not update the percentage text or invalidate the image.
     */
    private void seekStopTracking(View seekView) {
        int progress;
        boolean isArc = seekView instanceof SeekArc;
        if (isArc) {
            progress = ((SeekArc) seekView).getProgress();
        } else {
            progress = ((SeekBar) seekView).getProgress();
        }
        float brightness = Device.brightnessFromProgress(progress);
        // Brightness below Constants.progressMin is raised to it, and progress is recomputed from
        // the clamped value, so the other control never shows less than the minimum even when this
        // one does.
        brightness = brightness < Constants.progressMin ? Constants.progressMin : brightness;
        if (isArc) {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }

        // While the bulb is off, the brightness is only stored, not sent.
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
        float brightness = Device.brightnessFromProgress(progress);
        brightness = brightness < Constants.progressMin ? Constants.progressMin : brightness;
        // Compared by reference against the bound seekArc field; any other view, including the
        // bar, updates the arc.
        if (seekView == seekArc) {
            // A changed value passed to seekBar.setProgress reports back through
            // barBrightnessChange with fromUser false. That flag is not checked, so this method
            // runs again for the bar with the mirrored value.
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }

        if (device.isPowerOn()) {
            MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, false);
            device.setBrightness(brightness);
            device.save();
            bulbView.invalidate();
        } else {
            device.setBrightness(brightness);
            device.save();
        }

        // The text shows the raw, unclamped progress of the control that moved, so it can read
        // below the value the other control was set to.
        updateProgressText(progress);
    }

    private void setProgress(Device device) {
        // Both controls start from the stored brightness converted to progress.
        int progress = Device.progressFromBrightness(device.getBrightness());
        seekArc.setProgress(progress);
        seekBar.setProgress(progress);
        updateProgressText(progress);
    }

    private void updateProgressText(int progress) {
        // Progress is shown directly as a percent, e.g. 40 becomes "40%".
        progressText.setText(progress + "%");
    }
}
