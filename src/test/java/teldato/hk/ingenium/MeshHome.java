package teldato.hk.ingenium;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.activity.ScanActivity;
import teldato.hk.ingenium.database.Device;

/**
 * The app as the launcher starts it (Host), with a mesh bridge and mesh lamps of the given types
 * near, paired from the scan screen unless a test pairs them itself, and gen-1 lamps connected
 * (GenOneLamps): where the mesh lamp, group, scene, timer, remote and firmware tests start.
 */
public class MeshHome {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MeshBridge bridge;
    public final MeshLamp[] lamps;
    public final GenOneLamps gen1;
    public final ActivityController<MainActivity> home;

    public MeshHome(int gen1Lamps, MeshLamp.Type... types) throws Exception {
        this(true, gen1Lamps, types);
    }

    public MeshHome(boolean pair, int gen1Lamps, MeshLamp.Type... types) throws Exception {
        bridge = MeshBridge.install(app, "00:02:5B:00:00:01");
        lamps = new MeshLamp[types.length];
        for (int i = 0; i < types.length; i++) {
            lamps[i] = bridge.addLamp(new MeshLamp(types[i], UUID.randomUUID()));
        }
        gen1 = new GenOneLamps(gen1Lamps);
        home = gen1.home;
        bridge.advertise();
        Host.settle();
        shadowOf(app).clearNextStartedActivities();
        if (pair) {
            pairAll(scan());
            shadowOf(app).clearNextStartedActivities();
        }
    }

    /** Opens the scan screen from the home screen and lets the bridge advertise the lamps. */
    public ActivityController<ScanActivity> scan() {
        home.get().findViewById(R.id.add_bulb_btn).performClick();
        ActivityController<ScanActivity> scan = Host.next(ScanActivity.class);
        bridge.advertise();
        Host.settle();
        return scan;
    }

    /** Ticks every lamp the scan screen lists and pairs them; back home once the screen has closed. */
    public void pairAll(ActivityController<ScanActivity> screen) {
        ScanActivity scan = screen.get();
        RecyclerView list = (RecyclerView) scan.findViewById(R.id.scan_lamp_recycle_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
        }
        scan.findViewById(R.id.scan_lamp_next_btn).performClick();
        for (int i = 0; i < 10 && !scan.isFinishing(); i++) {
            Host.settle();
        }
        screen.pause().stop().destroy();
        Host.back(home);
    }

    public Device bulb(int lamp) {
        return Device.getBulb(lamps[lamp].deviceId);
    }

    /** The view with the id in the home grid's cell of the mesh lamp, the cell first scrolled into sight as a person would. */
    public View homeCell(int lamp, int id) {
        View cell = GenOneLamps.cell(home.get().findViewById(R.id.recycle_view), bulb(lamp).getName(), 0);
        cell.requestRectangleOnScreen(new Rect(0, 0, cell.getWidth(), cell.getHeight()), true);
        return cell.findViewById(id);
    }

    /** Taps the item of a list or grid (AdapterView) that shows the text. */
    public static void pick(View list, String text) {
        View item = GenOneLamps.cell(list, text, 0);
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
}
