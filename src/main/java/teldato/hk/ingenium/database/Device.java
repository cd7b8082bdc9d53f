/*
 * Persists each known light or mesh node as an ActiveAndroid row in the Device table, and provides
 * the static queries, soft and hard deletes and per-device helpers built on it. Gen-1 bulbs are
 * found or created by Bluetooth address through lightBulbForAddress and newLightBulb, and mesh
 * devices through addBulb and addLightBulb from a meshDeviceId and a model bitmap. Each device
 * gets a local sequential bulbId from nextBulbId, and other tables (LightGroup, ModelNum, Timer,
 * Gen1Timer, SceneSettingInfo, ControllerSettings) refer to it by bulbId, meshDeviceId or row id.
 * Capability checks read the two 64-bit support bitmaps, and group capacity goes through ModelNum
 * rows and minGroupSupported. Plain setters change only fields and leave save() to the caller,
 * while setPassword, resetState, markDeleted, updateDevice and the timer and group helpers write
 * to the database themselves.
 */
package teldato.hk.ingenium.database;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.calterex.mesh.ActuatorModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.PowerModelApi;
import com.calterex.mesh.SensorModelApi;
import com.calterex.mesh.SwitchModelApi;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import teldato.hk.ingenium.PowState;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.other.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.MutableDateTime;

@Table(name = "Device")
public class Device extends Model implements Serializable {
    private static final String TAG = "Device";
    /**
     * Width of each support bitmap: model numbers below 64 go to supportBitmapLow, and 64 and
     * above go to supportBitmapHigh.
     */
    final private int NUM_BITS_MODEL_SUPPORTED = 64;
    final private int MODEL_SUPPORT_HIGHEST_BIT_POSITION = NUM_BITS_MODEL_SUPPORTED - 1;
    public static final int POWER_ON = 1;
    public static final int POWER_OFF = 0;
    /**
     * Connection states kept in state; isConnected and isScanned test two of them, and resetState
     * returns a device to STATE_UNKNOWN and saves it.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_SCANNED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_ACCESS_DENIED = 4;
    /**
     * Generation one devices use seven Gen1Timer rows, and generation two devices count as mesh
     * (isMesh) and use three Timer rows.
     */
    public static final int BULB_GENERATION_ONE = 1;
    public static final int BULB_GENERATION_TWO = 2;
    public final static int DEVICE_ID_UNKNOWN = 0x10000;
    /**
     * Subtracted from meshDeviceId to form the number in default names, so a mesh id of 0x8005
     * yields 5 and the name "Light 5".
     */
    public final static int DEVICE_ADDR_BASE = 0x8000;
    public final static int MODE_WHITE = 1;
    public final static int MODE_RGB = 2;
    /**
     * Values kept in type; 5 and 11 are both collected as controllers by the controller queries,
     * and 4 picks the colour default in setDefaultColor.
     */
    public static final int BulbTypeSTDWhite = 1;
    public static final int BulbTypeDTW = 2;
    public static final int BulbTypeCCT = 3;
    public static final int BulbTypeRGBW = 4;
    public static final int BulbTypeController = 5;
    public static final int BulbTypeController2 = 11;
    public static final int BulbTypeDimmer = 6;
    public static final int BulbTypeSwitch = 7;


    @Column(name = "isPaired")
    public boolean isPaired;


    /**
     * Written into firmwareVersion by deleteDeviceFirmwareVersion for the devices it resets.
     */
    public static final String FIRMWARE_VERSION_NOT_SET = "Unknown";
    /**
     * Stored in password when no six-byte password is known; hasPassword compares against it
     * ignoring case.
     */
    public static final String UNKNOWN_PASSWORD = "-";

    @Column(name = "generation")
    public int generation;

    @Column(name = "DimmingCurve")
    public DimmingCurve dimmingCurve = DimmingCurve.DIMMING_CURVE_1;

    /**
     * Kept in the range 0 to 1 inclusive by setBrightness.
     */
    @Column(name = "brightness")
    float brightness;

    @Column(name = "type")
    int type;

    @Column(name = "name")
    String name;

    /**
     * Local sequential id handed out by nextBulbId; controller settings, timers and bulb id lists
     * refer to devices by this value.
     */
    @Column(name = "bulbId")
    public int bulbId;

    /**
     * Mesh network id; ModelNum and LightGroup rows are looked up by it, and default names are
     * derived from it.
     */
    @Column(name = "meshDeviceId")
    int meshDeviceId;

    @Column(name = "address")
    public String address;

    /**
     * Colour channels hold the 0–255 values written by setColor; getColor truncates them back to
     * ints.
     */
    @Column(name = "red")
    float red;

    @Column(name = "green")
    float green;

    @Column(name = "blue")
    float blue;

    @Column(name = "state")
    int state;

    /**
     * Either twelve uppercase hex digits encoding six bytes, or UNKNOWN_PASSWORD.
     */
    @Column(name = "password")
    public String password;

    /**
     * Smallest positive group count reported for any model, kept by setNumSupportedGroups;
     * setGroupId only accepts indexes below it and getLightBulbGroupMembers pads its list up to
     * it.
     */
    @Column(name = "minGroupSupported")
    int minGroupSupported;

    /**
     * Bit n set means model n is supported for n from 0 to 63; supportBitmapHigh covers models 64
     * and up at bit n − 64.
     */
    @Column(name = "bitmapLow")
    long supportBitmapLow;

    @Column(name = "bitmapHigh")
    long supportBitmapHigh;

    @Column(name = "uuidHash")
    int uuidHash;

