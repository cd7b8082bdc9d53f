package teldato.hk.ingenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hk.teldato.ble.Gen1Lamp;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.activity.SelectBulbsActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.MegamanBleManager;

/**
 * The home screen as the launcher opens it (Host), with stand-in gen-1 lamps near and lamps the app
 * paired before (their rows hold their passwords and timers) connected: where the gen-1 tests start,
 * and MeshHome too. Also the grid cells and select screens several tests use.
 */
public class GenOneLamps {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> home;
    public final Gen1Lamp[] lamps;
    public final Device[] bulbs;

    /** Starts the app from the launcher with gen-1 lamps near; the tutorial it asks for first is left unopened. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Gen1Lamp.install(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> home = Host.launch();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    /** The home screen with that many lamps connected, each with a password of its own. */
    public GenOneLamps(int count) throws Exception {
        home = launch();
        lamps = new Gen1Lamp[count];
        bulbs = new Device[count];
        for (int i = 0; i < count; i++) {
            byte[] password = {1, 2, 3, 4, 5, (byte) i};
            lamps[i] = new Gen1Lamp("12:34:56:78:12:3" + i, password);
            bulbs[i] = Device.newLightBulb("Lamp " + i);
            bulbs[i].address = lamps[i].address;
            bulbs[i].setIsPaired(true);
            bulbs[i].setPassword(password);
            bulbs[i].initTimers();
            lamps[i].advertise();
            Host.settle();
            MegamanBleManager.getInstance().connectBulb(bulbs[i]);
            Host.settle();
            assertEquals(Device.STATE_CONNECTED, bulbs[i].getState());
        }
    }

    /** The view with the id (0: the cell itself) in the grid's cell that shows the text. */
    public static View cell(View grid, String text, int id) {
        for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++) {
            View child = ((ViewGroup) grid).getChildAt(i);
            if (Host.find(child, TextView.class, text) != null) {
                return id == 0 ? child : child.findViewById(id);
            }
        }
        throw new AssertionError("no cell shows " + text);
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

    /** Makes a group or a scene of these lamps with the "+" of the home screen's tab, then is back home. */
    public static void addFromTab(ActivityController<MainActivity> home, int tab, Device... bulbs) {
        home.get().findViewById(tab).performClick();
        home.get().findViewById(R.id.add_bulb_btn).performClick();
        choose(Host.next(SelectBulbsActivity.class).get(), bulbs);
        Host.back(home);
    }
}
