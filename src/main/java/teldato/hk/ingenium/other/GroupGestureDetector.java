/*
 * Turns touch gestures on a group's image into actions. A confirmed single tap flips the group's
 * power through the BLE manager singleton and swaps the bulb image. A double tap opens the group
 * detail screen for that group. onDown returns true, and GestureDetector.onTouchEvent hands that
 * back for the down event, so a caller that returns this result keeps getting the later events
 * that single and double taps are built from.
 */
package teldato.hk.ingenium.other;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.GroupDetailActivity;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.model.MegamanBleManager;

public class GroupGestureDetector extends GestureDetector.SimpleOnGestureListener {
    Group group;
    ImageView view;
    SeekBar seekBar;
    public static final String TAG = "GroupGestureListener";
    public Activity mActivity;

    public GroupGestureDetector(Activity activity, ImageView view, SeekBar seekBar, Group group) {
        mActivity = activity;
        this.view = view;
        this.seekBar = seekBar;
        this.group = group;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d(TAG, "on fling");

        float x = e2.getX() - e1.getX();

        return false;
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

        if (group.isPowerOn()) {
            MegamanBleManager.getInstance().turnOffGroup(group);
            view.setImageResource(R.drawable.bulbs_2);
            // Forces the image view to redraw with the newly set resource.
            view.invalidate();
        } else {
            MegamanBleManager.getInstance().turnOnGroup(group);
            view.setImageResource(R.drawable.bulbs_1);
            view.invalidate();
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Log.d(TAG, "on double tap");
        // The detail activity gets the group id under the extra key groupId.
        Intent intent=new Intent(mActivity, GroupDetailActivity.class);
        intent.putExtra("groupId", group.getgId());
        mActivity.startActivity(intent);
        return false;
    }
}
