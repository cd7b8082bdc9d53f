/*
 * Shows one bulb's detail screen. It loads the Device named by the "bulbId" argument, shows its
 * power, connection and brightness in the views, and sends user changes to the bulb through
 * MegamanBleManager while saving them to the Device record. A straight seek bar and a round seek
 * arc both control brightness and are kept in step, because whichever one moves sets the other's
 * progress. initData must run before initViews, because initViews reads the device it loads.
 * onDeviceStateUpdated reloads the record and redraws the icons, and a context menu on the
 * dimming-curve button stores the chosen curve.
 */
package teldato.hk.ingenium.fragment;

import android.graphics.drawable.AnimationDrawable;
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

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.view.SeekArc;

public class STDBulbFragment extends MegamanBaseFragment {
  @Bind(R.id.toggle_btn)
  ToggleButton switchBtn;
  @Bind(R.id.detail_bulb_view)
  ImageView bulbView;
  @Bind(R.id.bulb_brightness_text)
  TextView progressText;
  @Bind(R.id.detail_bluetooth_icon)
  ImageView bluetooth;
  @Bind(R.id.bulb_brightness_seek_bar)
  SeekBar seekBar;
  @Bind(R.id.detail_round_seek_bar)
  SeekArc seekArc;
  @Bind(R.id.set_dimming_curve_btn)
  Button dimmingCurveBtn;

