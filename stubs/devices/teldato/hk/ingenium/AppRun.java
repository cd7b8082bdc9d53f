/*
 * Host of the README's run command, not a test of the app: Robolectric stands in for the Android device.
 * It starts the app the way the launcher does (the Application, then the launcher's activity), with
 * two stand-in gen-1 lamps and a mesh bridge with one mesh lamp of each type near, then opens each
 * screen that the app asks for in turn, prints the texts on each and writes a picture of each to
 * target/app-<n>.png.
 */
package teldato.hk.ingenium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;
import hk.teldato.ble.Gen1Lamp;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Gen1Lamp.install(app);
        byte[] password = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        Gen1Lamp[] lamps = {new Gen1Lamp("12:34:56:78:12:34", password), new Gen1Lamp("12:34:56:78:12:35", password)};
        MeshBridge bridge = MeshBridge.install(app, "00:02:5B:00:00:01");
        for (MeshLamp.Type type : MeshLamp.Type.values()) {
            bridge.addLamp(new MeshLamp(type, new UUID(0x6b1d5c3e00004000L, 0x800000025b000a00L + type.ordinal())));
        }
        // The web servers the app names (firmware catalogue, settings upload), reached over Wi-Fi.
        WebServer.start(new File("stubs/firmware"));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; next != null && n <= 5; n++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            Gen1Lamp.settle();
            for (Gen1Lamp lamp : lamps) {
                lamp.advertise();
            }
            Gen1Lamp.settle();
            bridge.advertise();
            MeshBridge.settle();
            show(activity, "target/app-" + n + ".png");
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Prints the visible texts of the activity's screen and writes a picture of it. */
    public static void show(Activity activity, String png) throws Exception {
        System.out.println("== screen " + activity.getClass().getSimpleName() + " (" + png + ")");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
