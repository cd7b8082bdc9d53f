/*
 * The host's part of a run or test, not app code (Robolectric stands in for the phone): the launcher,
 * which starts the app as a fresh process would (dropping what an earlier run in the same JVM left
 * in the app's singletons), and a person's hands on the screen: taps, slides, context menus and
 * dialog buttons. The stand-in lamps, bridge and web server are installed beside it.
 */
package teldato.hk.ingenium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.calterex.mesh.MeshBridge;

import hk.teldato.ble.Gen1Lamp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.model.DataManager;
import teldato.hk.ingenium.model.GenOneBleManager;
import teldato.hk.ingenium.model.ImportManager;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.Model;
import teldato.hk.ingenium.model.ServiceManager;

public final class Host {
    private static final Class<?>[] SINGLETONS = {GenOneBleManager.class, MegamanBleManager.class, ServiceManager.class,
            DataManager.class, ImportManager.class, Model.class, LocalBroadcastManager.class};

    private Host() {
    }

    /**
     * Starts the app from the launcher. Robolectric gives each test a new Application but keeps the
     * classes loaded, so the singletons are first made anew for this Application (newProcess).
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        newProcess();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return home;
    }

    /** Makes the app's singletons anew for this test's Application, as Application.onCreate makes them in a new process. */
    public static void newProcess() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ImportManager.initInstance(app);
        DataManager.initInstance(app);
        ServiceManager.initInstance(app);
        Model.init(app);
    }

    /**
     * Ends the app's process as the system does: its bound services end (unbound, so destroyed) and
     * the mesh package's state goes with it (MeshBridge.newProcess). Its screens are the caller's to close.
     */
    public static void endProcess() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            app.unbindService(connection);
        }
        settle();
        MeshBridge.newProcess();
    }

    /** A second, fresh install of the app on this phone: the old process ends, and its tables, preferences and files are gone. */
    public static void reinstall() {
        endProcess();
        android.app.Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.setForeignKeyConstraintsEnabled(false);
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND sql LIKE '%Id INTEGER%'", null)) {
            while (tables.moveToNext()) {
                db.delete(tables.getString(0), null, null);
            }
        }
        db.setForeignKeyConstraintsEnabled(true);
        for (String prefs : new File(app.getDataDir(), "shared_prefs").list()) {
            app.getSharedPreferences(prefs.replace(".xml", ""), 0).edit().clear().commit();
        }
        delete(app.getFilesDir());
    }

    private static void delete(File file) {
        for (File inside : file.isDirectory() ? file.listFiles() : new File[0]) {
            delete(inside);
        }
        file.delete();
    }

    /** Lets the app's threads and every stand-in finish what they are doing. */
    public static void settle() {
        Gen1Lamp.settle();
        MeshBridge.settle();
    }

    /**
     * Waits, as a person would, until the condition holds: lets the app and the stand-ins settle and
     * time pass (so that resends fall due), a second at a time, for at most 20 seconds.
     */
    public static void until(BooleanSupplier condition) {
        for (int second = 0; second < 20 && !condition.getAsBoolean(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Opens the screen the app asked for last, which must be of the given type. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + ", started " + intent);
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        settle();
        return screen;
    }

    /** Back on a screen after the one above it closed. */
    public static <T extends Activity> T back(ActivityController<T> screen) {
        screen.pause().resume();
        settle();
        return screen.get();
    }

    /** One finger tap on the view's middle, or several in a row (a double tap), then the wait after which one tap counts. */
    public static void tap(View view, int taps) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** A finger on a seek bar, moved to the given percent and let go. */
    public static void slide(View bar, int percent) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        settle();
    }

    /** A touch on a drawn picture (a colour circle), at the given fractions of its size. */
    public static void touch(View picture, float x, float y) {
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, picture.getWidth() * x, picture.getHeight() * y, 0));
        }
        settle();
    }

    /** Opens the view's context menu, picks the item, and the menu closes. */
    public static void menu(Activity activity, View view, int item) {
        activity.openContextMenu(view);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        activity.closeContextMenu();
        settle();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** The first visible view of the type in the tree from view, and showing the text unless that is null; or null. */
    public static View find(View view, Class<?> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
