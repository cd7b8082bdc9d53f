/*
 * Checks scenes of gen-1 lamps through the GenOneLamps helper: making one from the home tab,
 * setting and saving each lamp's state, applying it, renaming it, deleting it, and the scene
 * screen's per-lamp menu. The cell helper picks a grid child by position, so each test relies on
 * the grids being laid out in the order their entries were stored. The checks read
 * SceneSettingInfo rows to confirm that saved states and deletions reached the database.
 */
package teldato.hk.ingenium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldato.hk.ingenium.Host.answer;
import static teldato.hk.ingenium.Host.back;
import static teldato.hk.ingenium.Host.menu;
import static teldato.hk.ingenium.Host.next;
import static teldato.hk.ingenium.Host.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import hk.teldato.ble.Gen1Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.model.MegamanBleManager;

/** Scenes of gen-1 lamps, from the scenes tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Gen1SceneTest {

    /**
     * Returns the grid's child at the given position, or null if that child is not laid out.
     */
    private static View cell(android.app.Activity screen, int grid, int place) {
        return ((GridView) screen.findViewById(grid)).getChildAt(place);
    }

    @Test
    public void aSceneOfGen1LampsIsMadeSavedAppliedRenamedAndDeleted() throws Exception {
        GenOneLamps f = new GenOneLamps(2);
        // Creates a scene holding both lamps from the scenes tab, giving one setting row per lamp.
        GenOneLamps.addFromTab(f.home, R.id.tab_scenes, f.bulbs[0], f.bulbs[1]);
        Scene scene = Scene.getAll().get(0);
        assertEquals(2, SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId()).size());

        View sceneView = cell(f.home.get(), R.id.fragment_all_scene_gridview, 0).findViewById(R.id.scene_view);
        tap(sceneView, 2);
        SceneDetailActivity detail = next(SceneDetailActivity.class).get();
        View lamp0 = cell(detail, R.id.group_setting_gridview, 0);
        // On the scene screen, a single tap switches lamp 0 on. Its bar then sets level 30.
        tap(lamp0.findViewById(R.id.group_setting_bulb_view), 1);
        ((SeekBar) lamp0.findViewById(R.id.group_setting_bulb_seek_bar)).setProgress(30);
        Gen1Lamp.settle();
        assertTrue(f.lamps[0].on);
        assertEquals(30, f.lamps[0].level);
        // Saving stores each lamp's current state and closes the screen.
        detail.findViewById(R.id.save_btn).performClick();
        assertTrue(detail.isFinishing());
        List<SceneSettingInfo> stored = SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId());
        assertEquals(1, stored.get(0).getPowState());
        // A bar value of 30 is stored as brightness 0.3. Lamp 1 was not touched, so it is stored
        // as off, state 0.
        assertEquals(0.3f, stored.get(0).getBrightness(), 0.001f);
        assertEquals(0, stored.get(1).getPowState());

        // Putting both lamps in the opposite of the saved state makes applying the scene
        // observable.
        MegamanBleManager.getInstance().turnOffBulb(f.bulbs[0]);
        MegamanBleManager.getInstance().turnOnBulb(f.bulbs[1]);
        Gen1Lamp.settle();
        // A single tap on the scene applies it: lamp 0 goes back on at 30, and lamp 1 goes off.
        tap(sceneView, 1);
        assertTrue(f.lamps[0].on);
        assertEquals(30, f.lamps[0].level);
        assertFalse(f.lamps[1].on);

        // A tap count of 2 opens the scene screen again, this time to rename the scene.
        tap(sceneView, 2);
        detail = next(SceneDetailActivity.class).get();
        detail.findViewById(R.id.group_setting_edit_text).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Evening");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Evening", Scene.getScene(scene.getSceneId()).getName());
        assertEquals("Evening", ((TextView) detail.findViewById(R.id.group_setting_edit_text)).getText().toString());

        // Deleting the scene from the home grid also removes its setting rows.
        back(f.home);
        menu(f.home.get(), sceneView, R.id.menu_group_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Scene.getAll().isEmpty());
        assertTrue(SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId()).isEmpty());
        assertEquals(0, ((GridView) f.home.get().findViewById(R.id.fragment_all_scene_gridview)).getAdapter().getCount());
    }

    @Test
    public void theSceneScreensMenuEntersAndRemovesTheScenesLamps() throws Exception {
        GenOneLamps f = new GenOneLamps(2);
        Scene scene = Scene.createNewScene();
        SceneSettingInfo.saveSceneSettingInfo(scene.getSceneId(), f.bulbs[0]);
        SceneSettingInfo.saveSceneSettingInfo(scene.getSceneId(), f.bulbs[1]);
        f.home.get().startActivity(new Intent(f.app, SceneDetailActivity.class).putExtra("sceneId", scene.getSceneId()));
        SceneDetailActivity detail = next(SceneDetailActivity.class).get();

        // The enter entry on cell 1 starts the control screen for bulb 1, passed as the bulbId
        // extra.
        menu(detail, cell(detail, R.id.group_setting_gridview, 1).findViewById(R.id.group_setting_bulb_view), R.id.menu_group_setting_enter);
        Intent enter = shadowOf(f.app).getNextStartedActivity();
        assertEquals(DetailControlActivity.class.getName(), enter.getComponent().getClassName());
        assertEquals(f.bulbs[1].bulbId, enter.getIntExtra("bulbId", -1));

        // The delete entry on cell 0 takes effect with no confirmation dialog. It removes bulb 0's
        // row, and the grid shrinks to one cell.
        menu(detail, cell(detail, R.id.group_setting_gridview, 0).findViewById(R.id.group_setting_bulb_view), R.id.menu_group_setting_delete);
        List<SceneSettingInfo> left = SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId());
        assertEquals(1, left.size());
        assertEquals(f.bulbs[1], left.get(0).getBulb());
        assertEquals(1, ((GridView) detail.findViewById(R.id.group_setting_gridview)).getAdapter().getCount());
    }
}
