/*
 * Shows and controls one RGB bulb: its power, its mode between RGB colour and white, its
 * brightness through a round arc and a straight bar kept in step, and its colour through a
 * touchable wheel. onCreateView binds the views and loads the Device named by the bulbId argument.
 * It then restores the views from that Device before attaching listeners. Each user change is sent
 * through MegamanBleManager, and power, mode and brightness changes are also written back with
 * device.save(). A deviceStateUpdated broadcast from the base class refreshes the toggles and
 * images, and onResume opens the tutorial on the first showing.
 */
package teldato.hk.ingenium.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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
import teldato.hk.ingenium.other.Utils;
import teldato.hk.ingenium.view.RGBCircle;
import teldato.hk.ingenium.view.SeekArc;

public class RGBBulbFragment extends MegamanBaseFragment {

    @Bind(R.id.toggle_btn)
    ToggleButton switchBtn;
    @Bind(R.id.rw_toogle_btn)
    ToggleButton rwBtn;


    @Bind(R.id.detail_bulb_view)
    ImageView bulbView;
    @Bind(R.id.detail_rgb_bulb_view)
    RGBCircle rgbCircle;
    @Bind(R.id.bulb_brightness_text)
    TextView progressText;

    @Bind(R.id.bulb_brightness_seek_bar)
    SeekBar seekBar;
    @Bind(R.id.detail_round_seek_bar)
    SeekArc seekArc;

    @Bind(R.id.bulb_color_text)
    TextView colorText;

    /**
     * Loaded in initData and reloaded from the database on every state broadcast. All handlers
     * read power, mode, colour and brightness from it.
     */
    Device device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume(){
        super.onResume();
        // isFirstTime also records the flag, so later resumes skip the tutorial.
        if(isFirstTime()){

            Intent intent =new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("tutoType", 3);
            startActivity(intent);
        }
    }


    /**
     * Returns true only when the flag is unset: it then sets the flag and commits, so every later
     * call returns false. commit writes synchronously, so the flag is stored before the tutorial
     * starts.
     */
    private boolean isFirstTime(){
        boolean result=true;
        SharedPreferences preference = getActivity().getSharedPreferences("tutorialPref",Context.MODE_PRIVATE);

        // the stored flag marks that the tutorial has already been shown
        boolean ranBefore=preference.getBoolean("RGBBulbFragmentFirst",false);

        if(!ranBefore){
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("RGBBulbFragmentFirst",true);
            editor.commit();
            result=true;

        }else{
            result=false;
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rgb_bulb_detail, container, false);
        // Views must be bound before initViews, which reads and writes every bound field.
        ButterKnife.bind(this, v);

        initData();
        initViews();

        return v;
    }

