package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static teldato.hk.ingenium.GenOneLamps.cell;
import static teldato.hk.ingenium.Host.settle;
import static teldato.hk.ingenium.Host.tap;

import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.PowerModelApi;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.activity.SceneDetailActivity;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;

/** A scene of mesh and gen-1 lamps from the scenes tab (renaming and deleting are Gen1SceneTest's, with no lamp traffic). */
@RunWith(RobolectricTestRunner.class)
public class MeshScenesTest {

    @Test
    public void aSceneIsMadeSavedFromTheLampsAndAppliedToEveryLamp() throws Exception {
        MeshHome f = new MeshHome(1, MeshLamp.Type.STDW, MeshLamp.Type.RGBW);
        MainActivity home = f.home.get();
        GenOneLamps.addFromTab(f.home, R.id.tab_scenes, f.bulb(0), f.bulb(1), f.gen1.bulbs[0]);
        Scene scene = Scene.getAll().get(0);
        assertEquals(3, SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId()).size());

        View sceneView = ((GridView) home.findViewById(R.id.fragment_all_scene_gridview)).getChildAt(0).findViewById(R.id.scene_view);
        tap(sceneView, 2);
        SceneDetailActivity detail = Host.next(SceneDetailActivity.class).get();
        View lamp0 = cell(detail.findViewById(R.id.group_setting_gridview), f.bulb(0).getName(), 0);
        tap(lamp0.findViewById(R.id.group_setting_bulb_view), 1);
        // a moment later: MegamanBleManager drops a brightness sent within 200 ms of the last one
        Thread.sleep(250);
        ((SeekBar) lamp0.findViewById(R.id.group_setting_bulb_seek_bar)).setProgress(30);
        settle();
        assertEquals(PowerModelApi.PowerState.ON, f.lamps[0].power);
        assertEquals(77, f.lamps[0].level);
        detail.findViewById(R.id.save_btn).performClick();
        assertTrue(detail.isFinishing());
        List<SceneSettingInfo> stored = SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId());
        for (SceneSettingInfo setting : stored) {
            boolean lampOn = setting.getBulb().equals(f.bulb(0));
            assertEquals(lampOn ? 1 : 0, setting.getPowState());
            if (lampOn) {
                assertEquals(0.3f, setting.getBrightness(), 0.001f);
            }
        }

        MegamanBleManager.getInstance().turnOffBulb(f.bulb(0));
        MegamanBleManager.getInstance().turnOnBulb(f.bulb(1));
        MegamanBleManager.getInstance().turnOnBulb(f.gen1.bulbs[0]);
        settle();
        tap(sceneView, 1);
        assertEquals(PowerModelApi.PowerState.ON, f.lamps[0].power);
        assertEquals(77, f.lamps[0].level);
        assertEquals(PowerModelApi.PowerState.OFF, f.lamps[1].power);
        assertFalse(f.gen1.lamps[0].on);
    }
}
