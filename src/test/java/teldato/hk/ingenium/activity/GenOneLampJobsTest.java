package teldato.hk.ingenium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hk.teldato.ble.Gen1Lamp;
import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.view.SeekArc;

/** Each gen-1 lamp job from the launcher, with stand-in lamps answering through the real BLE service. */
@RunWith(RobolectricTestRunner.class)
public class GenOneLampJobsTest {
    private static final String A = "12:34:56:78:12:34";
    private static final String B = "12:34:56:78:12:35";

    private static Device bulb(Gen1Lamp lamp) {
        return Device.lightBulbForAddress(lamp.address, null);
    }

    /** The home grid's cell of the first lamp (row 0 is the gen-1 header). */
    private static View cell(MainActivity home, int id) {
        return ((RecyclerView) home.findViewById(R.id.recycle_view)).getChildAt(1).findViewById(id);
    }

    private static int icon(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Gen1Lamp.settle();
    }

    /** A finger on the bar, moved to the given percent and let go. */
    private static void slide(SeekBar bar, int percent) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        Gen1Lamp.settle();
    }

    private static ScanActivity scan(MainActivity home, Gen1Lamp... lamps) {
        home.findViewById(R.id.add_bulb_btn).performClick();
        ScanActivity scan = GenOneLamps.next(ScanActivity.class).get();
        for (Gen1Lamp lamp : lamps) {
            lamp.advertise();
        }
        Gen1Lamp.settle();
        return scan;
    }

    /** Ticks every listed lamp and presses "next"; the lamps keep advertising while they pair. */
    private static void tickAllAndNext(ScanActivity scan, Gen1Lamp... lamps) {
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        scan.findViewById(R.id.scan_lamp_next_btn).performClick();
        for (int i = 0; i < 8 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            for (Gen1Lamp lamp : lamps) {
                lamp.advertise();
            }
            Gen1Lamp.settle();
        }
    }

    @Test
    public void scanListsTheLampsInRangeAndReloadRescans() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        Gen1Lamp b = new Gen1Lamp(B, GenOneLamps.PASSWORD);
        ScanActivity scan = scan(GenOneLamps.launch(), a, b);
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(bulb(a).getName(), ((TextView) list.getChildAt(0).findViewById(R.id.add_bulb_name)).getText().toString());

        scan.findViewById(R.id.scan_lamp_reload_btn).performClick();
        Gen1Lamp.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        b.advertise();
        Gen1Lamp.settle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void pairingLogsEachLampInThenARenameSticks() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        Gen1Lamp b = new Gen1Lamp(B, GenOneLamps.PASSWORD);
        MainActivity home = GenOneLamps.launch();
        ScanActivity scan = scan(home, a, b);
        tickAllAndNext(scan, a, b);
        assertEquals("Pairing in progress: 66%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(scan.isFinishing());
        for (Gen1Lamp lamp : new Gen1Lamp[] {a, b}) {
            assertTrue(bulb(lamp).isPaired());
            assertEquals(3, bulb(lamp).getState());
            assertEquals("112233445566", bulb(lamp).password);
        }

        RenameActivity rename = GenOneLamps.next(RenameActivity.class).get();
        GridView grid = (GridView) rename.findViewById(R.id.rename_gridview);
        grid.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Desk");
        answer(DialogInterface.BUTTON_POSITIVE);
        SystemClock.sleep(100);
        Gen1Lamp.settle();
        assertEquals("Desk", ((TextView) grid.getChildAt(0).findViewById(R.id.bulb_rename_edit_text)).getText().toString());
        rename.findViewById(R.id.rename_bulb_done_btn).performClick();
        assertEquals("Desk", bulb(b).getName());
    }

    @Test
    public void aLampThatRefusesTheLoginEndsAsAccessDeniedAndThePairingScreenStaysUsable() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        a.refusesLogin = true;
        ScanActivity scan = scan(GenOneLamps.launch(), a);
        tickAllAndNext(scan, a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Access Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(4, bulb(a).getState());
        assertFalse(bulb(a).isPaired());
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheHomeGridTogglesTheLampAndTheCellsSliderSetsItsBrightness() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        MainActivity home = GenOneLamps.launch();
        GenOneLamps.connected(a);
        GenOneLamps.tap(cell(home, R.id.bulb_view_new), 1);
        assertTrue(a.on);
        assertEquals(99, a.level);
        assertEquals(R.drawable.selector_seekbar_rgb, shadowOf(((SeekBar) cell(home, R.id.bulb_seek_bar)).getThumb()).getCreatedFromResId());

        slide((SeekBar) cell(home, R.id.bulb_seek_bar), 40);
        assertEquals(40, a.level);
        assertEquals(0.4f, bulb(a).getBrightness(), 0.001f);

        GenOneLamps.tap(cell(home, R.id.bulb_view_new), 1);
        assertFalse(a.on);
        assertFalse(bulb(a).isPowerOn());
    }

    @Test
    public void theLampsScreenSwitchesAndDimsItAndKeepsTheValuesOnLeaving() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        MainActivity home = GenOneLamps.launch();
        GenOneLamps.connected(a);
        GenOneLamps.tap(cell(home, R.id.bulb_view_new), 2);
        DetailControlActivity screen = GenOneLamps.next(DetailControlActivity.class).get();
        ToggleButton power = (ToggleButton) screen.findViewById(R.id.toggle_btn);
        SeekArc arc = (SeekArc) screen.findViewById(R.id.detail_round_seek_bar);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.bulb_brightness_seek_bar);

        power.performClick();
        Gen1Lamp.settle();
        assertTrue(a.on);
        arc.setProgress(30);
        Gen1Lamp.settle();
        assertEquals(30, bar.getProgress());
        assertEquals(30, a.level);
        slide(bar, 70);
        Gen1Lamp.settle();
        assertEquals(70, arc.getProgress());
        assertEquals(69, a.level);
        assertEquals("70%", ((TextView) screen.findViewById(R.id.bulb_brightness_text)).getText().toString());

        screen.findViewById(R.id.set_dimming_curve_btn).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("Dimming Mode 2", ((TextView) screen.findViewById(R.id.set_dimming_curve_btn)).getText().toString());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Device bulb = bulb(a);
        assertEquals(Device.DimmingCurve.DIMMING_CURVE_2, bulb.dimmingCurve);
        assertEquals(0.7f, bulb.getBrightness(), 0.001f);
        assertTrue(bulb.isPowerOn());
        GenOneLamps.tap(cell(home, R.id.bulb_view_new), 2);
        screen = GenOneLamps.next(DetailControlActivity.class).get();
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggle_btn)).isChecked());
        assertEquals(70, ((SeekArc) screen.findViewById(R.id.detail_round_seek_bar)).getProgress());
    }

    @Test
    public void theBluetoothIconConnectsAndDisconnectsAndShowsTheState() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        MainActivity home = GenOneLamps.launch();
        GenOneLamps.connected(a);
        assertEquals(R.drawable.home_icon_bluetooth_green, icon(cell(home, R.id.bulb_bluetooth_new)));

        cell(home, R.id.bulb_bluetooth_new).performClick();
        Gen1Lamp.settle();
        assertEquals(0, bulb(a).getState());
        assertEquals(R.drawable.home_icon_bluetooth_grey, icon(cell(home, R.id.bulb_bluetooth_new)));

        a.advertise();
        Gen1Lamp.settle();
        cell(home, R.id.bulb_bluetooth_new).performClick();
        assertEquals(R.drawable.animation_ble_off_to_on_once, icon(cell(home, R.id.bulb_bluetooth_new)));
        Gen1Lamp.settle();
        assertEquals(3, bulb(a).getState());
        assertEquals(R.drawable.home_icon_bluetooth_green, icon(cell(home, R.id.bulb_bluetooth_new)));
        GenOneLamps.tap(cell(home, R.id.bulb_view_new), 1);
        assertTrue(a.on);
    }

    @Test
    public void deletingALampFromItsMenuTakesItOffTheLists() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        MainActivity home = GenOneLamps.launch();
        GenOneLamps.connected(a);
        cell(home, R.id.bulb_view_new).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertTrue(Device.getBulbsOfGeneration(1).isEmpty());
        assertTrue(Device.getUnpairedUndeletedBulbs(1).isEmpty());
    }

    /** Also the Bluetooth-off path: the app's disconnect of a lamp the service has dropped must not crash it. */
    @Test
    public void bluetoothOffAndOnWhileALampIsConnectedDoesNotCrashAndTheScanResumes() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        MainActivity home = GenOneLamps.launch();
        GenOneLamps.connected(a);
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            Gen1Lamp.settle();
        }
        assertEquals("Bluetooth disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bulb(a).getState());
        assertEquals(R.drawable.home_icon_bluetooth_grey, icon(cell(home, R.id.bulb_bluetooth_new)));

        a.advertise();
        Gen1Lamp.settle();
        assertEquals(1, bulb(a).getState());
        cell(home, R.id.bulb_bluetooth_new).performClick();
        Gen1Lamp.settle();
        assertEquals(3, bulb(a).getState());
    }

    @Test
    public void aReadThatFailsWhilePairingEndsThePairingAsFailed() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, GenOneLamps.PASSWORD);
        a.failsReads = true;
        ScanActivity scan = scan(GenOneLamps.launch(), a);
        tickAllAndNext(scan, a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("MSG_READ_FAIL", ShadowToast.getTextOfLatestToast());
        assertFalse(bulb(a).isPaired());
        assertEquals(0, bulb(a).getState());
    }

    /** The fourth lamp needs the first one's connection: an already paired lamp must not count as failing. */
    @Test
    public void fourLampsPairInOneGo() throws Exception {
        Gen1Lamp[] lamps = new Gen1Lamp[4];
        for (int i = 0; i < lamps.length; i++) {
            lamps[i] = new Gen1Lamp("12:34:56:78:12:3" + i, GenOneLamps.PASSWORD);
        }
        ScanActivity scan = scan(GenOneLamps.launch(), lamps);
        tickAllAndNext(scan, lamps);
        for (Gen1Lamp lamp : lamps) {
            assertTrue(lamp.address, bulb(lamp).isPaired());
        }
        assertEquals(4, GenOneLamps.next(RenameActivity.class).get().bulbIds.size());
    }
}
