/*
 * Detail screen for one bulb, chosen by the "bulbId" fragment argument. It offers a power toggle,
 * two brightness controls (an arc and a bar) that mirror each other, and a colour circle. Every
 * change is written to the Device record. Power changes are always sent over MegamanBleManager;
 * brightness changes are sent only while the bulb is on. Both brightness listeners go through the
 * same conversion helpers, and brightness never drops below 0.02.
 */
package teldato.hk.ingenium.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import teldato.hk.ingenium.activity.TutorialActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.view.SeekArc;
import teldato.hk.ingenium.view.TuneCircle;

public class CCTBulbFragment extends MegamanBaseFragment{

    @Bind(R.id.toggle_btn) ToggleButton switchBtn;
    @Bind(R.id.detail_bulb_view) ImageView bulbView;
    @Bind(R.id.tune_bulb_view) TuneCircle tuneCircle;
    @Bind(R.id.bulb_brightness_text) TextView progressText;
    @Bind(R.id.bulb_brightness_seek_bar)SeekBar seekBar;
    @Bind(R.id.detail_round_seek_bar) SeekArc seekArc;
    @Bind(R.id.color_text) TextView colorText;

    /**
     * The last colour picked, with alpha stripped, as returned by Color.rgb.
     */
    int mCurrentColor;
    Device device;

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
     * On DOWN and MOVE, reads the circle pixel under the finger. Only fully opaque pixels count,
     * so transparent corners are ignored. Example: pixel 0xFF12AB34 gives the text "#12AB34" and
     * saves red 0x12, green 0xAB, blue 0x34. Returning true keeps MOVE events coming.
     */
    private View.OnTouchListener colorCircleTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                int touchX = (int)event.getX();
                int touchY = (int)event.getY();
                try{
                    int pixel = ((TuneCircle)v).getPixelColorAt(touchX, touchY);
                    if (Color.alpha(pixel) >= 255) {

                        //Alpha 255 means opaque, so the touch is on the circle.

                        tuneCircle.setCursor(touchX, touchY);
                        tuneCircle.invalidate();
                        mCurrentColor = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                        colorText.setText(String.format("#%06X", 0xFFFFFF & mCurrentColor));
                        device.setRed(Color.red(pixel));
                        device.setGreen(Color.green(pixel));
                        device.setBlue(Color.blue(pixel));
                        device.save();

                    }
                }catch (IndexOutOfBoundsException e){}
                return true;
            }else {
                return false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the tutorial with type 2 on the first resume ever; the shared flag key stops it
        // from showing again.
        if(isFirstTime()){
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("tutoType", 2);
            startActivity(intent);
        }
    }

    private boolean isFirstTime(){
        SharedPreferences preferences = getActivity().getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("CCTBulbFragmentFirst", false);
        if (!ranBefore){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("CCTBulbFragmentFirst", true);
            editor.commit();
        }
        return !ranBefore;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_cct_bulb_detail, container, false);
        ButterKnife.bind(this, v);
        initData();
        initViews();
        return v;
    }

    private void initData(){
        // Without a "bulbId" argument, device stays null, and initViews would then fail. So
        // callers must pass the id of a stored bulb.
        int bulbId = getArguments().getInt("bulbId", -1);
        if (bulbId != -1){
            device = Device.getLightBulbByBulbId(bulbId);
        }
    }

    private void initViews(){
        // The toggle's state is set before its listener is attached, so setting it up doesn't send
        // a power command.
        switchBtn.setChecked(device.isPowerOn());
        switchBtn.setEnabled(device.isConnected());

        if(device.isPowerOn())bulbView.setImageResource(R.drawable.detail_bulb_cct);
        else bulbView.setImageResource(R.drawable.detail_off_dtw);
        bulbView.postInvalidate();
        // Both seek controls get their starting values before their listeners are attached, so the
        // initial values don't send brightness commands.
        setProgress(device);
        seekArc.setEnabled(true);

        // Init btn switch and bulb image
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    MegamanBleManager.getInstance().turnOnBulb(device);
                    device.setPowerState(Device.POWER_ON);
                    device.save();
                    bulbView.setImageResource(R.drawable.detail_bulb_cct);
                    bulbView.postInvalidate();
                }else{
                    MegamanBleManager.getInstance().turnOffBulb(device);
                    device.setPowerState(Device.POWER_OFF);
                    device.save();
                    bulbView.setImageResource(R.drawable.detail_off_dtw);
                    bulbView.postInvalidate();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(barBrightnessChange);
        seekArc.setOnSeekArcChangeListener(arcBrightnessChange);
        tuneCircle.setOnTouchListener(colorCircleTouch);

    }

    @Override
    protected void onDeviceStateUpdated() {

        // The record is re-read by bulbId so that it carries the latest state. The bulb image
        // follows the power state, the power switch the connection.
        device = Device.getLightBulbByBulbId(device.bulbId);
        switchBtn.setEnabled(device.isConnected());
        if(device.isPowerOn()){
            bulbView.setImageResource(R.drawable.detail_bulb_cct);
            bulbView.postInvalidate();
        }else{
            bulbView.setImageResource(R.drawable.detail_off_dtw);
            bulbView.postInvalidate();
        }
    }

    /**
     * Runs when the user lets go of either control. The brightness is read from the control that
     * was moved, raised to at least 0.02, and copied to the other control. It is sent to the bulb
     * with the final flag true only when the bulb is on, and saved in every case.
     */
    private void seekStopTracking(View seekView){
        float brightness;
        if(seekView instanceof SeekArc) brightness = Device.brightnessFromProgress(((SeekArc)seekView).getProgress());
        else brightness = Device.brightnessFromProgress(((SeekBar)seekView).getProgress());
        if (brightness < Constants.progressMin) brightness = Constants.progressMin;
        if(seekView instanceof SeekArc) seekBar.setProgress(Device.progressFromBrightness(brightness));
        else seekArc.setProgress(Device.progressFromBrightness(brightness));

        if(device.isPowerOn()){
            MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, true);
            device.setBrightness(brightness);
            device.save();
        }else{
            device.setBrightness(brightness);
            device.save();
        }
    }


    /**
     * Runs on each progress step. It uses the same clamp and mirroring as seekStopTracking, but
     * sends with the final flag false. The text shows the raw progress: progress 0 shows "0%"
     * while brightness 0.02 is saved.
     */
    private void seekValueChanged(int progress, View seekView){
        float brightness = Device.brightnessFromProgress(progress);
        if (brightness < Constants.progressMin) brightness = Constants.progressMin;
        if(seekView == seekArc) seekBar.setProgress(Device.progressFromBrightness(brightness));
        else seekArc.setProgress(Device.progressFromBrightness(brightness));

        if (device.isPowerOn()){
            MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, false);
            device.setBrightness(brightness);
            device.save();
            bulbView.invalidate();
        }else{
            device.setBrightness(brightness);
            device.save();
        }
        updateProgressText(progress);
    }

    /**
     * Both controls and the text are set from the saved brightness through progressFromBrightness.
     */
    private void setProgress(Device device){
        int progress = Device.progressFromBrightness(device.getBrightness());
        seekArc.setProgress(progress);
        seekBar.setProgress(progress);
        updateProgressText(progress);
    }

    private void updateProgressText(int progress) {
        progressText.setText(progress + "%");
    }
}
