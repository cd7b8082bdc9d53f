/*
 * Stores one row per bulb in a scene: the bulb's power state, brightness, RGB colour and mode
 * captured when the row is made, linked to the Device row with cascade delete. Rows are found by
 * sceneId together with the bulb's bulbId, by sceneSettingId, or by the Device row id. The list
 * helpers walk a scene's rows to gather their devices, optionally filtered by type.
 * saveSceneSettingInfo inserts a row with the next free sceneSettingId or re-points an existing
 * one at the given device, and copyValueFromBulb later refreshes the stored values from that
 * device and saves.
 */
package teldato.hk.ingenium.database;

import android.graphics.Color;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Table(name="SceneSettingInfo")
public class SceneSettingInfo extends Model{

    /**
     * Numbered from the whole table's maximum, not per scene, by saveSceneSettingInfo.
     */
    @Column(name="sceneSettingId")
    int sceneSettingId;
    @Column(name="sceneId")
    int sceneId;
    @Column(name="device", onDelete = Column.ForeignKeyAction.CASCADE)
    Device bulb;
    /**
     * Matched by the sceneId plus bulbId lookups and deletes; filled from device.bulbId in the
     * snapshot constructor.
     */
    @Column
    int bulbId;
    @Column(name="powState")
    int powState;
    @Column(name="brightness")
    float brightness;

    @Column(name="blue")
    float blue;
    @Column(name="red")
    float red;
    @Column(name="green")
    float green;
    @Column(name="mode")
    int mode;


    public float getGreen() {
        return green;
    }

    public float getRed() {
        return red;
    }

    public float getBlue() {
        return blue;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }

    public void setRed(float red) {
        this.red = red;
    }

