/*
 * Shows and controls the RGBW bulbs of one group: power, RGB or white mode, brightness and colour.
 * onCreateView inflates the layout, binds the views, loads the group named by the "groupId"
 * argument, then initViews restores every control from the group before attaching listeners. All
 * handlers share that group: while it is on they send commands through MegamanBleManager, and
 * while it is off brightness is only stored on the group. The round arc and the straight bar show
 * one brightness and are kept in step: each change is clamped to Constants.progressMin and copied
 * to the other. The colour circle sends the colour under the finger while dragging and again on
 * release.
 */
package teldato.hk.ingenium.fragment;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.other.Utils;
import teldato.hk.ingenium.view.RGBCircle;
import teldato.hk.ingenium.view.SeekArc;

/**
 * @Description 群组设置的RGB灯泡页
 */
public class RGBGroupFragment extends Fragment {
    /**
     * These fields are filled by the generated view binder when onCreateView calls
     * ButterKnife.bind and are unusable before then.
     */
    @Bind(R.id.group_rgb_toggle_btn)
    ToggleButton switchBtn;
    @Bind(R.id.group_rw_toggle_btn)
    ToggleButton rwBtn;
    @Bind(R.id.color_circle)
    RGBCircle mColorCircle;
    @Bind(R.id.group_rgb_brightness_seek_bar)
    SeekBar seekBar;
    @Bind(R.id.group_rgb_brightness_text)
    TextView progressText;
    @Bind(R.id.color_text)
    TextView colorText;
    @Bind(R.id.group_setting_rgb_round_seek_bar)
    SeekArc seekArc;
    @Bind(R.id.detail_bulb_view)
    ImageView bulbView;