    /**
     * A bulbId of -1, also the default when absent, leaves device unset. initViews dereferences
     * it, so callers must pass a bulbId that resolves to a device.
     */
    private void initData() {
        Bundle b = getArguments();
        int bulbId = b.getInt("bulbId", -1);
        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
        }
    }

    private void initViews() {
        // Picks the bulb image, and whether the wheel shows, from the stored power and mode.
        updateBulbView(device.isPowerOn(), device.getMode() == Device.MODE_RGB);

        // The stored colour in RGB mode, white otherwise. It is used for both seek thumbs and for
        // the wheel's starting colour.
        int thumbColor = getThumbAndProgressColor();

        seekArc.setEnabled(true);
        // Set before the brightness listeners, so the stored level is not sent again.
        setProgress(device);
        seekArc.setOnSeekArcChangeListener(arcBrightnessChange);
        updateSeekArcStroke();
        seekBar.setOnSeekBarChangeListener(barBrightnessChange);
        updateSeekThumbColor(thumbColor);


        // The saved state is restored before the listeners are set, so merely opening the screen
        // sends and saves nothing.
        switchBtn.setChecked(device.isPowerOn());
        switchBtn.setOnCheckedChangeListener(powerSwitchListener);
        // Both toggles stay disabled while the bulb is not connected; onDeviceStateUpdated changes
        // this when a broadcast arrives.
        switchBtn.setEnabled(device.isConnected());

        rwBtn.setChecked(device.getMode() == Device.MODE_RGB);
        rwBtn.setOnCheckedChangeListener(rwBtnListener);
        rwBtn.setEnabled(device.isConnected());

        rgbCircle.setOnTouchListener(colorCircleTouch);
        rgbCircle.setStartColor(thumbColor);
    }

    private int getThumbAndProgressColor() {
        return device.getMode() == Device.MODE_RGB ? device.getColor() : Color.WHITE;
    }

    /**
     * White mode draws the arc in the white colour resource at seekArc's white width. RGB mode
     * draws it in the device colour at the normal arc width. The mode is read from device, so
     * callers set the mode first.
     */
    private void updateSeekArcStroke() {
        boolean drawWhite = device.getMode() == Device.MODE_WHITE;
        seekArc.setDrawWhite(drawWhite);
        seekArc.setProgressColor(drawWhite ? getResources().getColor(R.color.white): device.getColor());
        seekArc.setProgressWidth(drawWhite ? seekArc.getWhiteWidth() : seekArc.getArcWidth());
    }

    private CompoundButton.OnCheckedChangeListener powerSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each branch sends the command, stores the new power state, saves and redraws the
            // image with the mode left unchanged.
            if (isChecked) {
                MegamanBleManager.getInstance().turnOnBulb(device);
                device.setPowerState(Device.POWER_ON);
                device.save();
                updateBulbView(true, device.getMode() == Device.MODE_RGB);
            } else {
                MegamanBleManager.getInstance().turnOffBulb(device);
                device.setPowerState(Device.POWER_OFF);
                device.save();
                updateBulbView(false, device.getMode() == Device.MODE_RGB);
            }
        }
    };

    @Override
    protected void onDeviceStateUpdated() {
        // Reloads from the database so connection state reflects the latest broadcast. The
        // toggles follow the connection; while connected, the wheel and image follow power and mode.
        device = Device.getLightBulbByBulbId(device.bulbId);
        switchBtn.setEnabled(device.isConnected());
        rwBtn.setEnabled(device.isConnected());
        if (device.isConnected()) {
            updateBulbView(device.isPowerOn(), device.getMode() == Device.MODE_RGB);
        } else {
            // With no connection the wheel is hidden and only the bulb image shows, keeping the
            // drawable last set by updateBulbView.
            rgbCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.postInvalidate();
        }
    }

    private CompoundButton.OnCheckedChangeListener rwBtnListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setMode must run before updateSeekArcStroke, which reads the mode. The stored red,
            // green and blue values are sent only if the bulb is on.
            if (isChecked) {
                int color = device.getColor();
                device.setMode(Device.MODE_RGB);
                device.save();
                updateSeekArcStroke();
                updateSeekThumbColor(color);
                updateBulbView(device.isPowerOn(), true);
                if (device.isPowerOn()) {
                    MegamanBleManager.getInstance().setRGBColor(device, Color.rgb((int) device.getRed(), (int) device.getGreen(), (int) device.getBlue()), true);
                }

            } else {
                device.setMode(Device.MODE_WHITE);
                device.save();
                updateBulbView(device.isPowerOn(), false);
                updateSeekArcStroke();
                updateSeekThumbColor(getResources().getColor(R.color.white));
                // Pure white is sent on switching to white mode, whatever the power state.
                MegamanBleManager.getInstance().setRGBColor(device, 0xFFFFFFFF, true);
            }
        }
    };

    private View.OnTouchListener colorCircleTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Set to true before the pixel check, so each down, move and up is consumed even
            // outside the wheel. Returning true on ACTION_DOWN is what keeps Android delivering
            // the rest of the gesture.
            boolean eventConsumed = false;
            int action = event.getActionMasked();

            switch (action) {
                // Lifting the finger sends the colour with true as the last argument, where drags
                // pass false. It tints the arc progress but not the thumbs.
                case MotionEvent.ACTION_UP:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    eventConsumed = true;
                    int touchedRGB;
                    try {
                        // A point beyond the wheel's pixel bounds throws here; break leaves the
                        // switch with the event still consumed.
                        touchedRGB = ((RGBCircle)v).getPixelColorAt(x, y);
                    } catch(IndexOutOfBoundsException e) {
                        break;
                    }
                    // ignore transparent pixels outside the color wheel
                    if(Color.alpha(touchedRGB)<255)
                        break;

                    rgbCircle.setCursor(x, y);
                    rgbCircle.invalidate();
                    int newColor =  Color.rgb(Color.red(touchedRGB), Color.green(touchedRGB), Color.blue(touchedRGB));


                    // Masking drops the alpha byte, so a touched pixel 0xFF12AB34 is shown as
                    // "12AB34".
                    colorText.setText(String.format("%06X", (0xFFFFFF & newColor)));

                    MegamanBleManager.getInstance().setRGBColor(device, newColor, true);
                    seekArc.setProgressColor(newColor);
                    seekArc.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:

                    // MOVE falls through to DOWN. Both reuse x, y, touchedRGB and newColor, which
                    // are declared in the ACTION_UP case, because all cases share the switch's
                    // scope.
                    x = (int) event.getX();
                    y = (int) event.getY();
                    eventConsumed = true;
                    try {
                        touchedRGB = ((RGBCircle) v).getPixelColorAt(x, y);
                    } catch(IndexOutOfBoundsException e) {
                        break;
                    }
                    // ignore transparent pixels outside the color wheel
                    if(Color.alpha(touchedRGB)<255)
                        break;

                    rgbCircle.setCursor(x, y);
                    rgbCircle.invalidate();
                    newColor =  Color.rgb(Color.red(touchedRGB), Color.green(touchedRGB), Color.blue(touchedRGB));

                    Log.d("test", String.format("setCurser - x : %d, y : %d === r : %d, g : %d, b : %d", x, y, Color.red(touchedRGB), Color.green(touchedRGB), Color.blue(touchedRGB)));

                    colorText.setText(String.format("%06X", (0xFFFFFF & newColor)));
                    // While dragging, the thumbs follow the colour live and the colour is sent
                    // with false.
                    updateSeekThumbColor(newColor);
                    MegamanBleManager.getInstance().setRGBColor(device, newColor, false);

                    break;
                default:
                    break;
            }

            return eventConsumed;
        }

    };

    /**
     * Only the on-and-RGB case shows the wheel, with a mask image over it. The other three
     * combinations hide the wheel and each pick their own bulb image.
     */
    private void updateBulbView(boolean isOn, boolean isRGB) {
        if (isOn && isRGB) {
            rgbCircle.setVisibility(View.VISIBLE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_rgb_mask);
        } else if (isOn && !isRGB) {
            rgbCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_bulb_rgbw);
        } else if (!isOn && isRGB) {
            rgbCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_rgb_off);
        } else if (!isOn && !isRGB) {
            rgbCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_off_rgb);
        }

        bulbView.invalidate();
    }

    /**
     * Both thumbs must be StateListDrawable or the casts throw. postInvalidate queues a redraw
     * rather than drawing at once.
     */
    private void updateSeekThumbColor(int color) {
        StateListDrawable barThumb =(StateListDrawable) seekBar.getThumb();
        Utils.setColorToThumb(barThumb, color);
        seekBar.postInvalidate();

        StateListDrawable arcThumb =(StateListDrawable) seekArc.getThumb();
        Utils.setColorToThumb(arcThumb, color);
        seekArc.postInvalidate();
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

        boolean isFromArc = false;
        if (seekView instanceof SeekArc) {
            isFromArc = true;
            progress = ((SeekArc) seekView).getProgress();
        } else {
            progress = ((SeekBar) seekView).getProgress();
        }

        // Progress becomes a brightness raised to Constants.progressMin if below it. It is then
        // turned back into progress for the other control, so both show the clamped level.
        float brightness = Device.brightnessFromProgress(progress);
        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }


        if (isFromArc) {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }


        // On release the final level is sent with true when the bulb is on. When it is off, the
        // level is only stored.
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
        // Uses the same clamping as seekStopTracking. Calling setProgress on the other control may
        // fire that control's listener and so run this method again for the mirrored value.
        float brightness = Device.brightnessFromProgress(progress);
        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }

        if (seekView == seekArc) {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }

        // Drag updates send with false and save on every step. An off bulb gets no command, but
        // the level is still saved.
        if (device.isPowerOn()) {
            MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, false);
            device.setBrightness(brightness);
            device.save();
            bulbView.invalidate();
        } else {
            device.setBrightness(brightness);
            device.save();
        }

        // The text shows the raw progress passed in, not the clamped value; progress 42 reads
        // "42%".
        updateProgressText(progress);
    }

    /**
     * The parameter shadows the field. Both controls and the text are set from one progress value
     * derived from the stored brightness.
     */
    private void setProgress(Device device) {
        int progress = Device.progressFromBrightness(device.getBrightness());
        seekArc.setProgress(progress);
        seekBar.setProgress(progress);
        updateProgressText(progress);
    }

    private void updateProgressText(int progress) {
        progressText.setText(progress + "%");
    }

}
