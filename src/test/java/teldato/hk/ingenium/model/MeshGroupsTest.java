/*
 * Drives groups end to end through the home screen, the group screen and a lamp's screen, using
 * simulated mesh lamps and, in the tests that use f.gen1, a gen-1 lamp. Host helpers tap views,
 * pick up the next started screen and settle pending work. assertSlots reads the group addresses a
 * simulated lamp holds, and the lamps' power, level and colour fields show what each group control
 * sent.
 */
package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static teldato.hk.ingenium.MeshHome.assertSlots;
import static teldato.hk.ingenium.GenOneLamps.cell;
import static teldato.hk.ingenium.Host.settle;
import static teldato.hk.ingenium.Host.answer;
import static teldato.hk.ingenium.Host.back;
import static teldato.hk.ingenium.Host.menu;
import static teldato.hk.ingenium.Host.tap;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.PowerModelApi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.GroupDetailActivity;
import teldato.hk.ingenium.activity.SelectBulbsActivity;
import teldato.hk.ingenium.activity.SelectGroupsActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;

/** Groups of mesh and gen-1 lamps from the groups tab, the group screen and a lamp's screen. */
@RunWith(RobolectricTestRunner.class)
public class MeshGroupsTest {

    /** Makes a group of these lamps with the "+" of the groups tab; returns its screen. */
    static ActivityController<GroupDetailActivity> newGroup(MeshHome f, Device... bulbs) {
        // The group is created with the "+" of the groups tab.
        GenOneLamps.addFromTab(f.home, R.id.tab_groups, bulbs);
        // The last index of Group.getAll() picks the new group's cell, which relies on the grid
        // showing groups in that order. Two taps on the cell open its screen, which is returned.
        tap(groupView(f, Group.getAll().size() - 1), 2);
        return Host.next(GroupDetailActivity.class);
    }

    static View groupView(MeshHome f, int place) {
        // getChildAt counts the grid's current child views, so place is a position among the cells
        // laid out.
        return ((android.widget.GridView) f.home.get().findViewById(R.id.fragment_all_group_gridview)).getChildAt(place).findViewById(R.id.group_view);
    }