    /**
     * Loaded once in initData; stays null if the "groupId" argument is missing. Every handler
     * below reads and updates this same object.
     */
    Group group;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View rgbwView = inflater.inflate(R.layout.group_setting_rgbw, container, false);
        // Must run before initViews, which touches every bound field.
        ButterKnife.bind(this, rgbwView);
        initData();
        initViews();
        return rgbwView;
    }

    private void initData() {
        // getArguments must be non-null, so the fragment has to be created with an arguments
        // bundle; -1 marks an absent id.
        int groupId = getArguments().getInt("groupId", -1);
        if (groupId != -1) {
            group = Group.getGroup(groupId);
        }
    }

    /**
     * In RGB mode the thumbs and progress take the group colour; in any other mode they are drawn
     * white.
     */
    private int getThumbAndProgressColor(){
        return group.getMode(Device.BulbTypeRGBW) == Device.MODE_RGB ? group.getColor() : Color.WHITE;
    }

    private void initViews() {
        int color = getThumbAndProgressColor();
        // The mode is read from the group, not from rwBtn, because rwBtn has not been restored
        // yet.
        boolean isRGB = group.getMode(Device.BulbTypeRGBW) == Device.MODE_RGB;
        //Color selector
        mColorCircle.setOnTouchListener(colorCircleTouch);
        mColorCircle.setStartColor(color);
        //seek and progress
        int progress = group.getBrightnessInt(Device.BulbTypeRGBW);
        // Both controls start at the same stored progress, set before their listeners exist so no
        // brightness command is sent here.
        seekArc.setProgress(progress);
        updateSeekArcStroke();
        seekBar.setProgress(progress);
        updateSeekBarColor(color);
        progressText.setText(progress + "%");
        //bulb view
        updateBulbView(group.isPowerOn(Device.BulbTypeRGBW),isRGB);
        //Switch toggle btn: the stored state is restored before the listener is set, so opening
        // the panel sends no command to the group.
        switchBtn.setChecked(group.isPowerOn(Device.BulbTypeRGBW));
        // Sends power on or off for the group's RGBW bulbs, then redraws the bulb area; the mode
        // is read again each time because rwBtn may have changed it since initViews.
        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isON) {
                if (isON) {
                    MegamanBleManager.getInstance().turnOnGroup(group, Device.BulbTypeRGBW);
                    boolean isRGB = group.getMode(Device.BulbTypeRGBW) == Device.MODE_RGB;
                    //update bulb view
                    updateBulbView(true, isRGB);
                } else {
                    MegamanBleManager.getInstance().turnOffGroup(group, Device.BulbTypeRGBW);
                    boolean isRGB = group.getMode(Device.BulbTypeRGBW) == Device.MODE_RGB;
                    //update bulb view
                    updateBulbView(false, isRGB);
                }
            }
        });
        //RW Mode, restored the same way before its listener
        rwBtn.setChecked(group.getMode(Device.BulbTypeRGBW) == Device.MODE_RGB );
        // Checked means RGB mode. Turning it on restores the group's colour on the arc and thumbs
        // but sends that colour only while the group is powered; turning it off stores white mode
        // and sends white whatever the power state.
        rwBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn){
                    int color = group.getColor();
                    group.setMode(Device.BulbTypeRGBW,Device.MODE_RGB);
                    updateBulbView(group.isPowerOn(Device.BulbTypeRGBW),true);
                    updateSeekArcStroke();
                    updateSeekBarColor(color);
                    if (group.isPowerOn(Device.BulbTypeRGBW))
                        MegamanBleManager.getInstance().setRGBColor(group,Device.BulbTypeRGBW,color,true);
                }else {
                    group.setMode(Device.BulbTypeRGBW,Device.MODE_WHITE);
                    updateBulbView(group.isPowerOn(Device.BulbTypeRGBW),false);
                    updateSeekArcStroke();
                    updateSeekBarColor(Color.WHITE);
                    MegamanBleManager.getInstance().setRGBColor(group,Device.BulbTypeRGBW,Color.WHITE,true);
                }
            }
        });
        //Seek arc and Seek bar
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // fromUser is ignored, so any progress change reaches onSeekValueChanged, not only
                // a drag.
                onSeekValueChanged(seekArc,progress);
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                //Empty
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                onSeekStopTracking(seekArc);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For a SeekBar, setProgress from code also fires this callback with fromUser
                // false, so the arc's handler writing to the bar runs onSeekValueChanged here as
                // well.
                onSeekValueChanged(seekBar,progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar does its own stop handling instead of onSeekStopTracking: it clamps and
                // sends the final brightness with the flag true but does not copy the value back
                // to the arc.
                int progress = seekBar.getProgress();
                float brightness = Device.brightnessFromProgress(progress);
                if (brightness < Constants.progressMin) {
                    // Example: if the bar's progress maps to a brightness below progressMin,
                    // progressMin is sent instead.
                    brightness = Constants.progressMin;
                }
                if(group.isPowerOn(Device.BulbTypeRGBW)){
                    MegamanBleManager.getInstance().changeGroupBrightness(group, Device.BulbTypeRGBW, brightness, true);
                }else {
                    //更新不开灯模式下的亮度并在下次开灯时设置
                    group.updateBulbsBrightness(Device.BulbTypeRGBW,brightness);
                }
                // The label shows the raw progress, not the clamped brightness.
                progressText.setText(progress + "%");
            }
        });
    }

    /**
     * White mode draws the arc white at its white width; otherwise the group colour at the normal
     * arc width.
     */
    private void updateSeekArcStroke(){
        boolean isWhite = group.getMode(Device.BulbTypeRGBW) == Device.MODE_WHITE;
        seekArc.setDrawWhite(isWhite);
        seekArc.setProgressColor(isWhite ? getResources().getColor(R.color.white) : group.getColor());
        seekArc.setProgressWidth(isWhite ? seekArc.getWhiteWidth() : seekArc.getArcWidth());
    }
    /**
     * Each of the four power and mode combinations sets visibility for both views, so a call fully
     * replaces the previous state.
     */
    private void updateBulbView(boolean powerOn, boolean rgbMode) {
        // Only when powered in RGB mode is the colour circle shown; every other case shows a
        // static bulb image chosen by power and mode.
        if (powerOn && rgbMode) {
            mColorCircle.setVisibility(View.VISIBLE);
            bulbView.setVisibility(View.GONE);
        } else if (powerOn && !rgbMode) {
            mColorCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_bulb_rgbw);
        } else if (!powerOn && rgbMode) {
            mColorCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_rgb_off);
        } else if (!powerOn && !rgbMode) {
            mColorCircle.setVisibility(View.GONE);
            bulbView.setVisibility(View.VISIBLE);
            bulbView.setImageResource(R.drawable.detail_off_rgb);
        }
        // Forces a redraw, since the image may change while visibility stays the same.
        bulbView.invalidate();
    }
    /**
     * Called only from the arc's stop callback, and the instanceof check decides which control's
     * progress to read. The clamped brightness is turned back into progress for the other control,
     * so both rest on the same value, then sent with the flag true or stored while the group is
     * off.
     */
    private void onSeekStopTracking(View seekView) {
        int progress;
        boolean isArc = seekView instanceof SeekArc;
        if(isArc){
            progress = ((SeekArc)seekView).getProgress();
        }else {
            progress = ((SeekBar)seekView).getProgress();
        }
        float brightness = Device.brightnessFromProgress(progress);
        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }
        if(isArc){
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        }else {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        }
        if(group.isPowerOn(Device.BulbTypeRGBW)){
            MegamanBleManager.getInstance().changeGroupBrightness(group, Device.BulbTypeRGBW, brightness, true);
        }else {
            //更新不开灯模式下的亮度并在下次开灯时设置
            group.updateBulbsBrightness(Device.BulbTypeRGBW,brightness);
        }
        progressText.setText(progress + "%");
    }

    /**
     * Called on every progress change from either control. The other control is chosen by
     * comparing references, and it gets the clamped value; live brightness goes out with the flag
     * false, while the stop handlers send it with true.
     */
    private void onSeekValueChanged(View seekView,int progress) {
        float brightness = Device.brightnessFromProgress(progress);
        if (brightness < Constants.progressMin) {
            brightness = Constants.progressMin;
        }
        if (seekView == seekBar) {
            seekArc.setProgress(Device.progressFromBrightness(brightness));
        } else {
            seekBar.setProgress(Device.progressFromBrightness(brightness));
        }

        if(group.isPowerOn(Device.BulbTypeRGBW)){
            MegamanBleManager.getInstance().changeGroupBrightness(group, Device.BulbTypeRGBW, brightness, false);
        }else {
            //更新不开灯模式下的亮度并在下次开灯时设置
            group.updateBulbsBrightness(Device.BulbTypeRGBW,brightness);
        }
        // Shows the unclamped progress of the control that changed.
        progressText.setText(progress + "%");

    }

    /**
     * Both thumbs are cast to StateListDrawable, so the layout must give them that drawable type
     * or the cast throws.
     */
    private void updateSeekBarColor(int color){
        StateListDrawable barThumb = (StateListDrawable) seekBar.getThumb();
        Utils.setColorToThumb(barThumb,color);
        seekBar.invalidate();

        StateListDrawable arcThumb = (StateListDrawable) seekArc.getThumb();
        Utils.setColorToThumb(arcThumb,color);
        seekArc.invalidate();
    }

    /**
     * Reads the colour under the finger from the circle's pixels. Down and move update the cursor
     * and label and send the colour with the flag false; release does the same and also recolours
     * the thumbs and the arc and sends it with the flag true.
     */
    private View.OnTouchListener colorCircleTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The event is consumed even if the pixel is then skipped, so the circle keeps
                    // getting the rest of the gesture; other actions return false.
                    ret = true;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int pixelColor;
                    try {
                        // A touch outside the circle's pixel area throws here, and that touch is
                        // ignored.
                        pixelColor = mColorCircle.getPixelColorAt(x, y);
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                    // Pixels that are not fully opaque are skipped, so only solid parts of the
                    // circle select a colour.
                    if (Color.alpha(pixelColor) < 255 ) {
                        break;
                    }
                    mColorCircle.setCursor(x, y);
                    mColorCircle.invalidate();
                    // Rebuilt from its RGB parts so the colour is always fully opaque.
                    int color = Color.rgb(Color.red(pixelColor), Color.green(pixelColor), Color.blue(pixelColor));
                    // The alpha byte is masked off and six hex digits are shown; for example
                    // 0xFF12AB34 displays as "12AB34".
                    colorText.setText(String.format("%06X", (0xFFFFFF & color)));
                    //update group color
                    MegamanBleManager.getInstance().setRGBColor(group, Device.BulbTypeRGBW, color, false);
                    break;
                // The locals x, y, pixelColor and color declared under the down and move cases are
                // reused here, since all cases share one switch scope.
                case MotionEvent.ACTION_UP:
                    ret = true;
                    x = (int) event.getX();
                    y = (int) event.getY();
                    try {
                        pixelColor = mColorCircle.getPixelColorAt(x, y);
                    } catch (IndexOutOfBoundsException e) {
                        break;
                    }
                    if (Color.alpha(pixelColor) < 255) {
                        break;
                    }
                    mColorCircle.setCursor(x, y);
                    mColorCircle.invalidate();
                    color = Color.rgb(Color.red(pixelColor), Color.green(pixelColor), Color.blue(pixelColor));
                    colorText.setText(String.format("%06X", (0xFFFFFF & color)));
                    //update group color
                    updateSeekBarColor(color);
                    MegamanBleManager.getInstance().setRGBColor(group, Device.BulbTypeRGBW, color, true);
                    // The arc takes the picked colour directly without checking the mode, unlike
                    // updateSeekArcStroke.
                    seekArc.setProgressColor(color);
                    seekArc.invalidate();
                    break;
            }
            return ret;
        }
    };
}
