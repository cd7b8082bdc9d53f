/*
 * Maps gestures on a scene tile to actions. A confirmed single tap applies the scene through the
 * BLE manager singleton. A long press switches the tile image to the scene_on icon. A double tap
 * opens the scene detail screen with the scene id. onDown is not overridden, so it keeps
 * SimpleOnGestureListener's default of false.
 */
package teldato.hk.ingenium.other;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.SceneDetailActivity;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.model.MegamanBleManager;

public class SceneGestureDetector extends GestureDetector.SimpleOnGestureListener {
    Scene scene;
    ImageView view;
    public static final String TAG = "SceneGestureListener";
    public Activity mActivity;

    public SceneGestureDetector(Activity activity, ImageView view, Scene scene) {
        mActivity = activity;
        this.view = view;
        this.scene = scene;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        MegamanBleManager.getInstance().applyScene(scene);
        // The return value comes from SimpleOnGestureListener's default, which is false.
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.d(TAG, "on long press");
        super.onLongPress(motionEvent);
        view.setImageResource(R.drawable.scene_on);
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Log.d(TAG, "on double tap");
        Intent intent=new Intent(mActivity, SceneDetailActivity.class);
        // The detail activity reads the scene under the extra key sceneId.
        intent.putExtra("sceneId", scene.getSceneId());
        mActivity.startActivity(intent);
        return false;
    }
}
