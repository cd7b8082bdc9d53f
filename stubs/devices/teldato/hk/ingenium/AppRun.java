/*
 * Host of the README's run command, not a test of the app: Robolectric stands in for the Android device.
 * It starts the app the way the launcher does (the Application, then the launcher's activity), with
 * two stand-in gen-1 lamps and a mesh bridge with one mesh lamp of each type near, then opens each
 * screen that the app asks for in turn, as Android does (the screen under it pauses and stops; a closed
 * screen is destroyed and its result handed back), prints the texts on each and writes a picture of
 * each to target/app-<n>.png.
 */
package teldato.hk.ingenium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.PowerModelApi;
import hk.teldato.ble.Gen1Lamp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp") // a common phone screen of the app's time
public class AppRun {
    private static Toast lastToast;
    /** The open screens, the top one last, each with the request code it was started with (-1: no result wanted). */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static final Map<Activity, Integer> requestCodes = new HashMap<>();
    private static final Map<String, MeshLamp> meshLamps = new HashMap<>();
    private static Gen1Lamp[] lamps;
    private static MeshBridge bridge;

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Gen1Lamp.install(app);
        byte[] password = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        lamps = new Gen1Lamp[] {new Gen1Lamp("12:34:56:78:12:34", password), new Gen1Lamp("12:34:56:78:12:35", password)};
        bridge = MeshBridge.install(app, "00:02:5B:00:00:01");
        for (MeshLamp.Type type : MeshLamp.Type.values()) {
            meshLamps.put(type.name(), bridge.addLamp(new MeshLamp(type, new UUID(0x6b1d5c3e00004000L, 0x800000025b000a00L + type.ordinal()))));
        }
        // The web servers the app names (firmware catalogue, settings upload), reached over Wi-Fi; no mobile data.
        WebServer.start(new File(System.getProperty("run.firmware", "stubs/firmware")));
        network(ConnectivityManager.TYPE_WIFI, true);
        network(ConnectivityManager.TYPE_MOBILE, false);
        // The phone's own files, in the folder the image chooser opens.
        File csr = new File(Environment.getExternalStorageDirectory(), "csr");
        csr.mkdirs();
        File[] own = System.getProperty("run.storage") == null ? new File[0] : new File(System.getProperty("run.storage")).listFiles();
        for (File file : own) {
            Files.copy(file.toPath(), new File(csr, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        screens.add(Host.launch());
        String script = System.getProperty("run.script");
        List<String> steps = script == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(script));
        for (int n = 1; n <= steps.size() + 1; n++) {
            follow(app);
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                for (Gen1Lamp lamp : lamps) {
                    lamp.advertise();
                }
                bridge.advertise();
            }
            Host.settle();
            show(top().get(), "target/app-" + n + ".png");
            if (n > steps.size()) {
                break;
            }
            System.out.println("== step " + n + ": " + steps.get(n - 1));
            try {
                step(top().get(), steps.get(n - 1).trim().split("\\s+", 2));
            } catch (RuntimeException e) {
                System.out.println("   could not: " + e);
            }
        }
    }

    private static ActivityController<?> top() {
        return screens.get(screens.size() - 1);
    }

