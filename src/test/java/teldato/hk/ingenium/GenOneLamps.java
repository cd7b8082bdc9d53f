package teldato.hk.ingenium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hk.teldato.ble.Gen1Lamp;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.GenOneBleManager;
import teldato.hk.ingenium.model.MegamanBleManager;

/** Shared setup of the gen-1 lamp tests: the app from the launcher, with stand-in lamps near. */
public class GenOneLamps {
    public static final byte[] PASSWORD = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    /** Starts the app as the launcher does, lamps near; singletons a test before left are dropped. */
    public static MainActivity launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[] {GenOneBleManager.class, MegamanBleManager.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Gen1Lamp.install(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Gen1Lamp.settle();
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    /** Opens the screen the app last asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        Gen1Lamp.settle();
        return screen;
    }

    /** A lamp the app paired before (its row holds the password), seen by the scan and connected. */
    public static Device connected(Gen1Lamp lamp) {
        Device bulb = Device.lightBulbForAddress(lamp.address, RuntimeEnvironment.getApplication());
        bulb.setIsPaired(true);
        bulb.setPassword(PASSWORD);
        lamp.advertise();
        Gen1Lamp.settle();
        MegamanBleManager.getInstance().connectBulb(bulb);
        Gen1Lamp.settle();
        return bulb;
    }

    /** A finger tap, or two in a row, on a view that listens for gestures. */
    public static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            SystemClock.sleep(100);
        }
        SystemClock.sleep(1000);
        Gen1Lamp.settle();
    }
}