    @Column(name = "mode")
    int mode;

    @Column(name = "powerState")
    int powerState;

    @Column(name = "isUpgrading")
    public boolean isUpgrading;

    /**
     * Soft-delete flag set by markDeleted; the paired, unpaired and generation queries exclude
     * flagged rows, and removeDeletedBulbs hard-deletes them.
     */
    @Column(name = "isDeleted")
    public boolean isDeleted;

    @Column(name = "firmwareVersion")
    public String firmwareVersion;

    @Column(name = "updateAvailable")
    public boolean updateAvailable;

    /**
     * No-argument constructor used when ActiveAndroid builds instances from rows; it assigns no
     * bulbId, so bulbId stays 0.
     */
    public Device() {
        super();
    }

    /**
     * Unlike the other two constructors, this one leaves bulbId at 0 and does not query the table;
     * minGroupSupported ends as 0 whatever is passed in, and brightness starts at 1.
     */
    public Device(int meshDeviceId, String name, int uuidHash, int minGroupSupported, long supportBitmapLow, long bitmapHigh, int powerState, int mode) {
        super();
        this.meshDeviceId = meshDeviceId;
        this.name = name;
        this.uuidHash = uuidHash;
        this.minGroupSupported = minGroupSupported;
        this.supportBitmapLow = supportBitmapLow;
        this.supportBitmapHigh = bitmapHigh;
        this.minGroupSupported = 0;
        this.powerState = powerState;
        setBrightness(1);
    }

    public Device(int meshDeviceId, String name, int uuidHash, long supportBitmapLow, long bitmapHigh) {
        super();
        // nextBulbId queries the table, so the id is fixed at construction even though this
        // constructor saves nothing.
        bulbId = nextBulbId();
        this.meshDeviceId = meshDeviceId;
        this.name = name;
        this.uuidHash = uuidHash;
        this.minGroupSupported = 0;
        this.supportBitmapLow = supportBitmapLow;
        this.supportBitmapHigh = bitmapHigh;
        setBrightness(1);
    }

    public Device(int uuidHash, String name, boolean isPaired) {
        super();
        // Builds a device known only by its uuid hash, with a fresh bulbId and brightness 1;
        // nothing is saved here.
        bulbId = nextBulbId();
        this.uuidHash = uuidHash;
        this.name = name;
        this.minGroupSupported = 0;
        this.isPaired = isPaired;
        setBrightness(1);
    }

    /**
     * Resets firmware information for paired, undeleted, gen-2 devices that are not upgrading:
     * updateAvailable becomes false and firmwareVersion becomes FIRMWARE_VERSION_NOT_SET, in two
     * separate UPDATE statements with the same filter.
     */
    public static void deleteDeviceFirmwareVersion() {
        // Booleans are stored as integer 0/1 columns, so the filters compare them against 0 and 1.
        new Update(Device.class)
                .set("updateAvailable = ?", false)
                .where("generation = ? AND isDeleted = ? AND isPaired = ? AND isUpgrading = ?",
                        BULB_GENERATION_TWO,
                        0,
                        1,
                        0)
                .execute();

        new Update(Device.class)
                .set("firmwareVersion = ?", FIRMWARE_VERSION_NOT_SET)
                .where("generation = ? AND isDeleted = ? AND isPaired = ? AND isUpgrading = ?",
                        BULB_GENERATION_TWO,
                        0,
                        1,
                        0)
                .execute();
    }

    public static List<Device> getBulbsOfGeneration(int generation) {
        return new Select()
                .from(Device.class)
                .where("generation = ?", generation)
                .and("isDeleted = ?", 0)
                .and("isPaired = ?", 1)
                .execute();
    }

    /**
     * Same filter as getBulbsOfGeneration, with one type excluded.
     */
    public static List<Device> getBulbsOfGenerationExceptType(int generation, int type) {
        return new Select()
                .from(Device.class)
                .where("generation = ?", generation)
                .and("isDeleted = ?", 0)
                .and("isPaired = ?", 1)
                .and("type != ?", type)
                .execute();
    }

    /**
     * Each entry in types adds another "type != ?" clause to the same From builder, so types 5 and
     * 11 exclude both; with no types the result equals getBulbsOfGeneration.
     */
    public static List<Device> getBulbsOfGenerationExceptTypes(int generation, int... types) {
        From select = new Select()
                .from(Device.class)
                .where("generation = ?", generation)
                .and("isDeleted = ?", 0)
                .and("isPaired = ?", 1);

        for (int type : types) {
            select.and("type != ?", type);
        }

        return select.execute();
    }

    /**
     * Returns every row, including soft-deleted and unpaired ones.
     */
    public static List<Device> getAll() {
        return new Select()
                .from(Device.class)
                .execute();
    }

    /**
     * No deleted or paired filter, so soft-deleted rows of the type are included.
     */
    public static List<Device> getBulbsOfType(int type) {
        return new Select()
                .from(Device.class)
                .where("type = ?", type)
                .execute();
    }

    public static void deleteAll() {
        new Delete()
                .from(Device.class)
                .execute();
    }