    /**
     * Opens each screen the app asked for over the top one (which pauses, then stops), and closes
     * each screen that finished (paused, stopped, destroyed), handing its result to the screen under
     * it if that one asked for it, before it resumes.
     */
    private static void follow(android.app.Application app) throws Exception {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top().get()).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : started) {
            ComponentName component = next.intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("== the app asked the system for " + next.intent);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<?> below = top();
            below.pause();
            screens.add(Robolectric.buildActivity(type, next.intent).setup());
            requestCodes.put(top().get(), next.requestCode);
            below.stop();
        }
        for (int i = screens.size() - 1; i > 0; i--) {
            ActivityController<?> closed = screens.get(i);
            if (!closed.get().isFinishing()) {
                continue;
            }
            screens.remove(i);
            if (i == screens.size()) {
                closed.pause();
                top().restart();
                if (requestCodes.get(closed.get()) >= 0) {
                    shadowOf(top().get()).receiveResult(closed.get().getIntent(), shadowOf(closed.get()).getResultCode(), shadowOf(closed.get()).getResultIntent());
                }
                top().resume();
            }
            closed.stop().destroy();
            requestCodes.remove(closed.get());
        }
    }

    /** Closes every screen, top first, as when the app's process ends. */
    private static void closeAll() {
        top().pause();
        while (!screens.isEmpty()) {
            screens.remove(screens.size() - 1).stop().destroy();
        }
        requestCodes.clear();
    }

    private static void network(int type, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * One step of the person at the phone. A view is named by its id, with #k for the k-th one on the
     * screen (cells of a grid): tap ID, double ID, slide ID PERCENT, touch ID X Y (fractions of its size),
     * menu ID ITEM-ID (its context menu), type TEXT (into the dialog's or screen's text field),
     * time [ID] HH:MM (a time picker), dialog TEXT[#k] (a dialog's button or list entry), scan TEXT (the
     * text the scanner screen reads), back, home, wait SECONDS, bluetooth on|off, wifi on|off,
     * lamp NAME on|off LEVEL (a change made at a lamp itself), restart (the app's process ended and
     * started again), reinstall (the app's data wiped, then started again from the launcher).
     */
    private static void step(Activity screen, String[] step) throws Exception {
        String arg = step.length > 1 ? step[1] : "";
        String[] args = arg.split("\\s+");
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogUp = dialog != null && dialog.isShowing();
        View root = dialogUp ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        switch (step[0]) {
            case "tap": Host.tap(view(root, args[0]), 1); break;
            case "double": Host.tap(view(root, args[0]), 2); break;
            case "slide": Host.slide(view(root, args[0]), Integer.parseInt(args[1])); break;
            case "touch": Host.touch(view(root, args[0]), Float.parseFloat(args[1]), Float.parseFloat(args[2])); break;
            case "menu": Host.menu(screen, view(root, args[0]), screen.getResources().getIdentifier(args[1], "id", screen.getPackageName())); break;
            case "type": ((EditText) Host.find(root, EditText.class, null)).setText(arg); break;
            case "time":
                TimePicker picker = (TimePicker) (args.length > 1 ? view(root, args[0]) : Host.find(root, TimePicker.class, null));
                String[] time = args[args.length - 1].split(":");
                picker.setHour(Integer.parseInt(time[0]));
                picker.setMinute(Integer.parseInt(time[1]));
                break;
            case "dialog":
                String[] entry = arg.split("#");
                List<View> found = new ArrayList<>();
                collect(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(entry[0]), found);
                Host.tap(found.get(entry.length > 1 ? Integer.parseInt(entry[1]) - 1 : 0), 1);
                break;
            case "scan":
                screen.setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", arg));
                screen.finish();
                break;
            case "back":
                if (dialogUp) {
                    dialog.onBackPressed();
                } else {
                    screen.onBackPressed();
                }
                break;
            case "home":
                top().pause().stop();
                Host.settle();
                top().restart().resume();
                break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg))); break;
            case "bluetooth":
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                shadowOf(adapter).setEnabled(arg.equals("on"));
                screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
                // The phone's Bluetooth links end with it.
                List<BluetoothDevice> devices = new ArrayList<>(Arrays.asList(bridge.device));
                for (Gen1Lamp lamp : lamps) {
                    devices.add(lamp.device);
                }
                for (BluetoothDevice device : devices) {
                    for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
                        if (!adapter.isEnabled() && shadowOf(gatt).isConnected()) {
                            shadowOf(gatt).notifyDisconnection(device.getAddress());
                        }
                    }
                }
                break;
            case "wifi": network(ConnectivityManager.TYPE_WIFI, arg.equals("on")); break;
            case "lamp":
                boolean on = args[1].equals("on");
                if (meshLamps.containsKey(args[0])) {
                    meshLamps.get(args[0]).changeLocally(on ? PowerModelApi.PowerState.ON : PowerModelApi.PowerState.OFF, Integer.parseInt(args[2]));
                }
                for (Gen1Lamp lamp : lamps) {
                    if (lamp.address.equals(args[0])) {
                        lamp.changeLocally(on, Integer.parseInt(args[2]));
                    }
                }
                break;
            case "restart":
            case "reinstall":
                closeAll();
                if (step[0].equals("reinstall")) {
                    Host.reinstall();
                } else {
                    Host.endProcess();
                }
                screens.add(Host.launch());
                break;
            default: System.out.println("   unknown step");
        }
        Host.settle();
    }

    /** The visible view with the id, or its k-th one for ID#k, scrolled into the window if it lies outside. */
    private static View view(View root, String name) {
        String[] parts = name.split("#");
        int id = root.getResources().getIdentifier(parts[0], "id", root.getContext().getPackageName());
        List<View> found = new ArrayList<>();
        collect(root, v -> v.getId() == id, found);
        View view = found.get(parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0);
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void collect(View view, Predicate<View> wanted, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (wanted.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), wanted, found);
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
