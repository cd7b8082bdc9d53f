/*
 * Runs each gen-1 lamp job from the launcher under Robolectric, with Gen1Lamp objects advertising
 * and answering through the app's BLE service. The jobs are scan and rescan, pairing (success,
 * refused login, failed read, four lamps), rename, toggling and dimming from the home grid and the
 * detail screen, the Bluetooth icon, delete, and adapter off/on. Each step that talks to a lamp is
 * followed by Gen1Lamp.settle() before it is checked. The helpers build the start state: scan()
 * opens the scan screen, pair() drives pairing to its end, and connected() sets the fixture that
 * cell() reads.
 */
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
import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.view.SeekArc;

/** Each gen-1 lamp job from the launcher, with stand-in lamps answering through the real BLE service. */
@RunWith(RobolectricTestRunner.class)
public class GenOneLampJobsTest {
    private static final String A = "12:34:56:78:12:34";
    private static final String B = "12:34:56:78:12:35";
    /**
     * Every lamp in these tests is built with this password. The pairing test checks the string it
     * is stored as on the Device row.
     */
    private static final byte[] PASSWORD = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    /**
     * Set only by connected(). Tests that start from scan() or pair() leave it null, so cell() may
     * be used only after connected().
     */
    private GenOneLamps f;

    /**
     * Looks the Device row up again by address on every call. Assertions therefore see what the
     * app saved, not a copy held by the test.
     */
    private static Device bulb(Gen1Lamp lamp) {
        return Device.lightBulbForAddress(lamp.address, null);
    }

    /** The home screen with one lamp, paired before, connected (GenOneLamps); returns the lamp. */
    private Gen1Lamp connected() throws Exception {
        f = new GenOneLamps(1);
        return f.lamps[0];
    }

    /** The home grid's cell of the lamp (row 0 is the gen-1 header). */
    private View cell(int id) {
        return ((RecyclerView) f.home.get().findViewById(R.id.recycle_view)).getChildAt(1).findViewById(id);
    }

    /**
     * Returns the drawable resource the view's background was created from, so icons can be
     * compared with R.drawable ids.
     */
    private static int icon(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The app from the launcher, its scan screen open and these lamps advertising. */
    private static ScanActivity scan(Gen1Lamp... lamps) throws Exception {
        GenOneLamps.launch().get().findViewById(R.id.add_bulb_btn).performClick();
        ScanActivity scan = Host.next(ScanActivity.class).get();
        for (Gen1Lamp lamp : lamps) {
            // The lamps advertise only after the scan screen is open, so the scan that screen
            // starts is the one that sees them.
            lamp.advertise();
        }
        Gen1Lamp.settle();
        return scan;
    }

    /** The scan screen (scan) with every listed lamp ticked and "next" pressed; the lamps keep advertising while they pair. */
    private static ScanActivity pair(Gen1Lamp... lamps) throws Exception {
        ScanActivity scan = scan(lamps);
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        // Clicking a row ticks it, so every listed lamp is selected before next is pressed.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        scan.findViewById(R.id.scan_lamp_next_btn).performClick();
        // Pairing proceeds lamp by lamp while the progress dialog shows, so each round
        // re-advertises and settles. The cap of 8 rounds ends a dialog that never closes, and it
        // is enough for the four-lamp test.
        for (int i = 0; i < 8 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            for (Gen1Lamp lamp : lamps) {
                lamp.advertise();
            }
            Gen1Lamp.settle();
        }
        return scan;
    }

    @Test
    public void scanListsTheLampsInRangeAndReloadRescans() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, PASSWORD);
        Gen1Lamp b = new Gen1Lamp(B, PASSWORD);
        ScanActivity scan = scan(a, b);
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        // Both advertising lamps are listed. The first row shows the name the app stored for lamp
        // a.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(bulb(a).getName(), ((TextView) list.getChildAt(0).findViewById(R.id.add_bulb_name)).getText().toString());

