/*
 * Handles gestures on one device tile in a grid. A confirmed single tap on a connected device
 * toggles its power through the BLE manager singleton, switches the seek bar thumb and redraws the
 * tile from Utils.getGridBulbDrawable. A double tap opens the firmware upgrade screen while the
 * device is upgrading, and otherwise the detail control screen if the device is connected. Both
 * screens get the bulbId. Taps on a device that is disconnected and not upgrading change nothing.
 */
package teldato.hk.ingenium.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.FirmwareUpgradeActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.MegamanBleManager;

public class HomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
    Device device;
    ImageView view;
    SeekBar seekBar;
    public static final String TAG = "listener";
    public Activity mActivity;
    /**
     * Passed unchanged to the detail screen as the fromGroup extra.
     */
    boolean fromGroup;
    public Context context;

    public HomeGestureDetector(Activity activity, ImageView view, SeekBar seekBar, Device device, boolean fromGroup) {
        mActivity = activity;
        this.view = view;
        this.seekBar = seekBar;
        this.device = device;
        this.fromGroup = fromGroup;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Log.d(TAG, "on Single Tap confirmed");

        // A disconnected device ignores single taps: no command is sent and neither the thumb nor
        // the image changes.
        if (device.isConnected()) {
            if (device.isPowerOn()) {
                MegamanBleManager.getInstance().turnOffBulb(device);
                // The off branch gets the grey thumb and the on branch gets the RGB selector
                // thumb, whatever the bulb type.
                seekBar.setThumb(ContextCompat.getDrawable(mActivity, R.drawable.seekbar_thumb_grey));
            } else {
                MegamanBleManager.getInstance().turnOnBulb(device);
                seekBar.setThumb(ContextCompat.getDrawable(mActivity, R.drawable.selector_seekbar_rgb));
            }
            // The image is chosen after the manager call, so it reflects the device's power flag
            // as it stands once that call returns.
            view.setImageResource(Utils.getGridBulbDrawable(device));
            Log.d(TAG, "light bulb after toggle: " + device.isPowerOn());
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Log.d(TAG, "on double tap");

        // The upgrade check comes first, so an upgrading device opens the upgrade page even when
        // it is disconnected.
        if (device.isUpgrading) {
            // forward to firmware upgrade page
            Intent intent = new Intent(mActivity, FirmwareUpgradeActivity.class);
            intent.putExtra("bulbId", device.bulbId);
            mActivity.startActivity(intent);
        } else {
            if (device.isConnected()) {
                Intent intent = new Intent(mActivity, DetailControlActivity.class);
                intent.putExtra("bulbId", device.bulbId);
                intent.putExtra("fromGroup", fromGroup);
                mActivity.startActivity(intent);
            }
        }
        return false;
    }
}
