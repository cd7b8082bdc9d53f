/*
 * Checks the lamp jobs a user starts from the launcher. MeshHome builds the home activity, a
 * bridge and an array of MeshLamp objects whose fields (power, level, colours, associated,
 * switchMode) record what reached each lamp. Each test drives the screens through the Host
 * helpers, settles, and then checks two things: the lamp objects, and the stored bulb record that
 * f.bulb(i) returns. The index of a lamp in f.lamps is the index used for its home grid cell and
 * its record, so the loops address all three with the same i.
 */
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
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

/** Each mesh lamp job from the launcher, with the stand-in bridge and lamps answering through the real MeshService. */
@RunWith(RobolectricTestRunner.class)
public class MeshLampJobsTest {
    /**
     * Shared by the broadcast receiver registration and the drawable loads below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads which drawable resource the bluetooth image in cell 0 of the home grid was made from.
     * That cell carries the bridge's state. The grid must already be laid out, or getChildAt(0)
     * gives null and the call fails.
     */
    private static int bridgeIcon(MainActivity screen) {
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycle_view);
        return shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.bulb_bluetooth_new)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void atStartTheAppConnectsToTheBridgeDropsItInTheBackgroundAndRetakesItAfter() throws Exception {
        MeshHome f = new MeshHome(false, 0);
        MainActivity screen = f.home.get();
        // A green icon right after launch shows the connection was made during startup.
        assertEquals(R.drawable.home_icon_bluetooth_green, bridgeIcon(screen));

        // Pausing and then stopping is the order Android uses to send an activity to the
        // background. The grey icon read after settling shows the link was dropped.
        f.home.pause().stop();
        Host.settle();
        assertEquals(R.drawable.home_icon_bluetooth_grey, bridgeIcon(screen));

        f.home.start().resume();
        Host.settle();
        // Once the activity is back in front, the icon shows the animation until the bridge is
        // heard again. Advertising and settling turn it green.
        assertEquals(R.drawable.animation_ble_on_to_off, bridgeIcon(screen));
        f.bridge.advertise();
        Host.settle();
        assertEquals(R.drawable.home_icon_bluetooth_green, bridgeIcon(screen));
    }

    @Test
    public void scanListsTheLampsAndPairingNamesThemAndADimmerCanBecomeASwitch() throws Exception {
        // One RGBW lamp and one dimmer, both unassociated, so the scan screen lists them.
        MeshHome f = new MeshHome(false, 0, MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        final List<Integer> progress = new ArrayList<>();
        // Registered before the scan starts, so that no pairing progress report is missed. A
        // broadcast without the extra is recorded as -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("devicePairingProgress"));
        ActivityController<ScanActivity> scan = f.scan();
        RecyclerView list = (RecyclerView) scan.get().findViewById(R.id.scan_lamp_recycle_view);
        // The two rows follow the order in which the lamp types were passed to MeshHome.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("RGBW", ((TextView) list.getChildAt(0).findViewById(R.id.add_bulb_name)).getText().toString());
        assertEquals("Dimmer", ((TextView) list.getChildAt(1).findViewById(R.id.add_bulb_name)).getText().toString());

        f.pairAll(scan);
        assertTrue(scan.get().isFinishing());
        // More than two reports, with the last one above 50, shows that progress was sent in steps
        // and got past halfway.
        assertTrue(progress.size() > 2 && progress.get(progress.size() - 1) > 50);
        for (MeshLamp lamp : f.lamps) {
            assertTrue(lamp.associated);
            Device bulb = Device.getBulb(lamp.deviceId);
            assertTrue(bulb.isPaired());
            assertEquals(lamp.type.number, bulb.getType());
            assertEquals(4, bulb.getMinGroupSupported());
        }
        // Paired lamps are given numbered default names, starting with "Light 1" for the first.
        assertEquals("Light 1", f.bulb(0).getName());

        // After pairing, RenameActivity opens with a dialog. Answering yes makes the dimmer a
        // switch in both the lamp and its record, and the RGBW lamp is left as it was.
        Host.next(RenameActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(f.lamps[1].switchMode);
        assertEquals(Device.BulbTypeSwitch, f.bulb(1).getType());
        assertFalse(f.lamps[0].switchMode);
    }

    @Test
    public void fromTheHomeGridEachLampTypeSwitchesAndDims() throws Exception {
        // Five already-associated lamps, one of each type. Cell i of the home grid holds lamp i.
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW, MeshLamp.Type.DTW, MeshLamp.Type.CCT, MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        for (int i = 0; i < f.lamps.length; i++) {
            MeshLamp lamp = f.lamps[i];
            // A tap count of 1 switches the lamp. A count of 2 opens its screen instead, as the
            // other tests show.
            Host.tap(f.homeCell(i, R.id.bulb_view_new), 1);
            // The level follows the lamp's power report, one more round trip.
            Host.until(() -> lamp.level == 255);
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.ON, lamp.power);
            assertEquals(lamp.type.shortName, 255, lamp.level);
            // A bar position of 40 becomes level 102, which is 40% of 255.
            Host.slide(f.homeCell(i, R.id.bulb_seek_bar), 40);
            assertEquals(lamp.type.shortName, 102, lamp.level);
            // A second single tap switches the lamp off. The stored record follows.
            Host.tap(f.homeCell(i, R.id.bulb_view_new), 1);
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.OFF, lamp.power);
            assertFalse(f.bulb(i).isPowerOn());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachLampsScreenSwitchesAndDimsItAndTheRgbwOneSetsColourAndWhite() throws Exception {
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW, MeshLamp.Type.DTW, MeshLamp.Type.CCT, MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        // Taken before any lamp screen has tinted a thumb, to serve as the reference for the RGBW
        // check.
        int thumbColour = thumbColour(ContextCompat.getDrawable(app, R.drawable.selector_seekbar_rgb));
        for (int i = 0; i < f.lamps.length; i++) {
            MeshLamp lamp = f.lamps[i];
            // A tap count of 2 opens the lamp's own control screen, picked up with Host.next.
            Host.tap(f.homeCell(i, R.id.bulb_view_new), 2);
            DetailControlActivity screen = Host.next(DetailControlActivity.class).get();
            // Tapping the toggle once switches the lamp on, in the same way as the home grid tap.
            screen.findViewById(R.id.toggle_btn).performClick();
            Host.settle();
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.ON, lamp.power);
            Host.slide(screen.findViewById(R.id.bulb_brightness_seek_bar), 40);
            assertEquals(lamp.type.shortName, 102, lamp.level);

            if (lamp.type == MeshLamp.Type.RGBW) {
                // This button moves the RGBW screen into colour mode.
                screen.findViewById(R.id.rw_toogle_btn).performClick();
                Host.settle(); // the wheel, shown in colour mode only, is laid out
                // The touch is at 90% of the width and half the height of the wheel. The lamp must
                // then be mostly red, and its level must stay at the 102 set earlier.
                Host.touch(screen.findViewById(R.id.detail_rgb_bulb_view), 0.9f, 0.5f);
                assertTrue(lamp.red > 200 && lamp.green < 60 && lamp.blue < 60);
                assertEquals(102, lamp.level);
                // The thumbs took the colour; a thumb made later from the same drawable did not.
                assertEquals(thumbColour, thumbColour(ContextCompat.getDrawable(app, R.drawable.selector_seekbar_rgb)));
                // Toggling back to white sets all three channels full, so their sum is 255 * 3 =
                // 765.
                screen.findViewById(R.id.rw_toogle_btn).performClick();
                Host.settle();
                assertEquals(255 * 3, lamp.red + lamp.green + lamp.blue);
            } else if (lamp.type == MeshLamp.Type.CCT) {
                // The tune circle keeps the colour touched in the lamp's row; nothing is sent.
                Host.touch(screen.findViewById(R.id.tune_bulb_view), 0.5f, 0.9f);
                // Only the low 24 bits, the RGB part, are compared, so any alpha in the stored
                // colour is ignored.
                assertTrue((f.bulb(i).getColor() & 0xFFFFFF) != 0);
                // The label shows those bits as six upper-case hex digits, for example 0xFFA050
                // becomes "#FFA050".
                assertEquals(String.format("#%06X", f.bulb(i).getColor() & 0xFFFFFF),
                        ((TextView) screen.findViewById(R.id.color_text)).getText().toString());
                assertEquals(0, lamp.colourTemperature);
            }

            // A second toggle switches the lamp off. Going back returns to the home grid, so the
            // next loop pass can tap cell i+1.
            screen.findViewById(R.id.toggle_btn).performClick();
            Host.settle();
            assertEquals(lamp.type.shortName, PowerModelApi.PowerState.OFF, lamp.power);
            screen.onBackPressed();
        }
    }

    /**
     * Drawables made from one resource share their constant state until one of them is mutated.
     * This reads child 1 of the selector, its GradientDrawable thumb, from that shared state. The
     * result is the colour any newly loaded copy would show.
     */
    private static int thumbColour(Drawable thumb) {
        return ((GradientDrawable) ((DrawableContainer.DrawableContainerState) thumb.getConstantState()).getChild(1)).getColor().getDefaultColor();
    }

    @Test
    public void aChangeMadeAtTheLampShowsOnTheHomeGridAndItsScreen() throws Exception {
        // A single STDW lamp whose screen is opened before the change is made at the lamp.
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW);
        Host.tap(f.homeCell(0, R.id.bulb_view_new), 2);
        DetailControlActivity screen = Host.next(DetailControlActivity.class).get();

        // The change is made at the lamp rather than in the app. A level of 51 is 20% of 255, so
        // the home seek bar must show 20.
        f.lamps[0].changeLocally(PowerModelApi.PowerState.ON, 51);
        Host.settle();
        assertTrue(f.bulb(0).isPowerOn());
        assertEquals(20, ((SeekBar) f.homeCell(0, R.id.bulb_seek_bar)).getProgress());
        // The open control screen also updates, to the STDW bulb image.
        assertEquals(R.drawable.detail_bulb_stdw, shadowOf(((ImageView) screen.findViewById(R.id.detail_bulb_view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aDeletedLampIsResetAndLeavesTheLists() throws Exception {
        MeshHome f = new MeshHome(0, MeshLamp.Type.DTW);
        MeshLamp lamp = f.lamps[0];
        int meshId = lamp.deviceId;
        // A long press opens the cell's menu. Entry 1 of it is chosen, and the confirmation is
        // answered yes.
        f.homeCell(0, R.id.bulb_view_new).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(lamp.associated);
        // One item remains after the only lamp is deleted: cell 0, which bridgeIcon reads as the
        // bridge.
        assertEquals(1, ((RecyclerView) f.home.get().findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        // The record is kept but flagged as deleted. It is looked up by the mesh id saved before
        // the deletion.
        assertTrue(Device.getBulb(meshId).isDeleted);

        // The lamp, back to unassociated, is listed by the next scan.
        assertEquals(1, ((RecyclerView) f.scan().get().findViewById(R.id.scan_lamp_recycle_view)).getAdapter().getItemCount());
    }
}
