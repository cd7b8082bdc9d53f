package teldato.hk.ingenium.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import hk.teldato.ble.Gen1Lamp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.GenOneBleManager;
import teldato.hk.ingenium.model.MegamanBleManager;

/**
 * The home screen as the launcher opens it, with stand-in gen-1 lamps whose paired rows hold their
 * passwords and which the app has connected (MegamanBleManager.connectBulb): where the group, scene
 * and timer tests start. Also the touches those tests make.
 */
public class GroupSceneTimerLamps {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> home;
    public final Gen1Lamp[] lamps;
    public final Device[] bulbs;

    /** Drops the app's managers and the broadcast manager: these singletons outlive a test in Robolectric's class loader. */
    public static void freshSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {GenOneBleManager.class, MegamanBleManager.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public GroupSceneTimerLamps(int count) throws Exception {
        freshSingletons();
        Gen1Lamp.install(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        home = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Gen1Lamp.settle();
        lamps = new Gen1Lamp[count];
        bulbs = new Device[count];
        for (int i = 0; i < count; i++) {
            byte[] password = {1, 2, 3, 4, 5, (byte) i};
            lamps[i] = new Gen1Lamp("12:34:56:78:12:3" + i, password);
            bulbs[i] = Device.newLightBulb("Lamp " + i);
            bulbs[i].address = lamps[i].address;
            bulbs[i].setIsPaired(true);
            bulbs[i].setPassword(password);
            bulbs[i].initTimers();
            lamps[i].advertise();
            Gen1Lamp.settle();
            MegamanBleManager.getInstance().connectBulb(bulbs[i]);
            Gen1Lamp.settle();
            assertEquals(Device.STATE_CONNECTED, bulbs[i].getState());
        }
        shadowOf(app).clearNextStartedActivities();
    }

    /** Opens the screen the app asked for last, which must be of the given type. */
    public <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        Gen1Lamp.settle();
        return screen;
    }

    /** Back to a screen after another one closed. */
    public static <T extends Activity> T back(ActivityController<T> screen) {
        screen.pause().resume();
        Gen1Lamp.settle();
        return screen.get();
    }

    /** One or two taps, then the time after which a single tap counts as confirmed. */
    public static void tap(View view, int taps) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Gen1Lamp.settle();
    }

    /** Opens the view's context menu and picks the item. */
    public static void menu(Activity activity, View view, int item) {
        activity.openContextMenu(view);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        Gen1Lamp.settle();
    }

    /** Presses a button of the dialog shown last. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Gen1Lamp.settle();
    }
}
