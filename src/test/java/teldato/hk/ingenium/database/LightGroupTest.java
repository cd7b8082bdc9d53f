/*
 * Checks that removing a lamp from a group it was never linked to leaves the group's links as they
 * are, and that removing a linked lamp then empties the group.
 */
package teldato.hk.ingenium.database;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightGroupTest {
    @Test
    public void removingALampFromAGroupItIsNotInLeavesTheLinksAsTheyAre() {
        Device inGroup = Device.newLightBulb("In");
        Device outside = Device.newLightBulb("Out");
        Group group = Group.createNewGroup();
        LightGroup.saveLightGroup(inGroup, group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);

        // The outside lamp has no link to this group, so this call must not drop the one link that
        // exists.
        LightGroup.removeLightGroup(outside, group);
        assertEquals(Arrays.asList(inGroup), LightGroup.getBulbListInGroup(group.getgId()));
        LightGroup.removeLightGroup(inGroup, group);
        assertEquals(0, LightGroup.getBulbListInGroup(group.getgId()).size());
    }
}
