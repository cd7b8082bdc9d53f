package teldato.hk.ingenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.database.FirmwareInfo;

/** The firmware catalogue the app fetches on coming to the foreground, from the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCatalogueTest {
    @Rule
    public TemporaryFolder images = new TemporaryFolder();

    @Test
    public void onWifiTheAppFetchesTheCatalogueAndDownloadsItsImages() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Files.write(images.newFile("RGBW-1.2.img").toPath(), new byte[]{1, 2, 3});
        WebServer web = WebServer.start(images.getRoot());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        web.stop();

        FirmwareInfo rgbw = FirmwareInfo.getFirmwareInfoByType(FirmwareInfo.TYPE_RGBW);
        assertEquals("RGBW-1.2.img 1.2 1", rgbw.filename + " " + rgbw.version + " " + rgbw.status);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "OTA/RGBW-1.2.img").toPath()));
    }
}
