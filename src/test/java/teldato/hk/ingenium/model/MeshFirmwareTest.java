package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldato.hk.ingenium.Host.settle;
import static teldato.hk.ingenium.Host.tap;

import com.calterex.mesh.MeshLamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.FirmwareUpgradeActivity;
import teldato.hk.ingenium.database.FirmwareInfo;

/** Mesh lamps' firmware versions, read after they connect, against the firmware catalogue. */
@RunWith(RobolectricTestRunner.class)
public class MeshFirmwareTest {

    /** A catalogue entry as Application's fetch stores it once the image is downloaded. */
    private static void catalogue(String type, String version) {
        FirmwareInfo info = FirmwareInfo.getFirmwareInfoByType(type);
        info.version = version;
        info.filename = type + "-" + version + ".img";
        info.status = FirmwareInfo.STATUS_DOWNLOADED;
        info.save();
    }

    /** Presses the firmware button on the lamp's screen; returns the screen it opens, or the message it shows. */
    private static String firmwareButton(MeshHome f, int lamp) {
        tap(f.homeCell(lamp, R.id.bulb_view_new), 2);
        ActivityController<DetailControlActivity> screen = Host.next(DetailControlActivity.class);
        screen.get().findViewById(R.id.firmware_upgrade_btn).performClick();
        android.content.Intent opened = shadowOf(f.app).getNextStartedActivity();
        screen.pause().stop().destroy();
        return opened != null ? opened.getComponent().getClassName() : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aLampsVersionIsReadAfterItConnectsAndItsFirmwareButtonFollowsTheCatalogue() throws Exception {
        catalogue("STDW", "1.1");
        catalogue("DTW", "1.0");
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW, MeshLamp.Type.DTW);
        assertEquals("1.0", f.bulb(0).firmwareVersion);
        assertTrue(f.bulb(0).updateAvailable);
        assertEquals("1.0", f.bulb(1).firmwareVersion);
        assertFalse(f.bulb(1).updateAvailable);
        assertEquals(FirmwareUpgradeActivity.class.getName(), firmwareButton(f, 0));
        String noNewVersion = f.app.getString(R.string.firmware_upgrade_warning_no_new_version);
        assertEquals(noNewVersion, firmwareButton(f, 1));

        // upgraded meanwhile: its version is read again once the app is back and the bridge connects
        f.lamps[0].firmwareMinor = 1;
        f.home.pause().stop();
        settle();
        f.home.start().resume();
        settle();
        f.bridge.advertise();
        settle();
        assertEquals("1.1", f.bulb(0).firmwareVersion);
        assertEquals(noNewVersion, firmwareButton(f, 0));
    }
}
