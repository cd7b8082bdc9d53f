/*
 * Checks the rules the group jobs rest on. A mesh lamp's four group slots, read with assertSlots,
 * are filled as requests are handled in turn, and each group goes to the first free slot or to the
 * slot already holding it. A lamp with every slot taken refuses further groups.
 * ServiceManager.groupAddress gives every group and type pair its own address below
 * ControllerSettings.DEFAULT_GROUP_ID.
 */
package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teldato.hk.ingenium.MeshHome.assertSlots;
import static teldato.hk.ingenium.Host.settle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calterex.mesh.MeshLamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;

/** The group slot and group address rules the group jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeshGroupRulesTest {

    @Test
    public void requestsGoOneAtATimeToTheFirstFreeSlotOrTheOneHoldingTheGroupAndAFullLampRefuses() throws Exception {
        MeshHome f = new MeshHome(0, MeshLamp.Type.DTW);
        final List<Boolean> results = new ArrayList<>();
        // Records the "result" extra of each "groupUpdated" broadcast, in order.
        LocalBroadcastManager.getInstance(f.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter("groupUpdated"));
        Device bulb = f.bulb(0);
        Group[] g = new Group[6];
        int[] a = new int[6];
        for (int i = 0; i < g.length; i++) {
            g[i] = Group.createNewGroup();
            a[i] = ServiceManager.groupAddress(g[i], bulb.getType());
        }
        MegamanBleManager manager = MegamanBleManager.getInstance();
        // Both adds are queued before settling, and they must land in order in the first two
        // slots.
        manager.addBulbToGroup(bulb, g[0]);
        manager.addBulbToGroup(bulb, g[1]);
        settle();
        assertSlots(f.lamps[0], a[0], a[1], 0, 0);
        manager.removeBulbFromGroup(bulb, g[0]);
        // g[2] takes the slot freed by removing g[0], the first free one, rather than the third
        // slot.
        manager.addBulbToGroup(bulb, g[2]);
        settle();
        assertSlots(f.lamps[0], a[2], a[1], 0, 0);
        // deleted from the groups tab: its slot is free again
        Group.deleteGroup(g[1].getgId());
        for (int i = 3; i < 6; i++) {
            manager.addBulbToGroup(bulb, g[i]);
        }
        // All four slots are held by now, so this add must be refused.
        manager.addBulbToGroup(bulb, g[0]);
        settle();
        assertSlots(f.lamps[0], a[2], a[3], a[4], a[5]);
        // There are eight results for the eight manager calls, and only the last, the refused
        // g[0], is false.
        assertEquals(Arrays.asList(true, true, true, true, true, true, true, false), results);
        assertEquals(Arrays.asList(g[2], g[3], g[4], g[5]), bulb.getGroups());
    }

    @Test
    public void eachTypeInEachGroupHasAnAddressOfItsOwnBelowTheLampsIds() {
        Set<Integer> addresses = new HashSet<>();
        Group group = new Group();
        // 511 ids times the eight types listed gives 4088 addresses. Each must be new to the set
        // and lie strictly between 0 and DEFAULT_GROUP_ID.
        for (int id = 1; id <= 511; id++) {
            group.setgId(id);
            for (int type : new int[] {1, 2, 3, 4, 5, 6, 7, 11}) {
                int address = ServiceManager.groupAddress(group, type);
                assertTrue(addresses.add(address));
                assertTrue(address > 0 && address < ControllerSettings.DEFAULT_GROUP_ID);
            }
        }
    }
}
