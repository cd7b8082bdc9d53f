package teldato.hk.ingenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.PowerModelApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.activity.RenameActivity;
import teldato.hk.ingenium.activity.ScanActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.DataManager;
import teldato.hk.ingenium.model.GenOneBleManager;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.ServiceManager;

/** Each mesh lamp job from the launcher, with the stand-in bridge and lamps answering through the real MeshService. */
@RunWith(RobolectricTestRunner.class)
public class MeshLampJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MeshLamp> lamps = new ArrayList<>();
    private MeshBridge bridge;
    private ActivityController<MainActivity> home;

    /** Starts the app as the launcher does, with the bridge and lamps of the given types near; singletons an earlier test left are dropped. */
    private MainActivity launch(MeshLamp.Type... types) throws Exception {
        for (Class<?> type : new Class<?>[] {GenOneBleManager.class, MegamanBleManager.class, ServiceManager.class, DataManager.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ServiceManager.initInstance(app);
        DataManager.initInstance(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bridge = MeshBridge.install(app, "00:02:5B:00:00:01");
        for (MeshLamp.Type type : types) {
            lamps.add(bridge.addLamp(new MeshLamp(type, UUID.randomUUID())));
        }
        home = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MeshBridge.settle();
        bridge.advertise();
        MeshBridge.settle();
        shadowOf(app).clearNextStartedActivities();
        return home.get();
    }

    private <T extends android.app.Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        MeshBridge.settle();
        return screen;
    }

    /** Opens the scan screen from home and lets the lamps advertise. */
    private ScanActivity scan() {
        home.get().findViewById(R.id.add_bulb_btn).performClick();
        ScanActivity scan = next(ScanActivity.class).get();
        bridge.advertise();
        MeshBridge.settle();
        return scan;
    }

    /** Ticks every lamp the scan lists, pairs them and goes back home. */
    private void pairAll(ScanActivity scan) {
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        scan.findViewById(R.id.scan_lamp_next_btn).performClick();
        for (int i = 0; i < 10 && !scan.isFinishing(); i++) {
            MeshBridge.settle();
        }
        home.pause().resume();
        MeshBridge.settle();
    }

    private static Device bulb(MeshLamp lamp) {
        return Device.getBulb(lamp.deviceId);
    }

    /** The home grid's cell of a lamp. */
    private View cell(MeshLamp lamp, int id) {
        RecyclerView grid = (RecyclerView) home.get().findViewById(R.id.recycle_view);
        for (int i = 1; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.bulb_name_new)).getText().toString().equals(bulb(lamp).getName())) {
                return grid.getChildAt(i).findViewById(id);
            }
        }
        throw new AssertionError("no cell for " + bulb(lamp).getName());
    }

    /** A finger tap, or two in a row, on a view that listens for gestures. */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            SystemClock.sleep(100);
        }
        SystemClock.sleep(1000);
        MeshBridge.settle();
    }

    /** A finger on the bar, moved to the given percent and let go. */
    private static void slide(SeekBar bar, int percent) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        MeshBridge.settle();
    }

    /** A touch on a colour circle (drawn first, as the screen would be) at the given fractions of its size. */
    private static void touch(View circle, float x, float y) {
        circle.draw(new Canvas(Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, circle.getWidth() * x, circle.getHeight() * y, 0));
        }
        MeshBridge.settle();
    }

    private static int bridgeIcon(MainActivity screen) {
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycle_view);
        return shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.bulb_bluetooth_new)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void atStartTheAppConnectsToTheBridgeDropsItInTheBackgroundAndRetakesItAfter() throws Exception {
        MainActivity screen = launch();
        assertEquals(R.drawable.home_icon_bluetooth_green, bridgeIcon(screen));

        home.pause().stop();
        MeshBridge.settle();
        assertEquals(R.drawable.home_icon_bluetooth_grey, bridgeIcon(screen));

        home.start().resume();
        MeshBridge.settle();
        assertEquals(R.drawable.animation_ble_on_to_off, bridgeIcon(screen));
        bridge.advertise();
        MeshBridge.settle();
        assertEquals(R.drawable.home_icon_bluetooth_green, bridgeIcon(screen));
    }

    @Test
    public void scanListsTheLampsAndPairingNamesThemAndADimmerCanBecomeASwitch() throws Exception {
        launch(MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        final List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("devicePairingProgress"));
        ScanActivity scan = scan();
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("RGBW", ((TextView) list.getChildAt(0).findViewById(R.id.add_bulb_name)).getText().toString());
        assertEquals("Dimmer", ((TextView) list.getChildAt(1).findViewById(R.id.add_bulb_name)).getText().toString());

        pairAll(scan);
        assertTrue(scan.isFinishing());
        assertTrue(progress.size() > 2 && progress.get(progress.size() - 1) > 50);
        for (MeshLamp lamp : lamps) {
            assertTrue(lamp.associated);
            Device bulb = Device.getBulb(lamp.deviceId);
            assertTrue(bulb.isPaired());
            assertEquals(lamp.type.number, bulb.getType());
            assertEquals(4, bulb.getMinGroupSupported());
        }
        assertEquals("Light 1", Device.getBulb(lamps.get(0).deviceId).getName());

        next(RenameActivity.class);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeshBridge.settle();
        assertTrue(lamps.get(1).switchMode);
        assertEquals(Device.BulbTypeSwitch, Device.getBulb(lamps.get(1).deviceId).getType());
        assertFalse(lamps.get(0).switchMode);
    }

    @Test
    public void fromTheHomeGridEachLampTypeSwitchesAndDims() throws Exception {
        launch(MeshLamp.Type.STDW, MeshLamp.Type.DTW, MeshLamp.Type.CCT, MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        pairAll(scan());
        for (MeshLamp lamp : lamps) {
            tap(cell(lamp, R.id.bulb_view_new), 1);
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.ON, lamp.power);
            assertEquals(lamp.type.shortName, 255, lamp.level);
            slide((SeekBar) cell(lamp, R.id.bulb_seek_bar), 40);
            assertEquals(lamp.type.shortName, 102, lamp.level);
            tap(cell(lamp, R.id.bulb_view_new), 1);
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.OFF, lamp.power);
            assertFalse(bulb(lamp).isPowerOn());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachLampsScreenSwitchesAndDimsItAndTheRgbwOneSetsColourAndWhite() throws Exception {
        launch(MeshLamp.Type.STDW, MeshLamp.Type.DTW, MeshLamp.Type.CCT, MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        pairAll(scan());
        int thumbColour = thumbColour(ContextCompat.getDrawable(app, R.drawable.selector_seekbar_rgb));
        for (MeshLamp lamp : lamps) {
            tap(cell(lamp, R.id.bulb_view_new), 2);
            DetailControlActivity screen = next(DetailControlActivity.class).get();
            screen.findViewById(R.id.toggle_btn).performClick();
            MeshBridge.settle();
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.ON, lamp.power);
            slide((SeekBar) screen.findViewById(R.id.bulb_brightness_seek_bar), 40);
            assertEquals(lamp.type.shortName, 102, lamp.level);

            if (lamp.type == MeshLamp.Type.RGBW) {
                screen.findViewById(R.id.rw_toogle_btn).performClick();
                touch(screen.findViewById(R.id.detail_rgb_bulb_view), 0.9f, 0.5f);
                assertTrue(lamp.red > 200 && lamp.green < 60 && lamp.blue < 60);
                assertEquals(102, lamp.level);
                // The thumbs took the colour; a thumb made later from the same drawable did not.
                assertEquals(thumbColour, thumbColour(ContextCompat.getDrawable(app, R.drawable.selector_seekbar_rgb)));
                screen.findViewById(R.id.rw_toogle_btn).performClick();
                MeshBridge.settle();
                assertEquals(255 * 3, lamp.red + lamp.green + lamp.blue);
            } else if (lamp.type == MeshLamp.Type.CCT) {
                // The tune circle keeps the colour touched in the lamp's row; nothing is sent.
                touch(screen.findViewById(R.id.tune_bulb_view), 0.5f, 0.9f);
                assertTrue((bulb(lamp).getColor() & 0xFFFFFF) != 0);
                assertEquals(String.format("#%06X", bulb(lamp).getColor() & 0xFFFFFF),
                        ((TextView) screen.findViewById(R.id.color_text)).getText().toString());
                assertEquals(0, lamp.colourTemperature);
            }

            screen.findViewById(R.id.toggle_btn).performClick();
            MeshBridge.settle();
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.OFF, lamp.power);
            screen.onBackPressed();
        }
    }

    private static int thumbColour(Drawable thumb) {
        return ((GradientDrawable) ((DrawableContainer.DrawableContainerState) thumb.getConstantState()).getChild(1)).getColor().getDefaultColor();
    }

    @Test
    public void aChangeMadeAtTheLampShowsOnTheHomeGridAndItsScreen() throws Exception {
        launch(MeshLamp.Type.STDW);
        pairAll(scan());
        MeshLamp lamp = lamps.get(0);
        tap(cell(lamp, R.id.bulb_view_new), 2);
        DetailControlActivity screen = next(DetailControlActivity.class).get();

        lamp.changeLocally(PowerModelApi.PowerState.ON, 51);
        MeshBridge.settle();
        assertTrue(bulb(lamp).isPowerOn());
        assertEquals(20, ((SeekBar) cell(lamp, R.id.bulb_seek_bar)).getProgress());
        assertEquals(R.drawable.detail_bulb_stdw, shadowOf(((ImageView) screen.findViewById(R.id.detail_bulb_view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDeletedLampIsResetAndLeavesTheLists() throws Exception {
        launch(MeshLamp.Type.DTW);
        pairAll(scan());
        MeshLamp lamp = lamps.get(0);
        int meshId = lamp.deviceId;
        cell(lamp, R.id.bulb_view_new).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeshBridge.settle();
        assertFalse(lamp.associated);
        assertEquals(1, ((RecyclerView) home.get().findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertTrue(Device.getBulb(meshId).isDeleted);

        // The lamp, back to unassociated, is listed by the next scan.
        assertEquals(1, ((RecyclerView) scan().findViewById(R.id.scan_lamp_recycle_view)).getAdapter().getItemCount());
    }
}
