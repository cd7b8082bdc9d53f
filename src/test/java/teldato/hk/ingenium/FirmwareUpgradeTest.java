/*
 * Tests a mesh lamp's over-the-air upgrade through the app's screens under Robolectric. start
 * brings up the server and Wi-Fi and pairs lamps through MeshHome, and upgradeScreen opens the
 * lamp's upgrade screen. upgrade presses start and lets the bootloader advertise, after which the
 * transfer runs inline; close dismisses the result and reconnects the bridge. Results are checked
 * against the server image merged with the lamp's keys, the logged progress texts and the versions
 * afterwards. Each test calls start first, since stopServer stops the server that start puts in
 * web.
 */
package teldato.hk.ingenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldato.hk.ingenium.Host.settle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.PowerModelApi;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import teldato.hk.ingenium.activity.ChooseImageFileDialog;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.FirmwareUpgradeActivity;
import teldato.hk.ingenium.model.CsKeyXmlParser;
import teldato.hk.ingenium.model.CskeyItem;
import teldato.hk.ingenium.model.OTAUpdateManager;

/** A mesh lamp's upgrade over the air, from the app's screens, with the stand-in server and the lamp's bootloader. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    @Rule
    public TemporaryFolder images = new TemporaryFolder();
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private WebServer web;

    @After
    public void stopServer() {
        web.stop();
    }

    /** The app from the launcher, on Wi-Fi with the server's images in the folder, and these mesh lamps paired. */
    private MeshHome start(File folder, MeshLamp.Type... types) throws Exception {
        // AsyncTask work runs on the calling thread, so the catalogue fetch during launch and
        // later transfers finish within settle or the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        web = WebServer.start(folder);
        // Wi-Fi is connected before MeshHome launches, so the launch fetches the catalogue of the
        // folder's images.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return new MeshHome(0, types);
    }

    /** The upgrade screen of a lamp, opened from its own screen's firmware button. */
    private ActivityController<FirmwareUpgradeActivity> upgradeScreen(MeshHome f, int lamp) {
        // Two taps on the cell open the lamp's detail screen, and its firmware button opens the
        // upgrade screen when a newer image is known.
        Host.tap(f.homeCell(lamp, R.id.bulb_view_new), 2);
        Host.next(DetailControlActivity.class).get().findViewById(R.id.firmware_upgrade_btn).performClick();
        return Host.next(FirmwareUpgradeActivity.class);
    }

    /** Presses start, lets the lamp answer the scan, and returns the dialog the upgrade ends in. */
    private static AlertDialog upgrade(FirmwareUpgradeActivity screen, MeshLamp lamp) {
        screen.findViewById(R.id.firmware_upgrade_start_btn).performClick();
        // The scan started by the button finds the lamp only once its bootloader advertises;
        // settle then runs the transfer through to its end dialog.
        lamp.bootloader.advertise();
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** OK on the dialog the upgrade ended in, which closes its screen; back home, the bridge is reconnected. */
    private static void close(AlertDialog dialog, ActivityController<FirmwareUpgradeActivity> screen, MeshHome f) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The controller is still taken through pause, stop and destroy so that the screen's
        // lifecycle callbacks run.
        screen.pause().stop().destroy();
        Host.back(f.home);
        // Advertising the bridge again lets the app reconnect to the mesh, which the later taps
        // and version checks depend on.
        f.bridge.advertise();
        settle();
    }

    /** Picks the image of this name in the chooser that the upgrade screen's "Choose file" opens. */
    private void choose(FirmwareUpgradeActivity screen, String name) {
        Host.find(screen.findViewById(android.R.id.content), Button.class, "Choose file").performClick();
        // peek leaves the intent in the queue for Host.next, and the test keeps it to route the
        // chooser's result back.
        Intent choose = shadowOf(app).peekNextStartedActivity();
        ChooseImageFileDialog chooser = Host.next(ChooseImageFileDialog.class).get();
        ListView files = (ListView) chooser.findViewById(R.id.file_list);
        // Only the rows currently laid out are searched; each row whose label equals the name is
        // clicked, and if none matches nothing is selected.
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((TextView) files.getChildAt(i).findViewById(R.id.file_folder_name)).getText().toString().equals(name)) {
                shadowOf(files).performItemClick(i);
            }
        }
        chooser.findViewById(R.id.select_button).performClick();
        // receiveResult hands the chooser's result code and intent to the upgrade screen as the
        // answer to the intent that started the chooser.
        shadowOf(screen).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The texts of the upgrade screen's info rows. */
    private static String rows(FirmwareUpgradeActivity screen) {
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.firmware_upgrade_list);
        StringBuilder texts = new StringBuilder();
        // Reads the first three rows as "key value" joined by ", ", for example "Lamp X, Current
        // version 1.0, New version 1.1"; with fewer rows, the null child fails.
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            texts.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.info_key)).getText())
                    .append(" ").append(((TextView) row.findViewById(R.id.info_value)).getText());
        }
        return texts.toString();
    }

    /** The texts the upgrade screen's progress dialog was given while the image was sent. */
    private List<String> progress() {
        List<String> texts = new ArrayList<>();
        // Progress is read from the log lines under the screen's TAG that begin with the upgrading
        // text, in order; on success the last one is that text plus "100%".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FirmwareUpgradeActivity.TAG)) {
            if (item.msg.startsWith(app.getString(R.string.ota_upgrading))) {
                texts.add(item.msg);
            }
        }
        return texts;
    }

    /** The image with the lamp's CS keys where the key database puts them. */
    private byte[] merged(byte[] image, MeshLamp lamp) throws Exception {
        for (CskeyItem key : new CsKeyXmlParser().parse(app.getResources().openRawResource(R.raw.cskey_db), 0)) {
            // Overwrites key.length bytes at key.offset with the lamp's key of that id; the array
            // passed in is changed in place and returned.
            System.arraycopy(lamp.bootloader.csKey(key.id), 0, image, key.offset, key.length);
        }
        return image;
    }

    @Test
    public void fromItsScreenALampTakesTheServersImageWithItsOwnKeysAndThenHasNoUpdate() throws Exception {
        MeshHome f = start(new File("stubs/firmware"), MeshLamp.Type.RGBW);
        MeshLamp lamp = f.lamps[0];
        String name = f.bulb(0).getName();
        assertEquals(View.VISIBLE, f.homeCell(0, R.id.upgrade_icon).getVisibility());
        ActivityController<FirmwareUpgradeActivity> screen = upgradeScreen(f, 0);
        // The catalogue fetched at launch has an RGBW 1.1 image, so the rows show it against the
        // lamp's 1.0.
        assertEquals("Lamp " + name + ", Current version 1.0, New version 1.1", rows(screen.get()));

        AlertDialog done = upgrade(screen.get(), lamp);
        assertEquals(app.getString(R.string.ota_upgrade_success), shadowOf(done).getTitle());
        List<String> progress = progress();
        // The upgrade must send more than 50 progress updates, ending at 100%.
        assertTrue(progress.size() > 50 && progress.get(progress.size() - 1).equals(app.getString(R.string.ota_upgrading) + "100%"));
        // The lamp must hold exactly the server image with its own CS keys written in, not the raw
        // file.
        assertArrayEquals(merged(Files.readAllBytes(new File("stubs/firmware/RGBW-1.1.img").toPath()), lamp), lamp.bootloader.image);
        assertEquals("1.1", lamp.firmwareMajor + "." + lamp.firmwareMinor);

        close(done, screen, f);
        // After reconnecting, the stored bulb shows 1.1, and with no newer image left the upgrade
        // icon is gone.
        assertEquals("1.1", f.bulb(0).firmwareVersion);
        assertEquals(View.GONE, f.homeCell(0, R.id.upgrade_icon).getVisibility());
    }

    @Test
    public void theUpgradeScreenOpensFromTheHomeGridsIconAndFromTheRemotesScreenAlsoForATypeTheServerNeverListed() throws Exception {
        // Only the RGBW image is in the served folder, so the server lists nothing for the remote.
        Files.copy(new File("stubs/firmware/RGBW-1.1.img").toPath(), images.getRoot().toPath().resolve("RGBW-1.1.img"));
        MeshHome f = start(images.getRoot(), MeshLamp.Type.RGBW, MeshLamp.Type.REMOTE);
        f.homeCell(0, R.id.upgrade_icon).performClick();
        assertEquals("Lamp " + f.bulb(0).getName() + ", Current version 1.0, New version 1.1", rows(Host.next(FirmwareUpgradeActivity.class).get()));

        Host.tap(f.homeCell(1, R.id.bulb_view_new), 2);
        // The remote's detail screen has its own firmware button id.
        Host.next(DetailControlActivity.class).get().findViewById(R.id.controller_firmware_upgrade_btn).performClick();
        // With no image for the remote's type the new version reads N/A, yet the upgrade screen
        // still opens.
        assertEquals("Lamp " + f.bulb(1).getName() + ", Current version 1.0, New version N/A", rows(Host.next(FirmwareUpgradeActivity.class).get()));
    }

    @Test
    public void anImageChosenFromStorageIsSentAfterTheLampsChallengeIsAnswered() throws Exception {
        MeshHome f = start(new File("stubs/firmware"), MeshLamp.Type.DTW);
        MeshLamp lamp = f.lamps[0];
        // The bootloader now challenges the host, which must answer before the image is sent.
        lamp.bootloader.validatesHost = true;
        File userKeys = new File(OTAUpdateManager.USER_KEYS_CONFIGURATION);
        userKeys.getParentFile().mkdirs();
        // The user key configuration is written where OTAUpdateManager's constant points, before
        // the upgrade screen opens.
        Files.write(userKeys.toPath(), "confirmation_method=2\nupgrade_behaviour=1\n".getBytes());
        File folder = new File(Environment.getExternalStorageDirectory(), "csr");
        folder.mkdirs();
        // Editing version=1.1 into version=1.2 in the text gives an image that the lamp then
        // reports as 1.2; merged is built from these same bytes.
        byte[] image = new String(Files.readAllBytes(new File("stubs/firmware/DTW-1.1.img").toPath())).replace("version=1.1", "version=1.2").getBytes();
        Files.write(new File(folder, "DTW-1.2.img").toPath(), image);
        ActivityController<FirmwareUpgradeActivity> screen = upgradeScreen(f, 0);
        choose(screen.get(), "DTW-1.2.img");

        assertEquals(app.getString(R.string.ota_upgrade_success), shadowOf(upgrade(screen.get(), lamp)).getTitle());
        assertArrayEquals(merged(image, lamp), lamp.bootloader.image);
        assertEquals("1.2", lamp.firmwareMajor + "." + lamp.firmwareMinor);
    }

    @Test
    public void aScreenClosedWhileItScansForTheLampStopsTheScanAndShowsNoTimeoutLater() throws Exception {
        MeshHome f = start(new File("stubs/firmware"), MeshLamp.Type.STDW);
        ActivityController<FirmwareUpgradeActivity> screen = upgradeScreen(f, 0);
        // The scan starts while the lamp's bootloader never advertises, so it stays open.
        screen.get().findViewById(R.id.firmware_upgrade_start_btn).performClick();
        Dialog scanning = ShadowDialog.getLatestDialog();
        screen.pause().stop().destroy();
        // Twenty seconds of main-looper time let any timeout the screen posted come due.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().stream()
                .anyMatch(scan -> scan.getClass().getEnclosingClass() == FirmwareUpgradeActivity.class));
        // The scanning dialog is still the latest one, so no timeout dialog appeared after the
        // screen closed.
        assertEquals(scanning, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLampThatDropsTheConnectionDuringTheTransferEndsInTheFailureDialogAndTheAppGoesOn() throws Exception {
        MeshHome f = start(new File("stubs/firmware"), MeshLamp.Type.STDW);
        MeshLamp lamp = f.lamps[0];
        // dropAfter makes the bootloader drop the connection partway through the transfer.
        lamp.bootloader.dropAfter = 600;
        ActivityController<FirmwareUpgradeActivity> screen = upgradeScreen(f, 0);

        AlertDialog failed = upgrade(screen.get(), lamp);
        assertEquals(app.getString(R.string.ota_upgrade_failed), shadowOf(failed).getTitle());
        assertEquals(app.getString(R.string.ota_upgrade_failed_disconnected), shadowOf(failed).getMessage());
        // A broken transfer leaves the lamp with no stored image.
        assertEquals(null, lamp.bootloader.image);
        close(failed, screen, f);
        // After the failure one tap still reaches the lamp: it reports power on and keeps version
        // 1.0.
        Host.tap(f.homeCell(0, R.id.bulb_view_new), 1);
        assertEquals(PowerModelApi.PowerState.ON, lamp.power);
        assertEquals("1.0", f.bulb(0).firmwareVersion);
    }

    @Test
    public void aLampThatRefusedAnImageTakesTheNextOneFromTheUpgradeScreenItsHomeCellThenOpens() throws Exception {
        MeshHome f = start(new File("stubs/firmware"), MeshLamp.Type.STDW);
        MeshLamp lamp = f.lamps[0];
        File folder = new File(Environment.getExternalStorageDirectory(), "csr");
        folder.mkdirs();
        // Removing "version=" from the text gives an image that the lamp refuses.
        Files.write(new File(folder, "STDW-x.img").toPath(), new String(Files.readAllBytes(new File("stubs/firmware/STDW-1.1.img").toPath())).replace("version=", "").getBytes());
        ActivityController<FirmwareUpgradeActivity> screen = upgradeScreen(f, 0);
        choose(screen.get(), "STDW-x.img");

        AlertDialog failed = upgrade(screen.get(), lamp);
        assertEquals(app.getString(R.string.ota_upgrade_failed), shadowOf(failed).getTitle());
        assertEquals(null, lamp.bootloader.image);
        close(failed, screen, f);
        // Two taps on the home cell now open the upgrade screen, where the server's image succeeds
        // and the lamp reports 1.1.
        Host.tap(f.homeCell(0, R.id.bulb_view_new), 2);
        assertEquals(app.getString(R.string.ota_upgrade_success), shadowOf(upgrade(Host.next(FirmwareUpgradeActivity.class).get(), lamp)).getTitle());
        assertEquals("1.1", lamp.firmwareMajor + "." + lamp.firmwareMinor);
    }
}
