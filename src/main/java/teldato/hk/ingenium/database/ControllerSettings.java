/*
 * ActiveAndroid table that links each control position of a device to a group id, with static
 * queries over it. Each row is (deviceId, position, controllingGroupId), and
 * getOtherControllerSettingGroupIds treats DEFAULT_GROUP_ID as meaning no group. The list queries
 * copy their results into new ArrayLists.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "ControllerSettings")
public class ControllerSettings extends Model {

    /**
     * 0x8000 - 0x0001 gives 0x7FFF, that is 32767.
     */
    public static final long DEFAULT_GROUP_ID = 0x00008000 - 0x00000001;

    /**
     * Stored as a long, while the query methods take an int deviceId and bind it into the SQL
     * comparison.
     */
    @Column(name = "deviceId")
    public long deviceId;

    @Column(name = "position")
    public int position;

    @Column(name = "controllingGroupId")
    public long controllingGroupId;


    public ControllerSettings() {
        super();
    }

    public ControllerSettings(long deviceId, int position, long controllingGroupId) {
        super();
        this.deviceId = deviceId;
        this.position = position;
        this.controllingGroupId = controllingGroupId;
    }

    /**
     * returns all controller setting items.
     */
    public static List<ControllerSettings> getAll() {
        return new Select().
                from(ControllerSettings.class).
                execute();
    }

    /**
     * delete the ControllerSettings table
     */
    public static void deleteAll() {
        new Delete().
                from(ControllerSettings.class).
                execute();
    }


    /**
     * get ControllerSettings items using deviceId
     */
    public static ArrayList<ControllerSettings> getControllerSettingByDeviceId(int deviceId) {
        // Sorted by position in ascending order; an empty list is returned when the device has no
        // rows.
        List<ControllerSettings> controllerSettings =new Select().
                from(ControllerSettings.class).
                where("deviceId = ?", deviceId).
                orderBy("position").
                execute();
        return new ArrayList<ControllerSettings>(controllerSettings);
    }

    /**
     * Every row of the device except the one at the given position, in no stated order.
     */
    public static ArrayList<ControllerSettings> getOtherControllerSettingByDeviceIdAndPosition(int deviceId, int position) {
        List<ControllerSettings> controllerSettingses =new Select().
                from(ControllerSettings.class).
                where("deviceId = ?", deviceId).
                and("position != ?", position).
                execute();
        return new ArrayList<ControllerSettings>(controllerSettingses);
    }

    /**
     * Like getOtherControllerSettingByDeviceIdAndPosition, but also drops rows still set to
     * DEFAULT_GROUP_ID and keeps only the group ids, cast from long to int. If two positions
     * control the same group, the id appears twice.
     */
    public static ArrayList<Integer> getOtherControllerSettingGroupIds(int deviceId, int position) {
        ArrayList<Integer> result = new ArrayList<>();
        List<ControllerSettings> controllerSettingses =new Select().
                from(ControllerSettings.class).
                where("deviceId = ?", deviceId).
                and("position != ?", position).
                and("controllingGroupId != ?", DEFAULT_GROUP_ID).
                execute();
        for (ControllerSettings one: controllerSettingses) {
            result.add(new Integer((int)one.controllingGroupId));
        }
        return result;
    }

    /**
     * get controllerSetting using deviceId and position
     *
     * @param deviceId ID of device that has the controller setting
     * @param position position of the controller setting
     * @return the controller setting item wanted
     */
    public static ControllerSettings getControllerSettingByDeviceIdAndPosition(int deviceId, int position) {
        // executeSingle returns null when no row matches.
        return new Select().
                from(ControllerSettings.class).
                where("deviceId = ?", deviceId).
                and("position = ?", position).
                executeSingle();
    }

    public static ArrayList<ControllerSettings> getGroupControllers(int groupId) {
        List<ControllerSettings> controllerSettingses =new Select().
                from(ControllerSettings.class).
                where("controllingGroupId = ?", groupId).
                execute();
        return new ArrayList<ControllerSettings>(controllerSettingses);
    }

    /**
     * Covers rows of every device, including those set to DEFAULT_GROUP_ID unless groupId is that
     * value.
     */
    public static ArrayList<ControllerSettings> getNotGroupControllers(int groupId) {
        List<ControllerSettings> controllerSettingses =new Select().
                from(ControllerSettings.class).
                where("controllingGroupId != ?", groupId).
                execute();
        return new ArrayList<ControllerSettings>(controllerSettingses);
    }

    /**
     * True if at least one position of the device controls the group.
     */
    public static boolean isControllingGroup(int deviceId, int groupId) {
        List<ControllerSettings> controllerSettingses =new Select().
                from(ControllerSettings.class).
                where("deviceId = ?", deviceId).
                and("controllingGroupId = ?", groupId).
                execute();
        return controllerSettingses.size() > 0;
    }
}
