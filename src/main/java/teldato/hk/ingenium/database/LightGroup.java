/*
 * Link rows join a Device to a Group, each with a groupIndex slot, and cascade deletes on both
 * references remove a link when either side goes. Queries turn a light id or a group gId into row
 * ids through Device.getBulb and Group.getGroup before filtering. The list helpers walk a group's
 * links in ascending groupIndex order and collect each device once, filtered by type or generation
 * when asked. That order makes the lowest-index member the one Group reads as its representative.
 * saveLightGroup and removeLightGroup keep a device/group pair to one link through this path.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Table(name = "LightGroup")
public class LightGroup extends Model {

    public static final int GROUP_INDEX_FOR_GEN_ONE = -1;

    /**
     * Besides the existing note, it is looked up together with a device
     * (getGroupFromLightAndIndex, getSortedGroupListFromLight), so it names a slot among that
     * device's links.
     */
    @Column(name = "groupIndex")
    int groupIndex;//the index in the group

    @Column(name = "device", onDelete = Column.ForeignKeyAction.CASCADE)
    Device device;

    @Column(name = "userGroup", onDelete = Column.ForeignKeyAction.CASCADE)
    Group group;

    public LightGroup() {
    }

    /**
     * The group reference is null when groupId matches no Group.
     */
    public LightGroup(int lightId, int index, int groupId) {
        device = Device.getBulb(lightId);
        group = Group.getGroup(groupId);
        groupIndex = index;
    }

    public LightGroup(Device _device, Group _group, int index) {
        device = _device;
        group = _group;
        groupIndex = index;
    }

    /**
     * Matches on both the device row and the slot index; null when no link fills that slot.
     */
    public static LightGroup getGroupFromLightAndIndex(int lightId, int groupIndex) {
        return new Select().from(LightGroup.class).where("device = ?", Device.getBulb(lightId).getId()).where("groupIndex = ?", groupIndex).executeSingle();
    }

    public static List<LightGroup> getSortedGroupListFromLight(Device device) {
        return new Select().from(LightGroup.class).where("device = ?", device.getId()).orderBy("groupIndex asc").execute();
    }

    //get a list of light groups
    public static List<LightGroup> getLightGroupsInGroup(int groupId){
        // An unknown group id yields a new empty list rather than null, so callers can iterate
        // straight away.
        Group group = Group.getGroup(groupId);
        return group != null ? new Select().from(LightGroup.class).where("userGroup = ?", group.getId()).orderBy("groupIndex asc").execute() : new ArrayList<>();
    }

    //bulb list instead of light list
    public static List<Device> getBulbListInGroup(int groupId){
        // Devices are kept in first-seen groupIndex order, and contains drops a device linked more
        // than once.
        List<LightGroup> lightGroups = getLightGroupsInGroup(groupId);
        ArrayList<Device> bulbs = new ArrayList<>();

        for (LightGroup lightGroup: lightGroups)
        {
            Device bulb = lightGroup.device;
            if (!bulbs.contains(bulb))
            {
                bulbs.add(bulb);
            }
        }
        return bulbs;
    }

    public static List<Device> getBulbListInGroupForTypes(int groupId, Integer ...types){
        List<LightGroup> lightGroups = getLightGroupsInGroup(groupId);
        ArrayList<Device> bulbs = new ArrayList<>();
        // The varargs array is copied and wrapped; because the elements are Integer, contains
        // compares the boxed bulb type by value. Passing no types yields an empty list.
        List<Integer> typesArray = Arrays.asList(types.clone());

        for (LightGroup lightGroup: lightGroups)
        {
            Device bulb = lightGroup.device;
            if (typesArray.contains(bulb.getType()) && !bulbs.contains(bulb))
                bulbs.add(bulb);
        }
        return bulbs;
    }

    public static List<Device> getSpecificTypeBulbListInGroup(int groupId, int type){
        List<LightGroup> lightGroups = getLightGroupsInGroup(groupId);
        ArrayList<Device> bulbs = new ArrayList<>();

        for (LightGroup lightGroup: lightGroups) {
            Device bulb = lightGroup.device;
            if (bulb.getType() == type && !bulbs.contains(bulb))
                bulbs.add(bulb);
        }
        return bulbs;
    }

    /**
     * Each distinct type is added once, in the order it is first seen.
     */
    public static List<Integer> getBulbTypeListInGroup(int groupId){
        List<LightGroup> lightGroups = getLightGroupsInGroup(groupId);
        ArrayList<Integer> types = new ArrayList<>();

        for (LightGroup lightGroup: lightGroups){
            if (!types.contains(lightGroup.getDevice().getType()))
                types.add(lightGroup.getDevice().getType());
        }
        return types;
    }

    /**
     * Overload of getBulbListInGroup(int) that keeps only bulbs whose generation field equals gen.
     */
    public static List<Device> getBulbListInGroup(int groupId, int gen){
        List<LightGroup> lightGroups = getLightGroupsInGroup(groupId);
        ArrayList<Device> bulbs = new ArrayList<>();

        for (LightGroup lightGroup: lightGroups) {
            Device bulb = lightGroup.device;
            if (bulb.generation == gen && !bulbs.contains(bulb))
                bulbs.add(bulb);
        }
        return bulbs;
    }

    public static List<LightGroup> getAll() {
        return new Select().from(LightGroup.class).execute();
    }

    public static void deleteAll() {new Delete().from(LightGroup.class).execute();}

    /**
     * Null when the device and group are not linked.
     */
    public static LightGroup getLightGroup(Device device, Group group) {
        return new Select().from(LightGroup.class).where("device = ?", device.getId()).where("userGroup = ?", group.getId()).executeSingle();
    }

    public static LightGroup getLightGroup(int lightId, int groupId) {
        Group group = Group.getGroup(groupId);
        // An unknown group id gives null, as no link row can name it.
        return group != null ? new Select().from(LightGroup.class).where("device = ?", Device.getBulb(lightId).getId()).where("userGroup = ?", group.getId()).executeSingle() : null;
    }

    /**
     * Returns the app-level gId of the linked group, not its row id.
     */
    public int getGroupId() {
        return group.gId;
    }

    public void setGroupId(int groupId) {
        group = Group.getGroup(groupId);
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getBulbId() {
        return device.bulbId;
    }

    /**
     * Returns the device's mesh id, which differs from the bulbId that getBulbId returns.
     */
    public int getLightId() {
        return device.getMeshDeviceId();
    }

    public Device getDevice() {
        return device;
    }
    public void setLightId(int lightId) {
        device = Device.getBulb(lightId);
    }

    public static void deleteLightGroupInDevice(Device device) {new Delete().from(LightGroup.class).where("device = ?", device.getId()).execute();}

    /**
     * Updates the index of an existing link or creates one, then saves, so repeat calls for the
     * same pair leave a single row.
     */
    public static void saveLightGroup(Device device, Group group, int index) {
        LightGroup lightGroup = LightGroup.getLightGroup(device, group);
        if (lightGroup == null) lightGroup = new LightGroup(device, group, index);
        lightGroup.groupIndex = index;
        lightGroup.save();
    }

    /**
     * Does nothing when the pair has no link.
     */
    public static void removeLightGroup(Device device, Group group) {
        LightGroup lightGroup = LightGroup.getLightGroup(device, group);
        if (lightGroup != null) lightGroup.delete();
    }

    public static LightGroup getLightGroupWithIndex(int lightId, int index) {
        return new Select().from(LightGroup.class).where("device = ?", Device.getBulb(lightId).getId()).and("groupIndex = ?", index).executeSingle();
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Group getGroup() {
        return group;
    }
}
