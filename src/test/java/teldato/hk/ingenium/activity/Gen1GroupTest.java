/*
 * Checks groups of gen-1 lamps through the GenOneLamps helper. The helper holds the home activity,
 * stored bulb records in bulbs and matching Gen1Lamp objects in lamps, whose on and level fields
 * show what each lamp received. The Host helpers drive taps, menus, dialogs and navigation, and
 * Gen1Lamp.settle lets the sent commands reach the lamps before the checks. The database is read
 * through Group and LightGroup to confirm that each screen action was stored.
 */
package teldato.hk.ingenium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldato.hk.ingenium.GenOneLamps.choose;
import static teldato.hk.ingenium.Host.answer;
import static teldato.hk.ingenium.Host.back;
import static teldato.hk.ingenium.Host.menu;
import static teldato.hk.ingenium.Host.next;
import static teldato.hk.ingenium.Host.tap;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import hk.teldato.ble.Gen1Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;

/** Groups of gen-1 lamps, from the groups tab of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Gen1GroupTest {

    @Test
    public void aGroupOfGen1LampsIsMadeSwitchedDimmedChangedRenamedAndDeleted() throws Exception {
        // Three lamps, with the third kept out of the group so it can show that group commands
        // reach members only.
        GenOneLamps f = new GenOneLamps(3);
        MainActivity home = f.home.get();
        // Creates a group holding bulbs 0 and 1 from the groups tab.
        GenOneLamps.addFromTab(f.home, R.id.tab_groups, f.bulbs[0], f.bulbs[1]);
        Group group = Group.getAll().get(0);
        assertEquals(Arrays.asList(f.bulbs[0], f.bulbs[1]), LightGroup.getBulbListInGroup(group.getgId()));

        // The new group's cell is child 0 of the group grid.
        View cell = ((GridView) home.findViewById(R.id.fragment_all_group_gridview)).getChildAt(0);
        View groupView = cell.findViewById(R.id.group_view);
        tap(groupView, 1);
        assertTrue(f.lamps[0].on && f.lamps[1].on && !f.lamps[2].on);
        ((SeekBar) cell.findViewById(R.id.group_seek_bar)).setProgress(40);
        Gen1Lamp.settle();
        assertEquals(40, f.lamps[0].level);
        assertEquals(40, f.lamps[1].level);
        tap(groupView, 1);
        assertFalse(f.lamps[0].on || f.lamps[1].on);

        // A tap count of 2 opens the group's detail screen instead of switching the group.
        tap(groupView, 2);
        ActivityController<GroupDetailActivity> detail = next(GroupDetailActivity.class);
        detail.get().findViewById(R.id.group_setting_add_btn).performClick();
        // Choosing bulbs 1 and 2 toggles each one: bulb 1 leaves and bulb 2 joins, so the members
        // go from {0, 1} to {0, 2}.
        choose(next(SelectBulbsActivity.class).get(), f.bulbs[1], f.bulbs[2]);
        assertEquals(Arrays.asList(f.bulbs[0], f.bulbs[2]), LightGroup.getBulbListInGroup(group.getgId()));
        GridView members = (GridView) back(detail).findViewById(R.id.group_setting_gridview);
        assertEquals(2, members.getAdapter().getCount());

        // Tapping the name field opens a dialog. The text typed into it becomes the group's new
        // name once confirmed.
        detail.get().findViewById(R.id.group_setting_edit_text).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Desk");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Desk", Group.getGroup(group.getgId()).getName());
        assertEquals("Desk", ((TextView) detail.get().findViewById(R.id.group_setting_edit_text)).getText().toString());

        // Back on the home screen, the group is deleted through its cell's menu and the
        // confirmation.
        back(f.home);
        menu(home, groupView, R.id.menu_group_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Group.getAll().isEmpty());
        assertEquals(0, ((GridView) home.findViewById(R.id.fragment_all_group_gridview)).getAdapter().getCount());
    }

    @Test
    public void theGroupScreenHandlesEachBroadcastOnceAfterComingBack() throws Exception {
        GenOneLamps f = new GenOneLamps(1);
        Group group = Group.createNewGroup();
        LightGroup.saveLightGroup(f.bulbs[0], group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);
        Intent intent = new Intent(f.app, GroupDetailActivity.class).putExtra("groupId", group.getgId());
        f.home.get().startActivity(intent);
        ActivityController<GroupDetailActivity> detail = next(GroupDetailActivity.class);
        // Back is called twice on the same detail controller. The count of one toast below shows
        // the screen handled the broadcast once.
        back(detail);
        back(detail);
        // Reset so that only toasts from this broadcast are counted.
        ShadowToast.reset();
        LocalBroadcastManager.getInstance(f.app).sendBroadcast(new Intent("groupUpdated").putExtra("result", true).putExtra("message", "updated"));
        Gen1Lamp.settle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aGen1LampRemovedOnTheGroupScreenLeavesItsListAndAGroupSaveOnItsOwnScreenEnds() throws Exception {
        GenOneLamps f = new GenOneLamps(2);
        Group group = Group.createNewGroup();
        // An empty second group, so the select screen has another group to add the bulb to.
        Group other = Group.createNewGroup();
        LightGroup.saveLightGroup(f.bulbs[0], group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);
        LightGroup.saveLightGroup(f.bulbs[1], group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);
        f.home.get().startActivity(new Intent(f.app, GroupDetailActivity.class).putExtra("groupId", group.getgId()));
        GroupDetailActivity detail = next(GroupDetailActivity.class).get();
        GridView members = (GridView) detail.findViewById(R.id.group_setting_gridview);
        // Removing the first member through its menu, then confirming, leaves one lamp in the
        // group's list.
        menu(detail, members.getChildAt(0).findViewById(R.id.group_setting_bulb_view), R.id.menu_group_setting_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, members.getAdapter().getCount());

        f.home.get().startActivity(new Intent(f.app, SelectGroupsActivity.class).putExtra("bulbId", f.bulbs[1].bulbId));
        SelectGroupsActivity select = next(SelectGroupsActivity.class).get();
        GridView groups = (GridView) select.findViewById(R.id.set_group_gridview);
        // Child 1 of the grid is the second group. Clicking it adds that group to bulb 1's
        // selection.
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        select.findViewById(R.id.set_group_save_btn).performClick();
        // The save completes only after settling, and then the screen finishes. The bulb ends up
        // in both groups, in the order they were created.
        Gen1Lamp.settle();
        assertTrue(select.isFinishing());
        assertEquals(Arrays.asList(group, other), f.bulbs[1].getGroups());
    }
}