  /**
   * The bulb being shown. initData sets it and onDeviceStateUpdated replaces it, and every
   * listener reads whichever instance is current.
   */
  Device device;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_std_bulb_detail, container, false);
    // The fields are null until bound, so binding has to come before registerForContextMenu and
    // the two init calls.
    ButterKnife.bind(this, v);
    // Registering lets showContextMenu on this button open the menu built in onCreateContextMenu.
    registerForContextMenu(dimmingCurveBtn);
    initData();
    initViews();
    return v;
  }


  private void initData() {
    // -1 is the default returned when the argument is absent, so it marks "no bulb given".
    int id = getArguments().getInt("bulbId", -1);
    if (id != -1) {
      device = Device.getLightBulbByBulbId(id);
      dimmingCurveBtn.setText(device.dimmingCurve.toString());
    }
  }

  private void initViews() {
    switchBtn.setChecked(device.isPowerOn());
    // Only generation-one bulbs show the Bluetooth icon and get the manual connect listener. In
    // both branches the power switch is enabled only while the bulb is connected.
    if (device.generation == Device.BULB_GENERATION_ONE) {
      bluetooth.setVisibility(View.VISIBLE);
      // A connected bulb gets the on-to-off animation, and every other state gets the off-to-on
      // one.
      bluetooth.setBackgroundResource(device.isConnected() ? R.drawable.animation_ble_on_to_off :
          device.isScanned() ? R.drawable.animation_ble_off_to_on_once :
              R.drawable.animation_ble_off_to_on_once);

      bluetooth.setOnClickListener(bleBtnClickListener);

      switchBtn.setEnabled(device.isConnected());
    } else {
      bluetooth.setVisibility(View.GONE);
      switchBtn.setEnabled(device.isConnected());
    }

    if (device.isPowerOn()) {
      bulbView.setImageResource(R.drawable.detail_bulb_stdw);
    } else {
      bulbView.setImageResource(R.drawable.detail_off_std_white);
    }
    bulbView.postInvalidate();
    // The initial progress is set before the seek listeners are attached below, so filling in the
    // stored level does not call seekValueChanged or send a command.
    setProgress(device);
    seekArc.setEnabled(true);


    // Attached after setChecked, so restoring the stored power state does not send a command. Each
    // change sends the command, stores the new power state and swaps the bulb image.
    switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        if (isOn) {
          MegamanBleManager.getInstance().turnOnBulb(device);
          device.setPowerState(Device.POWER_ON);
          device.save();
          bulbView.setImageResource(R.drawable.detail_bulb_stdw);
          bulbView.postInvalidate();
        } else {
          MegamanBleManager.getInstance().turnOffBulb(device);
          device.setPowerState(Device.POWER_OFF);
          device.save();
          bulbView.setImageResource(R.drawable.detail_off_std_white);
          bulbView.postInvalidate();
        }
      }
    });

    seekBar.setOnSeekBarChangeListener(barBrightnessChange);

    seekArc.setOnSeekArcChangeListener(arcBrightnessChange);

    dimmingCurveBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the dimming-curve menu registered in onCreateView.
        view.showContextMenu();
      }
    });

  }

  /**
   * The fresh record decides the bulb image, whether the switch is enabled and which Bluetooth
   * animation is shown.
   */
  @Override
  protected void onDeviceStateUpdated() {
    device = Device.getLightBulbByBulbId(device.bulbId); //refresh
    // The bulb image follows the power state, the Bluetooth icon and the power switch the
    // connection state.
    bulbView.setImageResource(device.isPowerOn() ? R.drawable.detail_bulb_stdw : R.drawable.detail_off_std_white);
    switchBtn.setEnabled(device.isConnected());
    if (device.isConnected()) {
      bluetooth.setBackgroundResource(R.drawable.animation_ble_on_to_off);
      bluetooth.postInvalidate();
      bulbView.postInvalidate();
    } else {
      bluetooth.setBackgroundResource(R.drawable.animation_ble_off_to_on_once);
      bluetooth.postInvalidate();
      bulbView.postInvalidate();
    }
  }

  /**
   * This function is called when ble button is pressed
   */
  private View.OnClickListener bleBtnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Toggles the connection. When connecting, the off-to-on animation starts at once and does
      // not wait for the connection result.
      if (!device.isConnected()) {
        MegamanBleManager.getInstance().connectBulb(device);
        view.setBackgroundResource(R.drawable.home_icon_bluetooth_grey);
        view.setBackgroundResource(R.drawable.animation_ble_off_to_on_once);
        // The cast holds only while animation_ble_off_to_on_once is an animation-list drawable;
        // any other drawable type throws ClassCastException here.
        AnimationDrawable anim = (AnimationDrawable) view.getBackground();
        anim.start();
      } else {
        MegamanBleManager.getInstance().disconnectBulb(device);
      }
    }
  };

  /**
   * Both listeners forward to the same helpers, so the arc and the bar behave the same way. Start
   * of touch does nothing.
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
   * Runs when a drag is released. It reads the final progress from whichever control was dragged,
   * clamps it and mirrors it onto the other control. For a powered-on bulb it sends the brightness
   * with the final flag true; the value is stored either way.
   */
  private void seekStopTracking(View seekView) {
    int progress;
    boolean isArc = (seekView instanceof SeekArc);
    if (isArc) {
      progress = ((SeekArc) seekView).getProgress();
    } else {
      progress = ((SeekBar) seekView).getProgress();
    }
    float brightness = Device.brightnessFromProgress(progress);
    // Raises any brightness below Constants.progressMin to that floor, so the bulb is never sent
    // or stored with a lower level. The other control then shows progressFromBrightness of the
    // floor.
    if (brightness < Constants.progressMin)
      brightness = Constants.progressMin;
    if (isArc) {
      // Setting the other control's progress can fire that control's own listener and re-enter
      // seekValueChanged, because neither listener checks fromUser.
      this.seekBar.setProgress(Device.progressFromBrightness(brightness));
    } else {
      this.seekArc.setProgress(Device.progressFromBrightness(brightness));
    }

    // A bulb that is off gets no command; only the stored level changes.
    if (device.isPowerOn()) {
      MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, true);
      device.setBrightness(brightness);
      device.save();
    } else {
      device.setBrightness(brightness);
      device.save();
    }
  }

  /**
   * Runs on every progress step, including steps caused by setProgress. It clamps, mirrors and
   * stores the level like seekStopTracking, but sends with the flag false and finds the source by
   * reference instead of by type.
   */
  private void seekValueChanged(int progress, View seekView) {
    float brightness = Device.brightnessFromProgress(progress);
    if (brightness < Constants.progressMin)
      brightness = Constants.progressMin;
    // Anything other than the arc, which means the seek bar, updates the arc.
    if (seekView == this.seekArc) {
      this.seekBar.setProgress(Device.progressFromBrightness(brightness));
    } else {
      this.seekArc.setProgress(Device.progressFromBrightness(brightness));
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
    // Shows the raw progress, not the clamped value, so the text can read 0% while 0.02 is
    // stored.
    updateProgressText(progress);
  }

  /**
   * Converts the stored brightness to one progress value and applies it to both controls and the
   * text. The parameter hides the field of the same name.
   */
  private void setProgress(Device device) {
    int progress = Device.progressFromBrightness(device.getBrightness());
    seekArc.setProgress(progress);
    seekBar.setProgress(progress);
    updateProgressText(progress);
  }

  private void updateProgressText(int progress) {
    // Shows the integer progress followed by a percent sign, for example 40 becomes "40%".
    progressText.setText(progress + "%");
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Either curve choice is stored and the button relabelled. Other ids go to the superclass,
    // whose result is returned without saving anything.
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
    device.save();
    dimmingCurveBtn.setText(device.dimmingCurve.toString());
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The activity first adds its own items to the menu, and the dimming-curve items are then
    // inflated into the same menu.
    getActivity().onCreateContextMenu(menu, v, menuInfo);
    getActivity().getMenuInflater().inflate(R.menu.menu_stdw_dimming_curve, menu);
  }

}