    /**
     * Collects rows of both controller types (5 and 11, deleted or not) and keeps those whose
     * ControllerSettings, looked up by bulbId, do not control the group;
     * getDeviceControllersControlGroup keeps the complement.
     */
    public static List<Device> getDeviceControllersNotControlGroup(int groupId) {
        List<Device> result = new ArrayList<>();

        List<Device> type5Bulbs = Device.getBulbsOfType(BulbTypeController);
        List<Device> type11Bulbs = Device.getBulbsOfType(BulbTypeController2);

        ArrayList<Device> controllers = new ArrayList<>(type5Bulbs);
        controllers.addAll(type11Bulbs);

        for (Device controller : controllers) {
            boolean controlling = ControllerSettings.isControllingGroup(controller.bulbId, groupId);
            if (!controlling) {
                result.add(controller);
            }
        }
        return result;
    }

    public static List<Device> getDeviceControllersControlGroup(int groupId) {
        List<Device> result = new ArrayList<>();
        List<Device> type5Bulbs = Device.getBulbsOfType(BulbTypeController);
        List<Device> type11Bulbs = Device.getBulbsOfType(BulbTypeController2);

        ArrayList<Device> controllers = new ArrayList<>(type5Bulbs);
        controllers.addAll(type11Bulbs);
        for (Device controller : controllers) {
            boolean controlling = ControllerSettings.isControllingGroup(controller.bulbId, groupId);
            if (controlling) {
                result.add(controller);
            }
        }
        return result;
    }

    public static List<Device> getPairedUndeletedBulbs() {
        return new Select()
                .from(Device.class)
                .where("isDeleted = ?", 0)
                .and("isPaired = ?", 1)
                .execute();
    }

    public static List<Device> getUnpairedUndeletedBulbs() {
        return new Select()
                .from(Device.class)
                .where("isDeleted = ?", 0)
                .and("isPaired = ?", 0)
                .execute();
    }

    /**
     * Same as the no-argument form, further restricted to one generation.
     */
    public static List<Device> getUnpairedUndeletedBulbs(int generation) {
        return new Select()
                .from(Device.class)
                .where("isDeleted = ?", 0)
                .and("isPaired = ?", 0)
                .and("generation = ?", generation)
                .execute();
    }

    /**
     * Looks up by meshDeviceId; executeSingle yields the first matching row, or null when none
     * match.
     */
    public static Device getBulb(int deviceId) {
        return new Select()
                .from(Device.class)
                .where("meshDeviceId = ?", deviceId)
                .executeSingle();
    }

    public static Device getBulbByBulbId(int bulbId) {
        return new Select()
                .from(Device.class)
                .where("bulbId = ?", bulbId)
                .executeSingle();
    }

    /**
     * Loads every matching row only to test whether any exists.
     */
    public static boolean isBulbExist(int deviceId) {
        return new Select()
                .from(Device.class)
                .where("meshDeviceId = ?", deviceId)
                .execute().size() != 0;
    }

    /**
     * Number of Gen1Timer rows per gen-1 device, one for each day of a week.
     */
    public static final int GEN1_NUM_TIMER = 7;

    /**
     * Loads this device's Gen1Timer rows, sorted by Date then Time, keyed by this row's id, so the
     * device must already be saved.
     */
    public List<Gen1Timer> getGen1Timers() {
        List<Gen1Timer> settingList = new Select()
                .from(Gen1Timer.class)
                .where("Gen1Timer.Device = ?", getId())
                .orderBy("Gen1Timer.Date, Gen1Timer.Time ASC")
                .execute();

        // fill in missing off values with defaults
        for (Gen1Timer setting : settingList) {
            if (setting.offstatus == null) {
                setting.offstatus = Gen1Timer.Status.Off;
            }
            if (setting.offtime == null) {
                setting.offtime = Gen1Timer.getOffDefaultTime();
            }
            // Saves every row, changed or not, so reading the timers also writes to the database.
            setting.save();
        }
        return settingList;
    }

