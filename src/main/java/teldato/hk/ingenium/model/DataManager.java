package teldato.hk.ingenium.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Process-wide holder of lookup maps and bulb firmware checks; call initInstance before
 * getInstance, or getInstance returns null.
 */
public class DataManager {

    public SparseIntArray mDeviceIdtoUuidHash;
    public SparseArray<String> mUuidHashToAppearance;

    /**
     * Models waiting for a group query, handled first in, first out.
     */
    public Queue<Integer> mModelsToQueryForGroups = new LinkedList<>();

    private Context mContext;


    private static DataManager instance;

    private DataManager(Context context) {
        this.mContext = context;
        mDeviceIdtoUuidHash = new SparseIntArray();
        mUuidHashToAppearance = new SparseArray<>();

    }

    /**
     * Only the first call keeps its context; later calls are ignored.
     */
    public static void initInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
    }

    public static DataManager getInstance() {
        return instance;
    }

    public void setAllLightBulbStatus(int status) {
        // Only generation-2 bulbs are changed, and each is saved on its own.
        List<Device> devices = Device.getBulbsOfGeneration(Device.BULB_GENERATION_TWO);
        for (Device bulb : devices) {
            bulb.setState(status);
            bulb.save();
        }
    }

    /**
     * @param type BulbType in string form
     * @return Bulb type in in int
     */
    public int convertTypeStringToInt(String type) {
        // Unknown names map to 0, which updateLightBulbVersion treats as "skip"; a null type
        // throws.
        return type.equals("STDW") ? Device.BulbTypeSTDWhite : type.equals("DTW") ? Device.BulbTypeDTW
                : type.equals("RGBW") ? Device.BulbTypeRGBW : type.equals("CCT") ? Device.BulbTypeCCT
                : type.equals("Remote") ? Device.BulbTypeController : 0;
    }

    /**
     * @param type BulbType in int
     * @return Bulb type in in String
     */
    public String convertTypeIntToString(int type) {
        // Not the exact reverse of the string mapping: 11 also gives "Remote", and any unknown
        // number gives "STDW", so this never returns null.
        switch (type) {
            case Device.BulbTypeSTDWhite:
                return "STDW";
            case Device.BulbTypeDTW:
                return "DTW";
            case Device.BulbTypeRGBW:
                return "RGBW";
            case Device.BulbTypeCCT:
                return "CCT";
            case Device.BulbTypeController:
            case Device.BulbTypeController2:
                return "Remote";
            default:
                return "STDW";
        }
    }

    public void updateLightBulbVersion(String type, FirmwareInfo info) {
        int lightBulbType = convertTypeStringToInt(type);
        updateLightBulbVersion(lightBulbType, info);
    }

    /**
     * Check bulbs for update in local database.
     */
    public void markBulbsAsNeededToUpdate() {
        List<FirmwareInfo> infos = FirmwareInfo.getAllFirmwareInfo();
        for (FirmwareInfo info : infos) {
            updateLightBulbVersion(info.deviceType, info);
        }
    }

    /**
     * @param type BulbType
     * @param info Firmware info for this type of bulb if available
     */
    public void updateLightBulbVersion(int type, FirmwareInfo info) {
        // At most one broadcast is sent, however many bulbs need an update.
        boolean needUpgrade = false;
        // Type 0 means the name was not recognised, so no bulb is touched.
        if (type != 0) {
            List<Device> devices = Device.getBulbsOfType(type);
            for (Device bulb : devices) {
                if (hasAvailableUpdate(info, bulb.firmwareVersion)) {
                    bulb.updateAvailable = true;
                    bulb.save();
                    needUpgrade = true;
                }
            }
            if (needUpgrade) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                Intent intent = new Intent(Constants.BROADCAST_FIRMWARE_UPGRADE);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * Check if the there is any new firmware update for bulb.
     */
    boolean hasAvailableUpdate(FirmwareInfo info, String bulbVer) {
        boolean hasUpdate = false;
        // A bulb with no version or reported as "Unknown", missing info, or status 0 never counts
        // as updatable.
        if (bulbVer != null && !bulbVer.equals("Unknown") && (info != null && info.status != 0)) {
            String latestVer = info.version;
            // Any difference counts, so an older server version than the bulb also reports an
            // update.
            if (!latestVer.equals(bulbVer)) {
                hasUpdate = true;
            }
        }

        return hasUpdate;
    }

    /**
     * @param type Bulb type
     * @return Return new firmware version of a specific bulb type
     */
    public String getNewFirmwareVersion(int type) {
        String typeString = convertTypeIntToString(type);
        // Always true, since the conversion never returns null.
        if (typeString != null) {
            FirmwareInfo firmwareInfo = FirmwareInfo.getFirmwareInfo(typeString);
            if (firmwareInfo != null) {
                return firmwareInfo.version;
            }
        }
        // "0" is returned when no firmware info exists for the type.
        return "0";
    }

    /**
     * Return the next available group id.
     *
     * @return Next available group id.
     */
    public int nextGroupId() {
        SharedPreferences pref = mContext.getSharedPreferences("temp", Context.MODE_PRIVATE);
        int maxGroupNum = 511;
        // With no saved value the start is random in 0..510, so the first id is 1..511.
        int nextGroupId = pref.getInt(Constants.JSON_KEY_CONFIG_NextGroupID, (int) (Math.random()*maxGroupNum)) + 1;
        // Ids stay in 1..511: a stored 511 becomes 512 and wraps back to 1.
        if (nextGroupId > maxGroupNum) {
            nextGroupId -= maxGroupNum;
        }
        // Saved with commit so the id is written before it is handed out, keeping later calls from
        // reusing it.
        pref.edit().putInt(Constants.JSON_KEY_CONFIG_NextGroupID, nextGroupId).commit();
        return nextGroupId;
    }

    /**
     * @return Return if a bulb can perform an update
     */
    public boolean canPerformUpdate(Device bulb) {
        // Unknown types fall back to "STDW" firmware info.
        String typeString = convertTypeIntToString(bulb.getType());
        FirmwareInfo info = FirmwareInfo.getFirmwareInfoByType(typeString);
        return hasAvailableUpdate(info, bulb.firmwareVersion);
    }
}
