package teldato.hk.ingenium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import teldato.hk.ingenium.activity.GroupSceneTimerLamps;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.activity.ScanActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.DataManager;
import teldato.hk.ingenium.model.ServiceManager;

/**
 * The app as the launcher starts it (Host), with a mesh bridge and mesh lamps of the given types
 * near, paired from the scan screen, and gen-1 lamps connected as GroupSceneTimerLamps does: where
 * the mesh group, scene, timer, remote and firmware tests start. Also the few touches Host lacks.
 */
public class MeshHome {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MeshBridge bridge;
    public final MeshLamp[] lamps;
    /** The gen-1 lamps, or null. */
    public final GroupSceneTimerLamps gen1;
    public final ActivityController<MainActivity> home;

    public MeshHome(int gen1Lamps, MeshLamp.Type... types) throws Exception {
        // Host.launch makes these anew; GroupSceneTimerLamps does not
        for (Class<?> type : new Class<?>[] {ServiceManager.class, DataManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ServiceManager.initInstance(app);
        DataManager.initInstance(app);
        bridge = MeshBridge.install(app, "00:02:5B:00:00:01");
        lamps = new MeshLamp[types.length];
        for (int i = 0; i < types.length; i++) {
            lamps[i] = bridge.addLamp(new MeshLamp(types[i], UUID.randomUUID()));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        gen1 = gen1Lamps > 0 ? new GroupSceneTimerLamps(gen1Lamps) : null;
        home = gen1 != null ? gen1.home : Host.launch();
        Host.settle();
        bridge.advertise();
        Host.settle();
        shadowOf(app).clearNextStartedActivities();
        home.get().findViewById(R.id.add_bulb_btn).performClick();
        ActivityController<ScanActivity> scanScreen = Host.next(ScanActivity.class);
        ScanActivity scan = scanScreen.get();
        bridge.advertise();
        Host.settle();
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        scan.findViewById(R.id.scan_lamp_next_btn).performClick();
        for (int i = 0; i < 10 && !scan.isFinishing(); i++) {
            Host.settle();
        }
        scanScreen.pause().stop().destroy();
        home.pause().resume();
        Host.settle();
        shadowOf(app).clearNextStartedActivities();
    }

    /** As Host.settle (kept for the tests that call it here). */
    public static void settle() {
        Host.settle();
    }

    /** As Host.next (kept for the tests that call it here). */
    public <T extends Activity> ActivityController<T> next(Class<T> type) {
        return Host.next(type);
    }

    public Device bulb(int lamp) {
        return Device.getBulb(lamps[lamp].deviceId);
    }

    /** The gen-1 lamp's row. */
    public Device gen1Bulb(int lamp) {
        return gen1.bulbs[lamp];
    }

    /** The view with the id (0: the cell itself) in the grid's cell that shows the text. */
    public static View cell(View grid, String text, int id) {
        for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++) {
            View child = ((ViewGroup) grid).getChildAt(i);
            if (shows(child, text)) {
                return id == 0 ? child : child.findViewById(id);
            }
        }
        throw new AssertionError("no cell shows " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the item of a list or grid (AdapterView) that shows the text. */
    public static void pick(View list, String text) {
        View item = cell(list, text, 0);
        AdapterView<?> view = (AdapterView<?>) list;
        view.performItemClick(item, view.getPositionForView(item), 0);
        Host.settle();
    }

    /** Asserts the group ids in the slots of each of the lamp's models. */
    public static void assertSlots(MeshLamp lamp, int... ids) {
        for (int[] slots : lamp.groups.values()) {
            assertArrayEquals(ids, slots);
        }
    }

    /** Ticks the cells of these lamps on a select screen, confirms, and waits for the screen to close. */
    public static void choose(Activity select, Device... bulbs) {
        for (Device bulb : bulbs) {
            cell(select.findViewById(R.id.group_add_lamps_gridview), bulb.getName(), 0).performClick();
            Host.settle();
        }
        select.findViewById(R.id.group_add_lamps_add_btn).performClick();
        for (int i = 0; i < 10 && !select.isFinishing(); i++) {
            Host.settle();
        }
        assertTrue(select.isFinishing());
    }
}