        // Reload clears the list and rescans. Only b advertises again, so the count goes from 0 to
        // 1.
        scan.findViewById(R.id.scan_lamp_reload_btn).performClick();
        Gen1Lamp.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        b.advertise();
        Gen1Lamp.settle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void pairingLogsEachLampInThenARenameSticks() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, PASSWORD);
        Gen1Lamp b = new Gen1Lamp(B, PASSWORD);
        ScanActivity scan = pair(a, b);
        // The dismissed dialog keeps the last progress text it showed, so the message can be read
        // after pairing ends.
        assertEquals("Pairing in progress: 66%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(scan.isFinishing());
        for (Gen1Lamp lamp : new Gen1Lamp[] {a, b}) {
            assertTrue(bulb(lamp).isPaired());
            assertEquals(3, bulb(lamp).getState());
            assertEquals("112233445566", bulb(lamp).password);
        }

        // A successful pairing goes on to the rename screen.
        RenameActivity rename = Host.next(RenameActivity.class).get();
        GridView grid = (GridView) rename.findViewById(R.id.rename_gridview);
        grid.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Desk");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // Under Robolectric, SystemClock.sleep advances the shadow clock, so posted work that is
        // due within 100 ms runs.
        SystemClock.sleep(100);
        Gen1Lamp.settle();
        assertEquals("Desk", ((TextView) grid.getChildAt(0).findViewById(R.id.bulb_rename_edit_text)).getText().toString());
        rename.findViewById(R.id.rename_bulb_done_btn).performClick();
        // The rename grid's first row belongs to lamp b, as this check shows. The name reaches the
        // database only after done is pressed.
        assertEquals("Desk", bulb(b).getName());
    }

    @Test
    public void aLampThatRefusesTheLoginEndsAsAccessDeniedAndThePairingScreenStaysUsable() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, PASSWORD);
        // With refusesLogin set, the lamp denies the login, so pairing ends in the Access Denied
        // path checked below.
        a.refusesLogin = true;
        ScanActivity scan = pair(a);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Access Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(4, bulb(a).getState());
        assertFalse(bulb(a).isPaired());
        // The scan screen stays open and starts no rename screen, so the user can retry.
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void aTapOnTheHomeGridTogglesTheLampAndTheCellsSliderSetsItsBrightness() throws Exception {
        Gen1Lamp a = connected();
        // A single tap switches the lamp on at level 99.
        Host.tap(cell(R.id.bulb_view_new), 1);
        assertTrue(a.on);
        assertEquals(99, a.level);
        assertEquals(R.drawable.selector_seekbar_rgb, shadowOf(((SeekBar) cell(R.id.bulb_seek_bar)).getThumb()).getCreatedFromResId());

        // Sliding to 40 sends level 40 to the lamp and stores brightness as 40 / 100 = 0.4.
        Host.slide((SeekBar) cell(R.id.bulb_seek_bar), 40);
        assertEquals(40, a.level);
        assertEquals(0.4f, bulb(a).getBrightness(), 0.001f);

        Host.tap(cell(R.id.bulb_view_new), 1);
        assertFalse(a.on);
        assertFalse(bulb(a).isPowerOn());
    }

    @Test
    public void theLampsScreenSwitchesAndDimsItAndKeepsTheValuesOnLeaving() throws Exception {
        Gen1Lamp a = connected();
        Host.tap(cell(R.id.bulb_view_new), 2);
        DetailControlActivity screen = Host.next(DetailControlActivity.class).get();
        ToggleButton power = (ToggleButton) screen.findViewById(R.id.toggle_btn);
        SeekArc arc = (SeekArc) screen.findViewById(R.id.detail_round_seek_bar);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.bulb_brightness_seek_bar);

        power.performClick();
        Gen1Lamp.settle();
        assertTrue(a.on);
        // Moving the arc also moves the bar, and the lamp gets the same 30.
        arc.setProgress(30);
        Gen1Lamp.settle();
        assertEquals(30, bar.getProgress());
        assertEquals(30, a.level);
        // The bar at 70 moves the arc to 70 and shows 70%, stores 0.7, and yet the lamp receives
        // level 69.
        Host.slide(bar, 70);
        Gen1Lamp.settle();
        assertEquals(70, arc.getProgress());
        assertEquals(69, a.level);
        assertEquals("70%", ((TextView) screen.findViewById(R.id.bulb_brightness_text)).getText().toString());

        screen.findViewById(R.id.set_dimming_curve_btn).performClick();
        // List item 1 in the dimming dialog is Dimming Mode 2, which is stored as DIMMING_CURVE_2
        // once the screen is left.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("Dimming Mode 2", ((TextView) screen.findViewById(R.id.set_dimming_curve_btn)).getText().toString());

        // Leaving with back stores power, brightness and curve on the Device. Reopening the screen
        // reads them back into the toggle and the arc.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        Device bulb = bulb(a);
        assertEquals(Device.DimmingCurve.DIMMING_CURVE_2, bulb.dimmingCurve);
        assertEquals(0.7f, bulb.getBrightness(), 0.001f);
        assertTrue(bulb.isPowerOn());
        Host.tap(cell(R.id.bulb_view_new), 2);
        screen = Host.next(DetailControlActivity.class).get();
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggle_btn)).isChecked());
        assertEquals(70, ((SeekArc) screen.findViewById(R.id.detail_round_seek_bar)).getProgress());
    }

    @Test
    public void theBluetoothIconConnectsAndDisconnectsAndShowsTheState() throws Exception {
        Gen1Lamp a = connected();
        assertEquals(R.drawable.home_icon_bluetooth_green, icon(cell(R.id.bulb_bluetooth_new)));

        // Clicking the green icon disconnects: the state becomes 0 and the icon turns grey.
        cell(R.id.bulb_bluetooth_new).performClick();
        Gen1Lamp.settle();
        assertEquals(0, bulb(a).getState());
        assertEquals(R.drawable.home_icon_bluetooth_grey, icon(cell(R.id.bulb_bluetooth_new)));

        // The lamp must advertise before the click, so the app can find it. Between the click and
        // settle() the icon shows the connect animation.
        a.advertise();
        Gen1Lamp.settle();
        cell(R.id.bulb_bluetooth_new).performClick();
        assertEquals(R.drawable.animation_ble_off_to_on_once, icon(cell(R.id.bulb_bluetooth_new)));
        Gen1Lamp.settle();
        assertEquals(3, bulb(a).getState());
        assertEquals(R.drawable.home_icon_bluetooth_green, icon(cell(R.id.bulb_bluetooth_new)));
        Host.tap(cell(R.id.bulb_view_new), 1);
        assertTrue(a.on);
    }

    @Test
    public void deletingALampFromItsMenuTakesItOffTheLists() throws Exception {
        Gen1Lamp a = connected();
        // A long click opens the lamp's menu. Item 1 deletes, and the positive button confirms the
        // deletion.
        cell(R.id.bulb_view_new).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The one remaining item is the gen-1 header row.
        assertEquals(1, ((RecyclerView) f.home.get().findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertTrue(Device.getBulbsOfGeneration(1).isEmpty());
        assertTrue(Device.getUnpairedUndeletedBulbs(1).isEmpty());
    }

    /** Also the Bluetooth-off path: the app's disconnect of a lamp the service has dropped must not crash it. */
    @Test
    public void bluetoothOffAndOnWhileALampIsConnectedDoesNotCrashAndTheScanResumes() throws Exception {
        Gen1Lamp a = connected();
        // The shadow adapter is set to the new state before the broadcast, so code that reads the
        // adapter while handling it sees a matching state.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            Gen1Lamp.settle();
        }
        // The toast from the off step is still the latest one after the on step.
        assertEquals("Bluetooth disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bulb(a).getState());
        assertEquals(R.drawable.home_icon_bluetooth_grey, icon(cell(R.id.bulb_bluetooth_new)));

        a.advertise();
        Gen1Lamp.settle();
        // Advertising alone brings the state to 1; clicking the icon then connects and brings it
        // to 3.
        assertEquals(1, bulb(a).getState());
        cell(R.id.bulb_bluetooth_new).performClick();
        Gen1Lamp.settle();
        assertEquals(3, bulb(a).getState());
    }

    @Test
    public void aReadThatFailsWhilePairingEndsThePairingAsFailed() throws Exception {
        Gen1Lamp a = new Gen1Lamp(A, PASSWORD);
        // With failsReads set, reads fail during pairing; the app reports MSG_READ_FAIL and leaves
        // the lamp unpaired with state 0.
        a.failsReads = true;
        pair(a);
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
            // The four addresses end in 30, 31, 32 and 33.
            lamps[i] = new Gen1Lamp("12:34:56:78:12:3" + i, PASSWORD);
        }
        pair(lamps);
        for (Gen1Lamp lamp : lamps) {
            assertTrue(lamp.address, bulb(lamp).isPaired());
        }
        // All four lamps reach the rename screen as its bulbIds.
        assertEquals(4, Host.next(RenameActivity.class).get().bulbIds.size());
    }
}