    @Test
    public void groupsAreMadeChangedOnTheGroupScreenAndTickedOnALampsScreen() throws Exception {
        MeshHome f = new MeshHome(1, MeshLamp.Type.STDW, MeshLamp.Type.RGBW);
        ActivityController<GroupDetailActivity> detail = newGroup(f, f.bulb(0), f.bulb(1), f.gen1.bulbs[0]);
        Group group = Group.getAll().get(0);
        assertEquals(3, LightGroup.getBulbListInGroup(group.getgId()).size());
        // Each mesh lamp's first slot holds the group address for the type number given here, and
        // its other three slots stay empty.
        assertSlots(f.lamps[0], ServiceManager.groupAddress(group, 1), 0, 0, 0);
        assertSlots(f.lamps[1], ServiceManager.groupAddress(group, 4), 0, 0, 0);

        detail.get().findViewById(R.id.group_setting_add_btn).performClick();
        // Choosing a lamp that is already a member on the select screen takes it out of the group,
        // which clears its slot.
        GenOneLamps.choose(Host.next(SelectBulbsActivity.class).get(), f.bulb(1));
        assertSlots(f.lamps[1], 0, 0, 0, 0);
        back(detail);
        // Deletes the first mesh lamp from the long-press menu of its cell. The confirmation
        // dialog must be answered before the removal runs.
        menu(detail.get(), cell(detail.get().findViewById(R.id.group_setting_gridview), f.bulb(0).getName(), R.id.group_setting_bulb_view),
                R.id.menu_group_setting_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertSlots(f.lamps[0], 0, 0, 0, 0);
        assertEquals(Arrays.asList(f.gen1.bulbs[0]), LightGroup.getBulbListInGroup(group.getgId()));
        // Only the gen-1 lamp remains, both in the stored links and in the screen's grid.
        assertEquals(1, ((android.widget.GridView) detail.get().findViewById(R.id.group_setting_gridview)).getAdapter().getCount());
        // With its last standard lamp gone, the group's Standard tab (shown until the screen resumes) opens.
        menu(detail.get(), cell(detail.get().findViewById(R.id.group_setting_gridview), f.gen1.bulbs[0].getName(), R.id.group_setting_bulb_view),
                R.id.menu_group_setting_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        settle();
        detail.get().findViewById(R.id.group_setting_standard_btn).performClick();
        settle();
        assertEquals(View.GONE, detail.get().findViewById(R.id.set_dimming_curve_btn).getVisibility());

        // A second group gives the lamp's group picker two groups to choose.
        Group second = Group.createNewGroup();
        detail.get().onBackPressed();
        f.home.get().findViewById(R.id.tab_all_lamps).performClick();
        settle();
        tap(f.homeCell(1, R.id.bulb_view_new), 2);
        Host.next(DetailControlActivity.class).get().findViewById(R.id.set_group_btn).performClick();
        SelectGroupsActivity select = Host.next(SelectGroupsActivity.class).get();
        // Both groups are ticked. After saving, the screen finishes and the lamp's slots hold the
        // groups in the order they were picked.
        MeshHome.pick(select.findViewById(R.id.set_group_gridview), group.getName());
        MeshHome.pick(select.findViewById(R.id.set_group_gridview), second.getName());
        select.findViewById(R.id.set_group_save_btn).performClick();
        settle();
        assertTrue(select.isFinishing());
        assertSlots(f.lamps[1], ServiceManager.groupAddress(group, 4), ServiceManager.groupAddress(second, 4), 0, 0);
        assertEquals(Arrays.asList(group, second), f.bulb(1).getGroups());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachTypeTabOfTheGroupScreenControlsOnlyItsLampsAndTheGroupsTabTheWholeGroup() throws Exception {
        MeshHome f = new MeshHome(1, MeshLamp.Type.STDW, MeshLamp.Type.DTW, MeshLamp.Type.CCT, MeshLamp.Type.RGBW, MeshLamp.Type.DIMMER);
        GroupDetailActivity detail = newGroup(f, f.bulb(0), f.bulb(1), f.bulb(2), f.bulb(3), f.bulb(4), f.gen1.bulbs[0]).get();
        int[] tabs = {R.id.group_setting_standard_btn, R.id.group_setting_dtw_btn, R.id.group_setting_tunable_btn,
                R.id.group_setting_rgbw_btn, R.id.group_setting_dimming_btn};
        // Tab i turns on its own lamp type. After it, lamps 0 to i are on and the rest are still
        // off, so each tab reaches only its own lamps.
        for (int i = 0; i < tabs.length; i++) {
            detail.findViewById(tabs[i]).performClick();
            settle();
            // The RGBW tab, at index 3, uses its own colour toggle in place of the common toggle.
            detail.findViewById(i == 3 ? R.id.group_rgb_toggle_btn : R.id.group_toggle_btn).performClick();
            settle();
            for (int j = 0; j < tabs.length; j++) {
                assertEquals(f.lamps[j].type.shortName, j <= i ? PowerModelApi.PowerState.ON : PowerModelApi.PowerState.OFF, f.lamps[j].power);
            }
            if (i == 0) {
                assertTrue(f.gen1.lamps[0].on);
                // 40% is sent as 102 to the mesh lamp (40 × 255 / 100) and as 40 to the gen-1
                // lamp, while the DTW lamp's level stays 0.
                Host.slide((SeekBar) detail.findViewById(R.id.group_setting_dimming_brightness_seek_bar), 40);
                assertEquals(102, f.lamps[0].level);
                assertEquals(40, f.gen1.lamps[0].level);
                assertEquals(0, f.lamps[1].level);
                menu(detail, detail.findViewById(R.id.set_dimming_curve_btn), R.id.menu_dimming_curve_2);
                // The curve chosen from the menu must be stored on the group's lamps of types 1
                // and 7.
                assertEquals(Device.DimmingCurve.DIMMING_CURVE_2, LightGroup.getBulbListInGroupForTypes(Group.getAll().get(0).getgId(), 1, 7).get(0).dimmingCurve);
            } else if (i == 1) {
                assertEquals(View.GONE, detail.findViewById(R.id.set_dimming_curve_btn).getVisibility());
            } else if (i == 3) {
                detail.findViewById(R.id.group_rw_toggle_btn).performClick();
                settle();
                // Touching the colour circle at (0.9, 0.5) gives a strong red on the RGBW lamp.
                // Toggling the white channel again sets red, green and blue to a sum of 3 × 255.
                Host.touch(detail.findViewById(R.id.color_circle), 0.9f, 0.5f);
                assertTrue(f.lamps[3].red > 200 && f.lamps[3].green < 60 && f.lamps[3].blue < 60);
                detail.findViewById(R.id.group_rw_toggle_btn).performClick();
                settle();
                assertEquals(255 * 3, f.lamps[3].red + f.lamps[3].green + f.lamps[3].blue);
            }
        }

        detail.onBackPressed();
        back(f.home);
        // A single tap on the group's home cell switches the whole group off, gen-1 lamp included.
        // The second tap below turns it back on.
        tap(groupView(f, 0), 1);
        for (MeshLamp lamp : f.lamps) {
            assertEquals(PowerModelApi.PowerState.OFF, lamp.power);
        }
        assertFalse(f.gen1.lamps[0].on);
        tap(groupView(f, 0), 1);
        // The cell's seek bar at 80% gives 204 (80 × 255 / 100) on every mesh lamp and about 80 on
        // the gen-1 lamp.
        Host.slide((SeekBar) ((View) groupView(f, 0).getParent()).findViewById(R.id.group_seek_bar), 80);
        for (MeshLamp lamp : f.lamps) {
            assertEquals(PowerModelApi.PowerState.ON, lamp.power);
            assertEquals(204, lamp.level);
        }
        assertEquals(80, f.gen1.lamps[0].level, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTypeTabDimsAndColoursItsLampsWhileTheGroupsFirstLampIsOff() throws Exception {
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW, MeshLamp.Type.DTW, MeshLamp.Type.RGBW);
        GroupDetailActivity detail = newGroup(f, f.bulb(0), f.bulb(1), f.bulb(2)).get();
        detail.findViewById(R.id.group_setting_dtw_btn).performClick();
        settle();
        detail.findViewById(R.id.group_toggle_btn).performClick();
        settle();
        Host.slide((SeekBar) detail.findViewById(R.id.group_setting_dimming_brightness_seek_bar), 40);
        // 70% on the 0 to 255 scale is 178.5, which the lamp receives as 179.
        Host.slide((SeekBar) detail.findViewById(R.id.group_setting_dimming_brightness_seek_bar), 70);
        assertEquals(179, f.lamps[1].level); // the release sends 70%: the move to it came too soon after 40%
        detail.findViewById(R.id.group_setting_rgbw_btn).performClick();
        settle();
        // The colour and white toggles are clicked without settling between them.
        detail.findViewById(R.id.group_rgb_toggle_btn).performClick();
        detail.findViewById(R.id.group_rw_toggle_btn).performClick();
        settle();
        Host.touch(detail.findViewById(R.id.color_circle), 0.9f, 0.5f);
        assertTrue(f.lamps[2].red > 200 && f.lamps[2].green < 60);
        // The group's first lamp, the standard one, was never turned on, yet dimming and colour
        // still reached the other types' lamps.
        assertEquals(PowerModelApi.PowerState.OFF, f.lamps[0].power);
    }
}
