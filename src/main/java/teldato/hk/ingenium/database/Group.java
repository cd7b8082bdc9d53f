/*
 * Persists a user-defined group of bulbs, keyed by an app-level group number gId that is separate
 * from the row id ActiveAndroid assigns. Membership lives in LightGroup link rows, so nearly every
 * method first loads the member Devices through LightGroup. Readers take the value of the first
 * member in groupIndex order as the group's value and fall back to a fixed default when none
 * match. Writers set the value on every matching member and save each bulb separately. For the
 * standard-white type, type-specific writers also update every generation-one member.
 */
package teldato.hk.ingenium.database;

import android.graphics.Color;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import teldato.hk.ingenium.model.DataManager;

import java.util.ArrayList;
import java.util.List;

@Table(name = "UserGroup")
public class Group extends Model {

    public static final int GROUP_INCREMENT = 0x80;
    public static final int GROUP_ADDR_BASE = 0x00;

    /**
     * Codes returned by connectStatus.
     */
    public static final int GROUP_CONNECT_STATE_DISCONNECT = 0;
    public static final int GROUP_CONNECT_STATE_CONNECTED = 1;
    public static final int GROUP_CONNECT_STATE_PARTLY_CONNECTED = 2;

    /**
     * Matches on gId, not on the row id; executeSingle gives null when no group has that number.
     */
    public static Group getGroup(int id) {
        return new Select().from(Group.class).where("gId = ?", id).executeSingle();
    }

    public static List<Group> getAll(){
        return new Select().from(Group.class).execute();
    }

    public static void deleteAll() {new Delete().from(Group.class).execute();}

    public static void deleteGroup(int id) {new Delete().from(Group.class).where("gId = ?", id).execute();}

    /**
     * The result follows the order of settings. A group id with no Group row is skipped, and two
     * settings naming the same group add it twice. The long controllingGroupId is narrowed to int
     * before the lookup.
     */
    public static List<Group> getGroupsFromController(List<ControllerSettings> settings) {
        List<Group> groups = new ArrayList<>();
        for (ControllerSettings setting: settings){
            Group group = Group.getGroup((int) setting.controllingGroupId);
            if (group != null) groups.add(group);
        }
        return groups;
    }

    /**
     * App-level group number used by every LightGroup query in this class. LightGroup rows instead
     * store this group's database row id.
     */
    @Column(name = "gId")
    int gId;

    @Column(name = "name")
    String name;

    /**
     * Stored per group, but isPowerOn reads member bulbs instead, and the update methods leave
     * this column unchanged.
     */
    @Column(name = "powerState")
    int powerState;

    public Group() {

    }

    public int getgId() {
        return gId;
    }

    public void setgId(int gId) {
        this.gId = gId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPowerState() {
        return powerState;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    /**
     * The first member in groupIndex order decides the result; an empty group reports off.
     */
    public boolean isPowerOn() {
        boolean result = false;
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            result = bulb.isPowerOn();
        }
        return result;
    }

    /**
     * As isPowerOn(), but only members of the given device type count; with none of that type the
     * result is false.
     */
    public boolean isPowerOn(int deviceType){
        boolean result = false;
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            result = bulb.isPowerOn();
        }
        return result;
    }

