/*
 * Tests the firmware catalogue check the app runs when it comes to the foreground on Wi-Fi: it
 * asks a local WebServer for its list, stores the images in the OTA folder of its files dir and
 * marks lamps it has a newer image for. Each test sets Wi-Fi, the age of the last check and the
 * server's behaviour, then cycles the home screen. stopServer stops the server held in web after
 * each test.
 */
package teldato.hk.ingenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.FirmwareUpgradeActivity;
import teldato.hk.ingenium.activity.MainActivity;

/** The firmware catalogue the app fetches on coming to the foreground, from the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCatalogueTest {
    @Rule
    public TemporaryFolder images = new TemporaryFolder();
    /**
     * The cast exposes writeLastCheckingTime and readDownloadInterval, which belong to the app's
     * own Application class.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private WebServer web;

    @Before
    public void onWifi() {
        // AsyncTask work runs on the calling thread, so checks and downloads finish before the
        // asserts that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        wifi(true);
    }

    @After
    public void stopServer() {
        if (web != null) {
            web.stop();
        }
    }

    private void wifi(boolean on) {
        // Turning Wi-Fi off sets the Wi-Fi entry to null, so no connected Wi-Fi network is
        // reported.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private File image(String name) throws Exception {
        // The server serves this folder, and each file's content differs by name, so byte
        // comparisons show which file the app stored.
        File image = images.newFile(name);
        Files.write(image.toPath(), ("image " + name).getBytes());
        return image;
    }

    private File local(String name) {
        return new File(app.getFilesDir(), "OTA/" + name);
    }

    /** The app started from the launcher, with a bridge but no lamps near. */
    private ActivityController<MainActivity> launch() throws Exception {
        MeshBridge.install(app, "00:02:5B:00:00:01");
        return Host.launch();
    }

    /** The app goes to the background and comes back. */
    private static void foreground(ActivityController<MainActivity> home) {
        // Going to the background and back runs the check, and settle lets its work finish.
        home.pause().stop();
        home.restart().resume();
        Host.settle();
    }

    /** As if the app last asked for the catalogue that many seconds ago. */
    private void checkedAgo(int seconds) {
        // For 1810 seconds the stored time is 1,810,000 ms before now, written with a numeric time
        // zone.
        app.writeLastCheckingTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(System.currentTimeMillis() - seconds * 1000L)));
    }

    @Test
    public void onWifiTheAppFetchesTheCatalogueAndItsImagesAndMarksTheLampsItHasANewerVersionFor() throws Exception {
        File rgbw = image("RGBW-1.1.img");
        web = WebServer.start(images.getRoot());
        // This launch with two paired mesh lamps runs the first check, so no foreground cycle is
        // needed before the asserts.
        MeshHome f = new MeshHome(0, MeshLamp.Type.RGBW, MeshLamp.Type.STDW);
        assertArrayEquals(Files.readAllBytes(rgbw.toPath()), Files.readAllBytes(local("RGBW-1.1.img").toPath()));
        assertEquals(View.VISIBLE, f.homeCell(0, R.id.upgrade_icon).getVisibility());
        assertEquals(View.GONE, f.homeCell(1, R.id.upgrade_icon).getVisibility());

        Host.tap(f.homeCell(1, R.id.bulb_view_new), 2);
        Host.next(DetailControlActivity.class).get().findViewById(R.id.firmware_upgrade_btn).performClick();
        // With no newer image the firmware button only shows a warning; for the RGBW lamp it opens
        // the upgrade screen instead.
        assertEquals(app.getString(R.string.firmware_upgrade_warning_no_new_version),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        Host.tap(f.homeCell(0, R.id.bulb_view_new), 2);
        Host.next(DetailControlActivity.class).get().findViewById(R.id.firmware_upgrade_btn).performClick();
        Host.next(FirmwareUpgradeActivity.class);
    }

    @Test
    public void withoutWifiOrWithAServerThatDoesNotAnswerTheAppGoesOnAndAsksAgainAfter1800Seconds() throws Exception {
        wifi(false);
        ActivityController<MainActivity> home = launch();
        wifi(true);
        // A port that was bound and then closed has no listener, so using it as the HTTP proxy
        // makes the catalogue request fail.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
        foreground(home);
        // A failed request leaves a 1800-second interval, and the home screen stays open.
        assertEquals(1800, app.readDownloadInterval());
        assertFalse(home.get().isFinishing());

        image("RGBW-1.1.img");
        web = WebServer.start(images.getRoot());
        // 1790 seconds is inside the 1800-second interval, so nothing is fetched; 1810 seconds is
        // past it.
        checkedAgo(1790);
        foreground(home);
        assertFalse(local("RGBW-1.1.img").exists());
        checkedAgo(1810);
        foreground(home);
        assertTrue(local("RGBW-1.1.img").exists());
    }

    @Test
    public void anImageWhoseDownloadBreaksOffIsNotKeptAndIsFetchedWholeAtTheNextCheck() throws Exception {
        File rgbw = image("RGBW-1.1.img");
        web = WebServer.start(images.getRoot());
        // The check during launch must leave no partial file when a download breaks off.
        web.cutImages = true;
        ActivityController<MainActivity> home = launch();
        assertFalse(local("RGBW-1.1.img").exists());

        web.cutImages = false;
        checkedAgo(1810);
        foreground(home);
        assertArrayEquals(Files.readAllBytes(rgbw.toPath()), Files.readAllBytes(local("RGBW-1.1.img").toPath()));
    }

    @Test
    public void afterItsIntervalTheCatalogueReplacesImagesItNoLongerNamesWithItsNewOnes() throws Exception {
        image("RGBW-1.1.img");
        web = WebServer.start(images.getRoot());
        // The server sets a 3600-second interval, and the 3590 and 3610 seconds used below fall on
        // either side of it.
        web.downloadInterval = 3600;
        local("").mkdirs();
        // This local image is one the catalogue does not name, so the check during launch removes
        // it.
        Files.write(local("STDW-1.0.img").toPath(), new byte[] {1});
        ActivityController<MainActivity> home = launch();
        assertEquals(Arrays.asList("RGBW-1.1.img"), Arrays.asList(local("").list()));

        image("RGBW-1.2.img").setLastModified(System.currentTimeMillis() + 60000);
        checkedAgo(3590);
        foreground(home);
        assertEquals(Arrays.asList("RGBW-1.1.img"), Arrays.asList(local("").list()));
        checkedAgo(3610);
        foreground(home);

        // 1.1 is gone even though the folder still holds it, so after the interval only the
        // catalogue's newer image is kept.
        assertEquals(Arrays.asList("RGBW-1.2.img"), Arrays.asList(local("").list()));
    }
}