    /**
     * Rolls a gen-1 device's weekly timers forward: rows dated before today move past the last
     * date, a schedule starting in the future is pulled back to start today, the first row's
     * on/off statuses are switched off once their time has passed, and each row then takes the
     * on/off times remembered for its new weekday. Throws IllegalStateException when no rows
     * exist.
     */
    public void updateGen1TimerDate () {
        List<Gen1Timer> settings = getGen1Timers();
        if (settings == null || settings.size() <= 0) {
            throw new IllegalStateException("try to updateSettingsDate, but no setting is found");
        }

        // Shared by the predicate and reset on each call; this works because the filter below is
        // evaluated in one pass.
        final MutableDateTime predicateDateTime = new MutableDateTime();

        // True when the row's date at 23:59:59 is already past, that is, when the date is strictly
        // before today.
        Predicate<Gen1Timer> isBeforeNow = new Predicate<Gen1Timer>() {
            @Override
            public boolean apply(Gen1Timer input) {
                predicateDateTime.setDate(input.date.getTime());
                predicateDateTime.setSecondOfDay(86399);// last second of the day
                return predicateDateTime.isBeforeNow();
            }
        };

        // newArrayList runs the lazy filter immediately, before any dates change below; a filter
        // read later would see the moved dates and give a different set.
        List<Gen1Timer> expiredSettings = Lists.newArrayList(Iterables.filter(settings, isBeforeNow));

        List<Date> times = new ArrayList<>();
        List<Date> offtimes = new ArrayList<>();

        // Seven slots indexed Sunday = 0 through Saturday = 6; a weekday with no row keeps the
        // current time.
        for (int i = 0; i < GEN1_NUM_TIMER; i++) {
            times.add(new Date());
            offtimes.add(new Date());
        }

        for (int i = 0; i < settings.size(); i++){
            Calendar c = Calendar.getInstance();
            c.setTime(settings.get(i).date);
            // Calendar.DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0–6; when two rows
            // share a weekday, the later one in the list wins.
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            times.set(dayOfWeek, settings.get(i).time);
            offtimes.set(dayOfWeek, settings.get(i).offtime);
        }

        Gen1Timer lastSetting = settings.get(settings.size()-1);
        // firstDate and lastDate copy the dates as loaded, before any row is moved.
        MutableDateTime lastDate = new MutableDateTime(lastSetting.date.getTime());
        MutableDateTime firstDate = new MutableDateTime(settings.get(0).date.getTime());

        // Example: rows dated Monday–Sunday of last week, and today is Wednesday. The last date,
        // Sunday, is past, so lastDate becomes yesterday (Tuesday, at the current time of day),
        // and the seven expired rows get Wednesday through the following Tuesday.
        if (lastDate.isBeforeNow()) {
            lastDate = MutableDateTime.now();
            lastDate.addDays(-1);
        }

        // Example: rows dated Monday–Sunday of this week, and today is Wednesday. Only Monday and
        // Tuesday are expired; lastDate is Sunday, so they move to next Monday and Tuesday.
        for(Gen1Timer setting : expiredSettings){
            lastDate.addDays(1);
            setting.date = lastDate.toDate();
            setting.save();
        }

        // Compares from midnight of the first row's date, so this branch runs only when the
        // schedule starts tomorrow or later; every row is then redated consecutively from today
        // onward in list order.
        firstDate.setSecondOfDay(0);
        if (firstDate.isAfterNow()) {
            firstDate = MutableDateTime.now();
            firstDate.addDays(-1);
            for(Gen1Timer setting : settings){
                firstDate.addDays(1);
                setting.date = firstDate.toDate();
                setting.save();
            }
        }

        // settings.get(0) is the first row as loaded, and its date may have been moved above.
        if (settings.get(0).dateTime().toMutableDateTime().isBeforeNow()) {
            settings.get(0).status = Gen1Timer.Status.Off;
            settings.get(0).save();
        }
        if (settings.get(0).offdateTime().toMutableDateTime().isBeforeNow()) {
            settings.get(0).offstatus = Gen1Timer.Status.Off;
            settings.get(0).save();
        }

        // Reapplies the remembered times by weekday, so a row keeps the on/off times of the
        // weekday it now falls on rather than those of its old date.
        for (int i = 0; i < settings.size(); i++){
            Calendar c = Calendar.getInstance();
            c.setTime(settings.get(i).date);
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            settings.get(i).time = times.get(dayOfWeek);
            settings.get(i).offtime = offtimes.get(dayOfWeek);
            settings.get(i).save();
        }
    }

    //overwrite settings without updating date
    public void overwriteWithGen1Timers (List<Gen1Timer> settings) {
        // Copies are saved with their given dates unchanged; removeSettings goes through
        // getGen1Timers, which first saves default off values into the old rows before they are
        // deleted.
        removeSettings();

        for (Gen1Timer setting : settings) {
            Gen1Timer newSetting = Gen1Timer.newGen1Timer(this, setting);
            newSetting.save();
        }
    }

    private void removeSettings () {
        List<Gen1Timer> settings = getGen1Timers();
        for (Gen1Timer setting : settings) {
            setting.delete();
        }
    }

    /**
     * Unlike setState, this saves immediately.
     */
    public void resetState() {
        state = STATE_UNKNOWN;
        save();
    }

    public int getState() { return state; }

    public void setState(int state) {this.state = state;}

    public boolean isPaired() {
        return isPaired;
    }

    public void setIsPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    public float getBlue() {
        return blue;
    }

    public void setBlue(float blue) {
        this.blue = blue;
    }

    public float getGreen() {
        return green;
    }

    public void setGreen(float green) {
        this.green = green;
    }

    public float getRed() {
        return red;
    }