    public SceneSettingInfo() {
        super();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Snapshots the device's current state. Only RGBW bulbs copy colour and mode; other types get
     * zero colour and keep mode at its default 0, so getColor then yields black.
     */
    public SceneSettingInfo(int sceneSettingId, int sceneId, Device device) {
        super();
        this.sceneSettingId = sceneSettingId;
        this.sceneId = sceneId;
        this.bulb = device;
        this.bulbId = device.bulbId;
        this.powState = device.getPowerState();
        this.brightness = device.getBrightness();
        if (device.getType() == Device.BulbTypeRGBW) {
            this.blue = device.blue;
            this.red = device.red;
            this.green = device.green;
            this.mode = device.mode;
        } else {
            this.blue = 0;
            this.red = 0;
            this.green = 0;
        }
    }

    public static List<SceneSettingInfo> getAll(){
        return new Select().from(SceneSettingInfo.class).execute();
    }

    public static void deleteAll() {
        new Delete().from(SceneSettingInfo.class).execute();
    }

    public static List<SceneSettingInfo> getAllSceneSettingInScene(int sceneId) {
        return new Select().from(SceneSettingInfo.class).where("sceneId = ?", sceneId).execute();
    }

    /**
     * saveSceneSettingInfo treats a null result here as meaning the bulb has no row in this scene
     * yet.
     */
    public static SceneSettingInfo getSceneSettingInSceneWithBulb(int sceneId, Device bulb) {
        return new Select().from(SceneSettingInfo.class).where("sceneId = ?", sceneId).and("bulbId = ?", bulb.bulbId).executeSingle();
    }

    public static void deleteSceneSettingInSceneWithBulb(int sceneId, Device bulb) {
        new Delete().from(SceneSettingInfo.class).where("sceneId = ?", sceneId).and("bulbId = ?", bulb.bulbId).execute();
    }


    public static List<SceneSettingInfo> deleteSceneSettingInScene(int sceneId) {
        return new Delete().from(SceneSettingInfo.class).where("sceneId = ?", sceneId).execute();
    }

    /**
     * Unlike the bulbId-based methods, this matches the device foreign-key column against the
     * Device's row id, removing the bulb's rows from every scene.
     */
    public static void deleteSceneSettingInBulb(Device bulb){
        new Delete().from(SceneSettingInfo.class).where("device = ?", bulb.getId()).execute();
    }

    public static SceneSettingInfo getSceneSetting(int sceneId, int sceneSettingId) {
        return new Select().from(SceneSettingInfo.class).where("sceneSettingId = ?", sceneSettingId).and("sceneId = ?", sceneId).executeSingle();
    }


    public static void deleteSceneSetting(int sceneSettingId) {
        new Delete().from(SceneSettingInfo.class).where("sceneSettingId = ?", sceneSettingId).execute();
    }

    /**
     * Keeps one entry per setting row in query order, so a device appearing in more than one row
     * of the scene appears more than once.
     */
    public static List<Device> getBulbListInScene(int sceneId) {
        List<SceneSettingInfo> sceneSettingInfos = getAllSceneSettingInScene(sceneId);
        ArrayList<Device> bulbs = new ArrayList<>();
        for (SceneSettingInfo sceneSettingInfo : sceneSettingInfos) {
            Device bulb = sceneSettingInfo.getBulb();
            bulbs.add(bulb);
        }
        return bulbs;
    }

    /**
     * types is cloned before Arrays.asList wraps it, so the list does not share the caller's
     * array. Each device's type is boxed for contains, and a device already collected, as judged
     * by equals, is skipped. With no types passed the result is empty.
     */
    public static List<Device> getBulbListInSceneForTypes(int sceneId, Integer... types) {
        List<SceneSettingInfo> sceneSettingInfos = getAllSceneSettingInScene(sceneId);
        ArrayList<Device> bulbs = new ArrayList<>();

        List<Integer> typesArray = Arrays.asList(types.clone());

        for (SceneSettingInfo sceneSettingInfo : sceneSettingInfos) {
            Device bulb = sceneSettingInfo.getBulb();
            if (typesArray.contains(bulb.getType()) && (!bulbs.contains(bulb))) {
                bulbs.add(bulb);
            }
        }
        return bulbs;
    }

    /**
     * Upserts by sceneId plus bulbId. An existing row only has its device link replaced and keeps
     * its stored values, while a new row takes the table's maximum sceneSettingId plus one and
     * snapshots the device. Call copyValueFromBulb to refresh an existing row's values.
     */
    public static void saveSceneSettingInfo(int sceneId, Device bulb) {
        SceneSettingInfo sceneSettingInfo =  getSceneSettingInSceneWithBulb(sceneId, bulb);
        if (sceneSettingInfo == null) {
            int sceneSettingId = getLastSceneSettingId() + 1;
            sceneSettingInfo = new SceneSettingInfo(sceneSettingId, sceneId, bulb);
        } else {
            sceneSettingInfo.setDevice(bulb);
        }
        sceneSettingInfo.save();
    }

    private void setDevice(Device bulb) {
        this.bulb = bulb;
    }

    public static int getLastSceneSettingId() {
        return SQLiteUtils.intQuery("SELECT MAX(sceneSettingId) from SceneSettingInfo", null);
    }

    public Device getBulb() {
        return bulb;
    }

    /**
     * Reads from the linked Device, not the bulbId column, so it needs a non-null bulb.
     */
    public int getBulbId() {
        return bulb.bulbId;
    }

    public void setBulb(Device bulb) {
        this.bulb = bulb;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public int getPowState() {
        return powState;
    }

    public void setPowState(int powState) {
        this.powState = powState;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getSceneSettingId() {
        return sceneSettingId;
    }

    public void setSceneSettingId(int sceneSettingId) {
        this.sceneSettingId = sceneSettingId;
    }

    /**
     * The casts truncate, so a red of 200.9 gives 200; Color.rgb packs the three channels with
     * full alpha.
     */
    public int getColor() {
        return Color.rgb((int)red, (int)green, (int)blue);
    }

    /**
     * Same filtering as getBulbListInSceneForTypes for a single type; Scene.hasBulbType only
     * checks whether this list is empty.
     */
    public static List<Device> getSpecificTypeBulbListInScene(int sceneId, int type){
        List<SceneSettingInfo> sceneSettingInfos = getAllSceneSettingInScene(sceneId);
        ArrayList<Device> bulbs = new ArrayList<>();
        for (SceneSettingInfo sceneSettingInfo: sceneSettingInfos) {
            Device bulb = sceneSettingInfo.getBulb();
            if (bulb.getType() == type) {
                if (!bulbs.contains(bulb)) {
                    bulbs.add(bulb);
                }
            }
        }
        return bulbs;
    }

    /**
     * Pulls every stored value from the linked device regardless of its type, unlike the
     * constructor, and saves the row immediately.
     */
    public void copyValueFromBulb() {
        Device device = getBulb();
        red = device.getRed();
        green = device.getGreen();
        blue = device.getBlue();
        powState = device.getPowerState();
        brightness = device.getBrightness();
        mode = device.getMode();
        save();
    }
}
