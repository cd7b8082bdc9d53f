/*
 * Starts the app the way the launcher does, through Host.launch, and checks the home screen and
 * every activity reachable from it. It covers the first-run tutorial, the four tabs and their
 * titles, the receiver cleanup when the lamp fragment goes, the setup tab, each activity opened
 * with the extras its callers pass, and the test screen's colour wheel. Fragment switches post to
 * the main looper, so it is idled after each tab click and each activity build.
 */
package teldato.hk.ingenium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.Scene;

/** The app as the launcher starts it: the Application, then MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunShowsTheTutorialOnceAndATapClosesIt() throws Exception {
        Host.launch();
        Intent tutorial = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The first launch starts TutorialActivity with tutoType 5; the default 0 would fail the
        // check if the extra were missing.
        assertEquals(5, tutorial.getIntExtra("tutoType", 0));

        // Builds the tutorial from the same intent MainActivity sent, so it reads the same extra.
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        screen.findViewById(R.id.tutorial_image).performClick();
        assertTrue(screen.isFinishing());

        // The second launch starts nothing, because the tutorial has already been seen.
        Host.launch();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachTabShowsItsScreenAndTitle() throws Exception {
        MainActivity home = Host.launch().get();
        // Parallel arrays: entry i is a tab, the view its screen shows and its title. A null title
        // means the title image is shown in place of the text.
        int[] tabs = {R.id.tab_groups, R.id.tab_scenes, R.id.tab_setup, R.id.tab_all_lamps};
        int[] screens = {R.id.fragment_all_group_gridview, R.id.fragment_all_scene_gridview, R.id.version_text, R.id.recycle_view};
        String[] titles = {app.getString(R.string.group_title), app.getString(R.string.scene_title), app.getString(R.string.setup_title), null};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(home.findViewById(screens[i]).isShown());
            assertEquals(titles[i] == null, home.findViewById(R.id.main_title_image).isShown());
            if (titles[i] != null) {
                assertEquals(titles[i], text(home, R.id.main_title_view));
            }
        }
    }

    @Test
    public void aClosedHomeScreenNoLongerListensForTheBridge() throws Exception {
        MainActivity home = Host.launch().get();
        // commitNow removes the lamp fragment at once. Its teardown is then checked in
        // LocalBroadcastManager's private action map, through reflection, for a receiver still
        // listening to connectingBridge.
        home.getSupportFragmentManager().beginTransaction().remove(home.getSupportFragmentManager().findFragmentByTag("all_lamp_fragment_tag")).commitNow();
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertFalse(((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(app))).containsKey("connectingBridge"));
    }

    @Test
    public void setupShowsVersionAndMasterOpensHelpAndResetsTutorials() throws Exception {
        MainActivity home = Host.launch().get();
        home.findViewById(R.id.tab_setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v2.0.17", text(home, R.id.version_text));
        assertEquals("Master Device", text(home, R.id.master_slave_text));
        assertFalse(home.findViewById(R.id.upgrade_block).isShown());

        shadowOf(app).clearNextStartedActivities();
        // Sets the wall clock 2 s ahead of elapsed realtime before the help click, which then
        // opens a browser view intent.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 2000);
        home.findViewById(R.id.setup_help).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Resetting tutorials empties tutorialPref, so the next visit to the all-lamps tab starts
        // the tutorial again.
        home.findViewById(R.id.setup_tutorial).performClick();
        assertTrue(app.getSharedPreferences("tutorialPref", 0).getAll().isEmpty());
        home.findViewById(R.id.tab_all_lamps).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TutorialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The same value serves as both the mesh id and the bulb id. The row is saved as a paired
     * generation-two device of the given type.
     */
    private static Device meshDevice(int meshId, int type) {
        Device.addBulb(meshId, meshId, "Lamp", 0x1FFFFFL);
        Device device = Device.getBulb(meshId);
        device.isPaired = true;
        device.setType(type);
        device.generation = Device.BULB_GENERATION_TWO;
        device.save();
        return device;
    }

    @Test
    public void everyScreenOpensWithTheExtrasItsCallersPass() throws Exception {
        Host.launch();
        // Builds the records the screens read: a paired gen-1 lamp with an address, a mesh lamp
        // and a controller, their timers and controller settings, firmware info, a group and a
        // scene.
        Device gen1 = Device.newLightBulb("Gen-1 lamp");
        gen1.address = "12:34:56:78:12:34";
        gen1.setIsPaired(true);
        gen1.save();
        Device mesh = meshDevice(0x8001, Device.BulbTypeRGBW);
        Device remote = meshDevice(0x8002, Device.BulbTypeController);
        gen1.initTimers();
        mesh.initTimers();
        remote.initControllerSettings();
        new FirmwareInfo(FirmwareInfo.TYPE_RGBW).save();
        Group group = Group.createNewGroup();
        Scene scene = Scene.createNewScene();

        // Each row gives an activity class, then pairs of extra key and value.
        Object[][] screens = {
            {ScanActivity.class}, {RenameActivity.class, "bulbIdList", new ArrayList<>(Arrays.asList(gen1.bulbId, mesh.bulbId))},
            {DetailControlActivity.class, "bulbId", gen1.bulbId}, {DetailControlActivity.class, "bulbId", mesh.bulbId},
            {DetailControlActivity.class, "bulbId", remote.bulbId},
            {SelectGroupsActivity.class, "bulbId", mesh.bulbId}, {SelectBulbsActivity.class, "fromGroup", true},
            {SelectBulbsActivity.class, "fromGroup", false, "sceneId", scene.getSceneId()},
            {GroupDetailActivity.class, "groupId", group.getgId()}, {SceneDetailActivity.class, "sceneId", scene.getSceneId()},
            {TimerActivity.class, "bulbId", mesh.bulbId}, {TimerDetailActivity.class, "bulbId", mesh.bulbId, "timerId", 0},
            {GenOneTimerActivity.class, "bulbId", gen1.bulbId}, {FirmwareUpgradeActivity.class, "bulbId", mesh.bulbId},
            {ChooseImageFileDialog.class}, {SelectControllerGroupActivity.class, "bulbId", remote.bulbId, "position", 1},
            {ExportActivity.class}, {SceneChooseActivity.class}, {TestActivity.class}, {CaptureActivityAnyOrientation.class},
        };
        for (Object[] screen : screens) {
            Intent intent = new Intent(app, (Class<?>) screen[0]);
            // Steps two at a time over the pairs. The value's class picks the putExtra overload,
            // and any value that is neither Integer nor Boolean must be an ArrayList<Integer>.
            for (int i = 1; i < screen.length; i += 2) {
                if (screen[i + 1] instanceof Integer) {
                    intent.putExtra((String) screen[i], (Integer) screen[i + 1]);
                } else if (screen[i + 1] instanceof Boolean) {
                    intent.putExtra((String) screen[i], (Boolean) screen[i + 1]);
                } else {
                    intent.putIntegerArrayListExtra((String) screen[i], (ArrayList<Integer>) screen[i + 1]);
                }
            }
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0], intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The class name in the message identifies which screen failed to show.
            assertTrue(screen[0].toString(), activity.getWindow().getDecorView().isShown());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void testScreenColourWheelReportsTheColourTouched() {
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("#000000", text(screen, R.id.color_text));
        // Touches at 90% of the width and half the height. The text changes from #000000 to a
        // colour with red above 200 and green and blue below 60.
        Host.touch(screen.findViewById(R.id.color_circle), 0.9f, 0.5f);
        int colour = Color.parseColor(text(screen, R.id.color_text));
        assertTrue(Color.red(colour) > 200 && Color.green(colour) < 60 && Color.blue(colour) < 60);
    }
}