    public void setRed(float red) {
        this.red = red;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Hard-deletes by meshDeviceId, without the related-row cleanup that markDeleted performs.
     */
    public static void deleteBulb(int meshDeviceId) {
        new Delete()
                .from(Device.class)
                .where("meshDeviceId = ?", meshDeviceId)
                .execute();
    }

    /**
     * Hard-deletes every unpaired row, whether soft-deleted or not.
     */
    public static void deleteUnPairedBulb() {
        new Delete()
                .from(Device.class)
                .where("isPaired = ?", 0)
                .execute();
    }

    /**
     * Soft delete: the flag is saved first, then this device's group memberships, model counts,
     * timers and scene settings are removed, while the Device row stays until removeDeletedBulbs.
     */
    public void markDeleted() {
        isDeleted = true;
        save();

        LightGroup.deleteLightGroupInDevice(this);
        ModelNum.deleteModelNumInDevice(this);
        Timer.deleteTimerOfBulb(this);
        SceneSettingInfo.deleteSceneSettingInBulb(this);
    }

    /**
     * Fills in a name and initial state from the model bitmap. Light, Switch, Sensor and Actuator
     * are tested in that order and the first supported one picks the default name; an existing
     * name is kept. Only the light branch resets brightness to 1. Example: meshDeviceId 0x8003
     * with no name and only the sensor model gives "Sensor 3".
     */
    public static void addLightBulb(Device bulb, boolean storeInDatabase) {
        String defaultName = null;
        String bulbName = bulb.getName();
        int deviceNumber = bulb.getMeshDeviceId() - Device.DEVICE_ADDR_BASE;
        if (bulb.isModelSupported(LightModelApi.MODEL_NUMBER)) {
            defaultName = "Light " + deviceNumber;
            if (bulbName == null)
                bulbName = defaultName;
            bulb.setBrightness(1.0f);
        } else if (bulb.isModelSupported(SwitchModelApi.MODEL_NUMBER)) {
            defaultName = "Switch " + deviceNumber;
            if (bulbName == null)
                bulbName = defaultName;
        } else if (bulb.isModelSupported(SensorModelApi.MODEL_NUMBER)) {
            defaultName = "Sensor " + deviceNumber;
            if (bulbName == null)
                bulbName = defaultName;
        } else if (bulb.isModelSupported(ActuatorModelApi.MODEL_NUMBER)) {
            defaultName = "Actuator " + deviceNumber;
            if (bulbName == null)
                bulbName = defaultName;
        }

        // Independent of the name branches, so a device can take both a light name and a power
        // state.
        if (bulb.isModelSupported(PowerModelApi.MODEL_NUMBER)) {
            PowState powState = new PowState();
            bulb.powerState = powState.getPower();
        }

        // Reached when no named model matched and no name was given, giving for example "Device 7"
        // for 0x8007.
        if (bulbName == null) {
            defaultName = "Device " + deviceNumber;
            bulbName = defaultName;
        }
        bulb.setName(bulbName);

        if (storeInDatabase) {
            bulb.save();
        }
    }

    public boolean isMesh() {
        return generation == BULB_GENERATION_TWO;
    }

    public boolean isConnected() {
        return (state == Device.STATE_CONNECTED);
    }

    public boolean isScanned() {
        return(state == Device.STATE_SCANNED);
    }

    /**
     * Returns true only when every requested model bit is set in the support bitmaps, and true for
     * an empty request. Example: models 3 and 70 build a low mask of bit 3 and a high mask of bit
     * 6, and both must survive the AND.
     */
    public boolean isModelSupported(int ... modelNumber) {
        if (modelNumber.length == 0)
            return true;

        boolean allRequestSupported = true;

        long inputBitMapLow = 0;
        long inputBitMapHigh = 0;
        for (int n : modelNumber) {
            // For n of 64 or more, the shift is by n - 64, so model 64 maps to bit 0 of the high
            // map.
            if (n < NUM_BITS_MODEL_SUPPORTED)
                inputBitMapLow |= 0x0001L << n;
            else
                inputBitMapHigh |= 0x0001L << (n - NUM_BITS_MODEL_SUPPORTED);
        }

        // A mask that loses any bit in the AND differs from the input mask, which means at least
        // one requested model is unsupported.
        long matchedBitMapLow = inputBitMapLow & supportBitmapLow;
        long matchedBitMapHigh = inputBitMapHigh & supportBitmapHigh;
        if (matchedBitMapLow != inputBitMapLow || matchedBitMapHigh != inputBitMapHigh) {
            allRequestSupported = false;
        }

        return allRequestSupported;
    }

    /**
     * Known once a ModelNum row exists for this meshDeviceId and model, which storeModelNum
     * creates.
     */
    public boolean isNumSupportedGroupsKnown(int modelNo) {
        ModelNum num = ModelNum.getModelNumInDeviceModel(getMeshDeviceId(), modelNo);
        return (num != null);
    }

    /**
     * Throws IllegalArgumentException unless the model is in the bitmap and its group count has
     * been stored; the ModelNum row is then read a second time to return the count.
     */
    public int getNumSupportedGroups(int modelNo) {
        if (!isModelSupported(modelNo))
            throw new IllegalArgumentException("Specified model is not supported by this device");

        if (!isNumSupportedGroupsKnown(modelNo))
            throw new IllegalArgumentException("Number of supported groups has not been set for this model.");

        ModelNum modelNum = ModelNum.getModelNumInDeviceModel(getMeshDeviceId(), modelNo);

        return modelNum.getNum();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMeshDeviceId() {
        return meshDeviceId;
    }

    public void setMeshDeviceId(int meshDeviceId) {
        this.meshDeviceId = meshDeviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSupportBitmapHigh() {
        return supportBitmapHigh;
    }

    public void setSupportBitmapHigh(long supportBitmapHigh) {
        this.supportBitmapHigh = supportBitmapHigh;
    }

    public long getSupportBitmapLow() {
        return supportBitmapLow;
    }

    public void setSupportBitmapLow(long supportBitmapLow) {
        this.supportBitmapLow = supportBitmapLow;
    }

    public int getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(int uuidHash) {
        this.uuidHash = uuidHash;
    }

    public int getMinGroupSupported() {
        return minGroupSupported;
    }

    public void setMinGroupSupported(int minGroupSupported) {
        this.minGroupSupported = minGroupSupported;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public float getBrightness() {
        return brightness;
    }

    public int getPowerState() {
        return powerState;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    /**
     * Finds the row by Bluetooth address, or creates a gen-1 device named from the address;
     * newLightBulb saves it once, and it is saved again with the address set.
     */
    public static Device lightBulbForAddress(String address, Context context) {
        Device lightBulb = new Select().from(Device.class).where("address = ?", address).executeSingle();
        if (lightBulb == null) {
            Log.d(TAG, "new light bulb : address get bulb is null");
            lightBulb = newLightBulb(getDefaultNameFromAddress(address, context));
            lightBulb.address = address;
            lightBulb.save();
        }
        return lightBulb;
    }

    public static Device getLightBulbByUuidHash(int uuidHash) {
        return new Select().from(Device.class).where("uuidHash = ?", uuidHash).executeSingle();
    }

    public static Device getLightBulbByBulbId(int bulbId) {
        return new Select().from(Device.class).where("bulbId = ?", bulbId).executeSingle();
    }

    public static void deleteLightBulbByuuidHash(int uuidHash) {
        new Delete().from(Device.class).where("uuidHash = ?", uuidHash).executeSingle();
    }

    /**
     * Six bytes become twelve uppercase hex digits; any other length or null stores
     * UNKNOWN_PASSWORD. Example: bytes {0x01, 0xAB, ...} give "01AB..."; a negative byte such as
     * -1 formats as "FF". The row is saved in either case.
     */
    public void setPassword(byte[] password) {
        if (password == null || password.length != 6){
            this.password = UNKNOWN_PASSWORD;
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i=0; i < password.length; i++){
                builder.append(String.format("%02X", password[i]));
            }
            this.password = builder.toString();

        }
        this.save();
    }

    /**
     * Appends the address characters from index 15 onward, then those at 12–13, to the localized
     * "Bulb" text. Example: "00:11:22:33:44:55" gives the suffix "5544". An address shorter than
     * 15 characters throws StringIndexOutOfBoundsException.
     */
    public static String getDefaultNameFromAddress(String address, Context context) {
        StringBuilder nameStringBuilder = new StringBuilder(context.getResources().getString(R.string.Bulb) + " ");
        nameStringBuilder.append(address.substring(15)).append(address.substring(12, 14));
        return nameStringBuilder.toString();
    }

    /**
     * Creates and saves a gen-1 standard white device that is powered off, at full brightness,
     * with no known password and a fresh bulbId.
     */
    public static Device newLightBulb(String name) {
        Log.d(TAG, "new light bulb : newLightBulb is called");
        Device device = new Device();
        device.bulbId = nextBulbId();
        device.name = name;
        device.powerState = POWER_OFF;
        device.setBrightness(1);
        device.password = Device.UNKNOWN_PASSWORD;
        device.generation = BULB_GENERATION_ONE;
        device.type = BulbTypeSTDWhite;
        device.save();
        return device;
    }

    /**
     * Returns the highest stored bulbId plus 1, or 1 for an empty table; rows with ids 3 and 7
     * give 8. Soft-deleted rows still count.
     */
    private static int nextBulbId() {
        Device lastBulb = new Select().from(Device.class).orderBy("bulbId DESC").executeSingle();
        int bulbId = 1;
        if (lastBulb != null) {
            bulbId = lastBulb.bulbId + 1;
        }
        return bulbId;
    }

    public boolean hasPassword() {
        return !password.equalsIgnoreCase(Device.UNKNOWN_PASSWORD);
    }

    /**
     * Reverses setPassword by parsing each pair of hex digits, so "FF" gives 255, which the cast
     * turns into the byte -1; returns null when no password is stored.
     */
    public byte[] getPassword() {
        byte[] passwordBytes = null;
        if (hasPassword()) {
            passwordBytes = new byte[6];
            for (int i = 0; i < passwordBytes.length; i++) {
                passwordBytes[i] = ((byte) Integer.parseInt(password.substring(i * 2, (i + 1) * 2), 16));
            }
        }
        return passwordBytes;
    }

    public boolean isPowerOn() {
        return powerState == POWER_ON;
    }

    /**
     * Memberships with a null group are skipped, so the list can be shorter than this device's
     * LightGroup rows.
     */
    public List<Group> getGroups() {
        List<LightGroup> lightGroups = new Select().from(LightGroup.class).where("device = ?", getId()).execute();
        ArrayList<Group> groups = new ArrayList<>();
        for (LightGroup lg : lightGroups) {
            if (lg.group != null) {
                groups.add(lg.group);
            }
        }
        return groups;
    }

    /**
     * Unlike getGroups, a membership with a null group contributes -1, so the list has one entry
     * per LightGroup row.
     */
    public List<Integer> getGroupIds() {
        List<LightGroup> lightGroups = new Select().from(LightGroup.class).where("device = ?", getId()).execute();
        ArrayList<Integer> groupIds = new ArrayList<>();
        for (LightGroup lg : lightGroups) {
            if (lg.group != null) {
                groupIds.add(lg.group.gId);
            } else {
                groupIds.add(-1);
            }
        }
        return groupIds;
    }

    /**
     * Both branches add the row's scene id, -1 included, so the list has one entry per
     * SceneSettingInfo row.
     */
    public List<Integer> getSceneIds() {
        List<SceneSettingInfo> sceneSettingInfos = new Select().from(SceneSettingInfo.class).where("device = ?", getId()).execute();
        ArrayList<Integer> sceneIds = new ArrayList<>();
        for (SceneSettingInfo sceneSettingInfo : sceneSettingInfos) {
            if (sceneSettingInfo.getSceneId() != -1) {
                sceneIds.add(sceneSettingInfo.getSceneId());
            } else {
                sceneIds.add(-1);
            }
        }
        return sceneIds;
    }

    /**
     * Removes group memberships of flagged rows before hard-deleting them; any other related rows
     * were already removed by markDeleted.
     */
    public static void removeDeletedBulbs() {
        List<Device> deleted = new Select().from(Device.class).where("isDeleted = ?", 1).execute();
        for (Device bulb : deleted) {
            LightGroup.deleteLightGroupInDevice(bulb);
        }
        new Delete().from(Device.class).where("isDeleted = ?", 1).execute();
    }

    /**
     * Accepts 0 to 1 inclusive and throws NumberFormatException otherwise; the value is not saved.
     */
    public void setBrightness(float brightness) {
        if (brightness < 0 || brightness > 1)
            throw new NumberFormatException("Brightness value should be between 0 to 1");

        this.brightness = brightness;
        Log.d(TAG, String.format("set type %d bulb brightness : %.2f",  this.type, brightness));
    }

    /**
     * Maps a 0–100 progress value to brightness, so 50 gives 0.5.
     */
    public static float brightnessFromProgress(int progress){
        return 1.0f * progress / 100.0f;
    }

    /**
     * Inverse of brightnessFromProgress with rounding, so 0.505 gives 51.
     */
    public static int progressFromBrightness(float brightness){
        return Math.round(brightness * 100.0f);
    }

    /**
     * Splits an ARGB int into 0–255 channels and drops alpha; the values are not saved.
     */
    public void setColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
    }

    public int getColor() {
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    /**
     * Builds an inline IN list, so [4, 9] becomes "bulbId in (4,9)", ordered by bulbId descending;
     * soft-deleted rows are included. A null or empty list returns null rather than an empty list.
     */
    public static List<Device> getLightBulbsFromBulbIds(List<Integer> groupBulbs) {
        List<Device> lightBulbs = null;

        if (groupBulbs != null && groupBulbs.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder("(");
            for (int bulbId : groupBulbs) {
                stringBuilder.append(bulbId).append(",");
            }
            if (groupBulbs.size() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            stringBuilder.append(")");
            lightBulbs = new Select().from(Device.class)
                    .where("bulbId in " + stringBuilder)
                    .orderBy("bulbId DESC").execute();
        }
        return lightBulbs;
    }

    /**
     * Points membership slot index at group newId, updating or creating the LightGroup row keyed
     * by meshDeviceId and index; indexes outside 0 to minGroupSupported − 1 are ignored.
     */
    public void setGroupId(int index, int newId) {
        try {
            if (index >= 0 && index < getMinGroupSupported()) {
                LightGroup lightGroup = LightGroup.getGroupFromLightAndIndex(this.getMeshDeviceId(), index);
                if (lightGroup != null) {
                    lightGroup.setGroupId(newId);
                    lightGroup.save();
                } else {
                    lightGroup = new LightGroup(this.getMeshDeviceId(), index, newId);
                    lightGroup.save();
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Rethrows with a clearer message while keeping the stack trace of the caught
            // exception.
            IndexOutOfBoundsException originalException = new IndexOutOfBoundsException("index must be between 0 and Group membership size.");
            originalException.setStackTrace(e.getStackTrace());
            throw originalException;
        }
    }

    /**
     * A non-null name is trimmed and suffixed with the display number, so " Lamp " with id 0x8003
     * becomes "Lamp 3"; a null name leaves naming to addLightBulb. The models fill only the low
     * bitmap, and the device is saved.
     */
    public static void addBulb(int deviceId, int uuid, String bulbName, long supportedModels) {
        String formattedBulbName = null;
        if (bulbName != null){
            int formattedDeviceId = deviceId - Device.DEVICE_ADDR_BASE;
            formattedBulbName = String.format("%s %d", bulbName.trim(), formattedDeviceId);
        }

        Log.d(TAG, "new light bulb : addDevice is called");
        Device device = new Device(deviceId, formattedBulbName, uuid, supportedModels, 0x00L);
        Device.addLightBulb(device, true);
    }

    /**
     * Stores the group count for one model and keeps minGroupSupported as the smallest positive
     * count. Example: starting at 0, counts 16, then 4, then 8 leave it at 16, 4 and 4. A count of
     * 0 is stored in ModelNum but does not save this device.
     */
    public void setNumSupportedGroups(int meshDeviceId, int num, int modelNo) {
        if (!isModelSupported(modelNo))
            throw new IllegalArgumentException("Specified model is not supported by this device");

        // With no ModelNum rows yet for this mesh id, the minimum restarts from 0 so that the
        // first positive count is taken as is.
        List<ModelNum> modelNumList = ModelNum.getAllInLightBulb(meshDeviceId);
        if (modelNumList.size() == 0) {
            setMinGroupSupported(0);
        }

        storeModelNum(meshDeviceId, modelNo, num);

        List<Integer> groups = this.getGroupIds();
        ArrayList<Integer> newGroups = new ArrayList<>(groups);
        int minGroupSupported = num;
        if (minGroupSupported > 0) {
            if (getMinGroupSupported() == 0) {
                setMinGroupSupported(minGroupSupported);
            } else {
                if (minGroupSupported < getMinGroupSupported()) {
                    setMinGroupSupported(minGroupSupported);
                }
            }
            this.save();
        }
    }

    /**
     * Creates the ModelNum row for this mesh id and model, or updates its count.
     */
    public void storeModelNum(int meshDeviceId, int modelId, int num) {
        ModelNum modelNum = ModelNum.getModelNumInDeviceModel(meshDeviceId, modelId);

        if (modelNum == null) {
            modelNum = new ModelNum(meshDeviceId, modelId, num);
            modelNum.save();
        } else {
            modelNum.setNum(num);
            modelNum.save();
        }
    }

    /**
     * Rebinds this row to a mesh id and model bitmap, clears the high bitmap, marks it connected
     * and paired, and saves. With retrieveLightsState, a light starts at brightness 0 and a power
     * model takes its state from a new PowState.
     */
    public void updateDevice(int meshDeviceId, long supportedModels, boolean retrieveLightsState) {
        Log.d(TAG, "new light bulb : addDevice is called");
        this.setMeshDeviceId(meshDeviceId);
        this.setSupportBitmapLow(supportedModels);
        this.setSupportBitmapHigh(0x00L);
        if (retrieveLightsState) {
            if (isModelSupported(LightModelApi.MODEL_NUMBER)) {
                this.setBrightness(0.0f);
            }
            if (isModelSupported(PowerModelApi.MODEL_NUMBER)) {
                PowState powState = new PowState();
                this.setPowerState(powState.getPower());
            }
        }
        this.setState(Device.STATE_CONNECTED);
        this.setIsPaired(true);
        this.save();
    }

    /**
     * Creates the default timer rows for this device's generation, keyed by bulbId.
     */
    public void initTimers () {
        if (isMesh()) {
            initGen2Timers();
        } else {
            initGen1Timers();
        }
    }

    public void initControllerSettings() {
        // Four rows with positions 1–4 and no group are created unless exactly four already
        // exist. If the count is some other non-zero value, the existing rows stay and the new
        // ones are added next to them.
        if (ControllerSettings.getControllerSettingByDeviceId(bulbId).size() != 4) {
            for (int i = 0; i < 4; i++) {
                int position = i + 1;
                ControllerSettings controllerSetting = new ControllerSettings(bulbId, position, ControllerSettings.DEFAULT_GROUP_ID);
                controllerSetting.save();
            }
        }
    }

    /**
     * Three Timer rows are created unless exactly three already exist; with any other non-zero
     * count, the existing rows stay and the new ones are added next to them.
     */
    private void initGen2Timers() {
        final int GEN2_NUM_TIMER = 3;
        if (Timer.getTimerByBulbId(bulbId).size() != GEN2_NUM_TIMER) {
            // initialize database timers
            for (int i = 0; i < GEN2_NUM_TIMER; i++) {
                Timer timer = new Timer(i, this, Utils.createDate(0, 0), Utils.createDate(0, 0), 127);
                timer.save();
            }
        }
    }

    /**
     * Creates seven Gen1Timer rows in slots 0–6, dated today through six days ahead, with both
     * statuses off and default times, unless exactly seven already exist.
     */
    private void initGen1Timers() {
        if (Gen1Timer.getGen1TimerByBulbId(bulbId).size() != GEN1_NUM_TIMER) {
            MutableDateTime now = MutableDateTime.now();
            for (int i = 0; i < GEN1_NUM_TIMER; i++) {
                Gen1Timer setting = Gen1Timer.newGen1Timer(this);
                setting.slot = i;
                setting.status = Gen1Timer.Status.Off;
                setting.offstatus = Gen1Timer.Status.Off;
                setting.duration = Gen1Timer.Duration.Slow;
                setting.date = now.toDate();
                setting.time = Gen1Timer.getDefaultTime();
                setting.offtime = Gen1Timer.getOffDefaultTime();
                setting.save();
                now.addDays(1);
            }
        }
    }

    /**
     * One entry per stored membership in sorted order, -1 for a null group, then padded with -1 up
     * to minGroupSupported. Example: two memberships with a minimum of 4 give [g1, g2, -1, -1];
     * extra memberships beyond the minimum are not trimmed.
     */
    public ArrayList<Integer> getLightBulbGroupMembers () {
        List<LightGroup> lightGroups = LightGroup.getSortedGroupListFromLight(this);

        ArrayList<Integer> groups = new ArrayList<>();

        for (LightGroup lightGroup : lightGroups) {
            int currGroupId = -1;
            if (lightGroup.getGroup() != null) {
                currGroupId = lightGroup.getGroupId();
            }
            groups.add(currGroupId);
        }

        // add the null group members
        int difference = getMinGroupSupported() - groups.size();
        if (difference > 0) {
            for (int i = 0; i < difference; i++) {
                groups.add(-1);
            }
        }
        return groups;
    }

    /**
     * RGBW devices get the fixed colour literal and all other types get white; the colour is set
     * in memory only.
     */
    public void setDefaultColor () {
        if(type == Device.BulbTypeRGBW){
            setColor(Color.parseColor("#FFD700"));
        }else {
            setColor(Color.WHITE);
        }
    }

    public enum DimmingCurve {
        DIMMING_CURVE_1(1), DIMMING_CURVE_2(2), DIMMING_CURVE_3(3),DIMMING_CURVE_4(4),DIMMING_CURVE_5(5);
        public final int value;

        DimmingCurve (int val) {
            value = val;
        }

        /**
         * Values 2–5 select the matching curve, and any other value, including 0 and negatives,
         * falls back to curve 1.
         */
        public static DimmingCurve getCurveFromValue(int val){
            DimmingCurve curve;
            switch (val){
                case 2:
                    curve = DimmingCurve.DIMMING_CURVE_2;
                    break;
                case 3:
                    curve = DimmingCurve.DIMMING_CURVE_3;
                    break;
                case 4:
                    curve = DimmingCurve.DIMMING_CURVE_4;
                    break;
                case 5:
                    curve = DimmingCurve.DIMMING_CURVE_5;
                    break;
                default:
                    curve = DimmingCurve.DIMMING_CURVE_1;
            }
            return curve;
        }

        @Override
        public String toString(){
            return "Dimming Mode " + value;
        }
    }

    /**
     * In-memory filter that keeps the input order and leaves the list passed in unchanged.
     */
    public static ArrayList<Device> getAllDeviceOfTypeFromList (List<Device> devices, int deviceType) {
        ArrayList<Device> selected = new ArrayList<>();
        for(Device device : devices) {
            if (device.getType() == deviceType)
                selected.add(device);
        }
        return selected;
    }
}