    public boolean hasGenOneBulb(){
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs) if (bulb.generation == Device.BULB_GENERATION_ONE) return true;
        return false;
    }

    public boolean hasMeshBulb(){
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs) if (bulb.generation == Device.BULB_GENERATION_TWO) return true;
        return false;
    }

    public String defaultName() {return "Group " + gId;}

    /**
     * Each bulb is saved one by one, so a failure partway leaves earlier bulbs already written.
     */
    public void updateBulbsPowerState(int newState) {
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs){
            bulb.setPowerState(newState);
            bulb.save();
        }
    }

    public void updateBulbsPowerState(int deviceType, int newState) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        for (Device bulb: bulbs){
            bulb.setPowerState(newState);
            bulb.save();
        }
        // first-generation bulbs follow type 1 updates as well
        if (deviceType == Device.BulbTypeSTDWhite){
            // This list can overlap the typed list above; setting and saving the same state twice
            // leaves the result unchanged.
            bulbs = LightGroup.getBulbListInGroup(gId, Device.BULB_GENERATION_ONE);
            for (Device bulb: bulbs){
                bulb.setPowerState(newState);
                bulb.save();
            }
        }
    }

    public void updateBulbsPowerStateAndBrightness(int newState, float newBrightness) {
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs){
            bulb.setPowerState(newState);
            bulb.setBrightness(newBrightness);
            bulb.save();
        }
    }

    public void updateBulbsPowerStateAndBrightness(int deviceType, int newState, float newBrightness) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        for (Device bulb: bulbs){
            bulb.setPowerState(newState);
            bulb.setBrightness(newBrightness);
            bulb.save();
        }
        if (deviceType == Device.BulbTypeSTDWhite){
            // As in updateBulbsPowerState, generation-one members get the same power and
            // brightness.
            bulbs = LightGroup.getBulbListInGroup(gId, Device.BULB_GENERATION_ONE);
            for (Device bulb: bulbs){
                bulb.setPowerState(newState);
                bulb.setBrightness(newBrightness);
                bulb.save();
            }
        }
    }

    /**
     * Scales the first member's brightness by 100 and rounds to the nearest integer: 0.456 gives
     * 45.6, which rounds to 46. An empty group gives 0.
     */
    public int getBrightnessInt() {
        return Math.round(getBrightness() * 100);
    }

    public int getBrightnessInt(int deviceType) {
        return Math.round(getBrightness(deviceType) * 100);
    }

    /**
     * Brightness of the first member in groupIndex order, or 0 when the group has no bulbs.
     */
    public float getBrightness() {
        float brightness;
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            brightness = bulb.getBrightness();
        }
        else
            brightness = 0f;
        return brightness;
    }

    public float getBrightness(int deviceType) {
        float brightness;
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            brightness = bulb.getBrightness();
        }
        else
            brightness = 0f;
        return brightness;
    }

    /**
     * Falls back to MODE_WHITE when no member has the given type.
     */
    public int getMode(int deviceType) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            return bulb.getMode();
        }
        else
            return Device.MODE_WHITE;
    }

    /**
     * Red, green and blue come from the first member of the given type, or 0 when there is none;
     * the same holds for the two methods that follow.
     */
    public float getRed(int deviceType) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        float value;
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            value = bulb.getRed();
        }
        else
            value = 0f;
        return value;
    }

    public float getGreen(int deviceType) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        float value;
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            value = bulb.getGreen();
        }
        else
            value = 0f;
        return value;
    }

    public float getBlue(int deviceType) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        float value;
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            value = bulb.getBlue();
        }
        else
            value = 0f;
        return value;
    }

    public boolean hasBulbType(int type) {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, type);
        return bulbs.size() > 0;
    }

    /**
     * Distinct member types in the order they first appear by groupIndex.
     */
    public List<Integer> getAllTypes() {
        return LightGroup.getBulbTypeListInGroup(gId);
    }

    /**
     * Same effect as updateBulbsBrightness(float): every member gets the value and is saved.
     */
    public void setBrightness(float brightness){
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs)
        {
            bulb.setBrightness(brightness);
            bulb.save();
        }
    }

    public void updateBulbsBrightness(float brightness){
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs)
        {
            bulb.setBrightness(brightness);
            bulb.save();
        }
    }

    /**
     * Like the typed power update, a standard-white call also sets generation-one members.
     */
    public void updateBulbsBrightness(int deviceType, float brightness){
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        for (Device bulb: bulbs)
        {
            bulb.setBrightness(brightness);
            bulb.save();
        }
        if (deviceType == Device.BulbTypeSTDWhite){
            bulbs = LightGroup.getBulbListInGroup(gId, Device.BULB_GENERATION_ONE);
            for (Device bulb: bulbs){
                bulb.setBrightness(brightness);
                bulb.save();
            }
        }
    }

    /**
     * Only RGBW members are changed. Color splits the packed ARGB int into 0–255 channels and
     * ignores alpha: 0xFF336699 gives red 51, green 102 and blue 153.
     */
    public void updateBulbsRGB(int color){
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, Device.BulbTypeRGBW);
        for (Device bulb: bulbs)
        {
            bulb.setRed(Color.red(color));
            bulb.setGreen(Color.green(color));
            bulb.setBlue(Color.blue(color));
            bulb.save();
        }
    }

    /**
     * Unlike brightness and power, a mode change is not also applied to generation-one members.
     */
    public void setMode(int deviceType, int mode){
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, deviceType);
        for (Device bulb: bulbs)
        {
            bulb.setMode(mode);
            bulb.save();
        }
    }

    /**
     * A group with no generation-one bulbs counts as connected. Otherwise the result is true as
     * soon as any one generation-one member is connected.
     */
    public boolean isGenOneBulbsConnected() {
        if (hasGenOneBulb()){
            List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
            for (Device bulb: bulbs){
                if (bulb.generation == Device.BULB_GENERATION_ONE && bulb.isConnected()) return true;
            }
            return false;
        } else return true;
    }

    /**
     * True only if every member is connected, which includes an empty group.
     */
    public boolean isAllBulbConnected() {
        boolean result = true;
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs)
        {
            if (!bulb.isConnected())
                result = false;
        }
        return result;
    }

    /**
     * True if at least one member is connected; an empty group gives false.
     */
    public boolean isConnected(){
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs)
        {
            if (bulb.isConnected())
                return true;
        }
        return false;
    }

    /**
     * The disconnect flag stays true only while no member is offline. With all members connected
     * the result is CONNECTED; with 2 of 3 connected it is PARTLY_CONNECTED; with none connected
     * it is DISCONNECT. An empty group leaves the flag true and reports CONNECTED.
     */
    public int connectStatus() {
        boolean connected = false;
        boolean disconnect = true;
        List<Device> bulbs = LightGroup.getBulbListInGroup(gId);
        for (Device bulb: bulbs){
            if (bulb.isConnected()) connected = true;
            else disconnect = false;
        }
        return disconnect ? GROUP_CONNECT_STATE_CONNECTED : connected ? GROUP_CONNECT_STATE_PARTLY_CONNECTED : GROUP_CONNECT_STATE_DISCONNECT;
    }

    /**
     * Saves at once so the group has a row id before LightGroup rows refer to it; for example, id
     * 3 gets the name "Group 3".
     */
    public static Group createNewGroup() {
        Group group = new Group();
        group.setgId(DataManager.getInstance().nextGroupId());
        group.setName(group.defaultName());
        group.save();
        return group;
    }

    /**
     * Packed color of the first RGBW member, or 0 when the group has none.
     */
    public int getColor() {
        List<Device> bulbs = LightGroup.getSpecificTypeBulbListInGroup(gId, Device.BulbTypeRGBW);
        if (bulbs.size() > 0)
        {
            Device bulb = bulbs.get(0);
            return bulb.getColor();
        }
        else
            return 0x000000;
    }
}
