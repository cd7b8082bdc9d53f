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
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;
import hk.teldato.ble.Gen1Lamp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private static Toast lastToast;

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
        ActivityController<?> top = Host.launch();
        List<ActivityController<?>> screens = new ArrayList<>();
        screens.add(top);
        String script = System.getProperty("run.script");
        List<String> steps = script == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(script));
        for (int n = 1; n <= steps.size() + 1; n++) {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    top.pause();
                    top = Robolectric.buildActivity(type, next).setup();
                    screens.add(top);
                } else {
                    System.out.println("== the app asked the system for " + next);
                }
            }
            while (top.get().isFinishing() && screens.size() > 1) {
                screens.remove(top);
                Activity closed = top.get();
                top = screens.get(screens.size() - 1);
                if (shadowOf(closed).getResultIntent() != null || shadowOf(closed).getResultCode() != 0) {
                    shadowOf(top.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                }
                top.resume();
            }
            for (Gen1Lamp lamp : lamps) {
                lamp.advertise();
            }
            bridge.advertise();
            Host.settle();
            show(top.get(), "target/app-" + n + ".png");
            if (n > steps.size()) {
                break;
            }
            System.out.println("== step " + n + ": " + steps.get(n - 1));
            if (steps.get(n - 1).trim().equals("reinstall")) {
                Host.reinstall();
                screens.clear();
                top = Host.launch();
                screens.add(top);
            } else {
                try {
                    step(top.get(), steps.get(n - 1).trim().split("\\s+", 2));
                } catch (RuntimeException e) {
                    System.out.println("   could not: " + e);
                }
            }
        }
    }

    /**
     * One step of the person at the phone. A view is named by its id, with #k for the k-th one on the
     * screen (cells of a grid): tap ID, double ID, slide ID PERCENT, touch ID X Y (fractions of its size),
     * menu ID ITEM-ID (its context menu), type TEXT (into the dialog's or screen's text field),
     * dialog TEXT (a dialog's button or list entry), scan TEXT (the text the scanner screen reads),
     * back, wait SECONDS, reinstall (the app's data wiped, then started again from the launcher).
     */
    private static void step(Activity screen, String[] step) throws Exception {
        String arg = step.length > 1 ? step[1] : "";
        String[] args = arg.split("\\s+");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        switch (step[0]) {
            case "tap": Host.tap(view(root, args[0]), 1); break;
            case "double": Host.tap(view(root, args[0]), 2); break;
            case "slide": Host.slide(view(root, args[0]), Integer.parseInt(args[1])); break;
            case "touch": Host.touch(view(root, args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[2])); break;
            case "menu": Host.menu(screen, view(root, args[0]), screen.getResources().getIdentifier(args[1], "id", screen.getPackageName())); break;
            case "type": ((EditText) Host.find(root, EditText.class, null)).setText(arg); break;
            case "dialog": Host.tap(Host.find(root, TextView.class, arg), 1); break;
            case "scan":
                screen.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
                screen.finish();
                break;
            case "back": screen.onBackPressed(); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg))); break;
            default: System.out.println("   unknown step");
        }
        Host.settle();
    }

    /** The visible view with the id, or its k-th one for ID#k. */
    private static View view(View root, String name) {
        String[] parts = name.split("#");
        int id = root.getResources().getIdentifier(parts[0], "id", root.getContext().getPackageName());
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found.get(parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Prints the visible texts of the activity's screen (and of a dialog over it) and writes a picture of it. */
    public static void show(Activity activity, String png) throws Exception {
        System.out.println("== screen " + activity.getClass().getSimpleName() + " (" + png + ")");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   -- dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("   -- toast: " + ShadowToast.getTextOfLatestToast());
        }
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
