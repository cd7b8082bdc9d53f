package teldato.hk.ingenium.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.calterex.mesh.AssociationFailedException;
import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.FirmwareModelApi;
import com.calterex.mesh.GroupModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PowerModelApi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.ModelNum;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.database.Timer;
import teldato.hk.ingenium.other.Appearance;
import teldato.hk.ingenium.other.ScanInfo;

/**
 * Bulb manager for mesh (generation 2) lamps, through a bound com.calterex.mesh.MeshService; call
 * initInstance before getInstance, or getInstance returns null.
 * <p>
 * What no mesh model covers goes as data, whose first byte says what follows. These codes are
 * chosen here, and the stand-in lamps use the same:
 * <ul>
 * <li>DATA_SWITCH_MODE, then 1 (switch) or 0 (dimmer): sent to a dimmer as a data stream;</li>
 * <li>DATA_LAMP_STATE, then the power state (PowerModelApi.PowerState ordinal) and the level: a
 * change made at the lamp itself, which the lamp sends as a block of data;</li>
 * <li>DATA_TIMERS, then for each timer its slot (Timer.timerId), flags (bit 0 enabled, bit 1 on at
 * the start time, bit 2 off at the end time, bit 3 repeat), start hour and minute, end hour and
 * minute, and weekdays (bit i: day i, Sunday 0, as Timer.dayOfWeek): sent to a lamp;</li>
 * <li>DATA_CONTROLLER_GROUP, then a button (1 to 4) and a group id (2 bytes, little-endian;
 * ControllerSettings.DEFAULT_GROUP_ID for none): sent to a remote controller.</li>
 * </ul>
 * A lamp in a group holds, in one group slot of each of its models, the group's address for its
 * type (groupAddress), so that a group command for one type reaches only the lamps of that type.
 */
public class ServiceManager extends BaseBulbManager {
    private static final byte DATA_SWITCH_MODE = 0x01;
    private static final byte DATA_LAMP_STATE = 0x02;
    private static final byte DATA_TIMERS = 0x03;
    private static final byte DATA_CONTROLLER_GROUP = 0x04;
    /**
     * Group ids run from 1 to 511 (DataManager.nextGroupId): each lamp type has a block of this
     * many group addresses from Group.GROUP_ADDR_BASE.
     */
    private static final int GROUP_IDS_PER_TYPE = 4 * Group.GROUP_INCREMENT;
    /** How often the scanned lamps are checked for having gone quiet (ScanInfo). */
    private static final long SCAN_INFO_CHECK_MS = 1000;
    private static ServiceManager instance;

    private Context mContext;
    private MeshService mService;
    private boolean mBound;
    private boolean mBridgeConnected;
    /** Unassociated lamps heard while discovering, by UUID hash. */
    private final SparseArray<ScanInfo> mScanInfos = new SparseArray<>();
    /** The lamp being paired, until MegamanBleManager.onPaired. */
    private Device mPairingBulb;
    /** The lamp whose group counts are being read, model by model. */
    private Device mGroupsBulb;
    /** Group membership requests, handled one at a time in the order made. */
    private final Queue<GroupRequest> mGroupRequests = new LinkedList<>();
    /** Mesh request ids of the first group request's group id settings not yet answered. */
    private final Set<Integer> mGroupIdRequests = new HashSet<>();
    /** Mesh request ids of the timer data not yet acknowledged. */
    private final Set<Integer> mTimerRequests = new HashSet<>();

    /** Adds a bulb to a group or removes it; slot is the bulb's group slot, found when sent. */
    private static class GroupRequest {
        final Device bulb;
        final Group group;
        final boolean add;
        int slot;

        GroupRequest(Device bulb, Group group, boolean add) {
            this.bulb = bulb;
            this.group = group;
            this.add = add;
        }
    }

    /**
     * Receives the mesh service's messages.
     */
    private final Handler mMeshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            MegamanBleManager manager = MegamanBleManager.getInstance();
            switch (msg.what) {
                case MeshService.MESSAGE_LE_CONNECTED:
                    mBridgeConnected = true;
                    manager.notifyBridgeConnected(mContext);
                    setLampsState(Device.STATE_CONNECTED);
                    for (Device bulb : Device.getBulbsOfGeneration(Device.BULB_GENERATION_TWO)) {
                        FirmwareModelApi.getVersionInfo(bulb.getMeshDeviceId());
                    }
                    break;
                case MeshService.MESSAGE_LE_DISCONNECTED:
                case MeshService.MESSAGE_LE_DISCONNECT_COMPLETE:
                    if (data.getInt(MeshService.EXTRA_NUM_CONNECTIONS) == 0) {
                        mBridgeConnected = false;
                        manager.notifyBridgeDisconnected(mContext);
                        setLampsState(Device.STATE_UNKNOWN);
                    }
                    break;
                case MeshService.MESSAGE_REQUEST_BT:
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.SERVICE_REQUEST_BT));
                    break;
                case MeshService.MESSAGE_DEVICE_DISCOVERED:
                    scanned(data.getInt(MeshService.EXTRA_UUIDHASH_31), null, data.getParcelable(MeshService.EXTRA_UUID).toString());
                    break;
                case MeshService.MESSAGE_DEVICE_APPEARANCE:
                    scanned(data.getInt(MeshService.EXTRA_UUIDHASH_31), new Appearance(
                            data.getByteArray(MeshService.EXTRA_APPEARANCE), data.getString(MeshService.EXTRA_SHORTNAME).trim()), null);
                    break;
                case MeshService.MESSAGE_ASSOCIATING_DEVICE:
                    manager.postPairingProgress(mPairingBulb.bulbId, data.getInt(MeshService.EXTRA_PROGRESS_INFORMATION), mContext);
                    break;
                case MeshService.MESSAGE_DEVICE_ASSOCIATED:
                    Config config = Config.getConfig();
                    config.setNextDeviceIndex(data.getInt(MeshService.EXTRA_DEVICE_ID));
                    config.save();
                    ConfigModelApi.getInfo(data.getInt(MeshService.EXTRA_DEVICE_ID), ConfigModelApi.DeviceInfo.MODEL_LOW);
                    break;
                case MeshService.MESSAGE_CONFIG_DEVICE_INFO:
                    // The default name is given from the models (Device.addLightBulb).
                    mPairingBulb.setName(null);
                    mPairingBulb.updateDevice(data.getInt(MeshService.EXTRA_DEVICE_ID), data.getLong(MeshService.EXTRA_DEVICE_INFORMATION), true);
                    mPairingBulb.setDefaultColor();
                    Device.addLightBulb(mPairingBulb, true);
                    getGroupModelNumIds(mPairingBulb);
                    break;
                case MeshService.MESSAGE_GROUP_NUM_GROUPIDS:
                    mGroupsBulb.setNumSupportedGroups(mGroupsBulb.getMeshDeviceId(), data.getByte(MeshService.EXTRA_NUM_GROUP_IDS),
                            DataManager.getInstance().mModelsToQueryForGroups.poll());
                    queryNextModelGroups();
                    break;
                case MeshService.MESSAGE_GROUP_MODEL_GROUPID:
                    if (mGroupIdRequests.remove(data.getInt(MeshService.EXTRA_MESH_REQUEST_ID)) && mGroupIdRequests.isEmpty()) {
                        groupRequestDone(true, null);
                    }
                    break;
                case MeshService.MESSAGE_FIRMWARE_VERSION:
                    firmwareVersion(data.getInt(MeshService.EXTRA_DEVICE_ID),
                            data.getInt(MeshService.EXTRA_VERSION_MAJOR) + "." + data.getInt(MeshService.EXTRA_VERSION_MINOR));
                    break;
                case MeshService.MESSAGE_DATA_SENT:
                    if (mTimerRequests.remove(data.getInt(MeshService.EXTRA_MESH_REQUEST_ID)) && mTimerRequests.isEmpty()) {
                        manager.notifyTimerSet(mContext, true, false);
                    }
                    break;
                case MeshService.MESSAGE_POWER_STATE:
                    lampState(data.getInt(MeshService.EXTRA_DEVICE_ID), data.getByte(MeshService.EXTRA_POWER_STATE), -1);
                    break;
                case MeshService.MESSAGE_LIGHT_STATE:
                    lampState(data.getInt(MeshService.EXTRA_DEVICE_ID), data.getByte(MeshService.EXTRA_POWER_STATE),
                            data.getByte(MeshService.EXTRA_LEVEL) & 0xff);
                    break;
                case MeshService.MESSAGE_RECEIVE_BLOCK_DATA:
                    byte[] block = data.getByteArray(MeshService.EXTRA_DATA);
                    if (block[0] == DATA_LAMP_STATE) {
                        lampState(data.getInt(MeshService.EXTRA_DEVICE_ID), block[1], block[2] & 0xff);
                    }
                    break;
                case MeshService.MESSAGE_TIMEOUT:
                    int expected = data.getInt(MeshService.EXTRA_EXPECTED_MESSAGE);
                    if (expected == MeshService.MESSAGE_DEVICE_ASSOCIATED || expected == MeshService.MESSAGE_CONFIG_DEVICE_INFO
                            || expected == MeshService.MESSAGE_GROUP_NUM_GROUPIDS) {
                        DataManager.getInstance().mModelsToQueryForGroups.clear();
                        paired(false, null);
                    }
                    int request = data.getInt(MeshService.EXTRA_MESH_REQUEST_ID);
                    if (mGroupIdRequests.remove(request)) {
                        mGroupIdRequests.clear();
                        groupRequestDone(false, mGroupRequests.peek().bulb.getName() + " did not answer");
                    } else if (mTimerRequests.remove(request)) {
                        mTimerRequests.clear();
                        manager.notifyTimerSet(mContext, false, false);
                    }
                    break;
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            final MeshService service = ((MeshService.LocalBinder) iBinder).getService();
            mService = service;
            mService.setHandler(mMeshHandler);
            mService.setLeScanCallback(new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    service.processMeshAdvert(device, scanRecord, rssi);
                }
            });
            // Values stored while unbound (e.g. by an import) are applied here; a new network
            // gets a pass phrase of its own.
            Config config = Config.getConfig();
            if (config.getNetworkID() == null || config.getNetworkID().length() == 0) {
                config.setNetworkID(UUID.randomUUID().toString().substring(0, 8));
                config.save();
            }
            mService.setNetworkPassPhrase(config.getNetworkID());
            mService.setNextDeviceId(config.getNextDeviceIndex() + 1);
            connectBridge();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
        }
    };

    private final Runnable mScanInfoCheck = new Runnable() {
        @Override
        public void run() {
            for (int i = mScanInfos.size() - 1; i >= 0; i--) {
                ScanInfo info = mScanInfos.valueAt(i);
                if (!info.isInfoValid()) {
                    mScanInfos.removeAt(i);
                    Device bulb = unpairedBulb(info.uuidHash);
                    if (bulb != null) {
                        bulb.delete();
                        MegamanBleManager.getInstance().scannedDeviceUpdated(mContext);
                    }
                }
            }
            mMeshHandler.postDelayed(this, SCAN_INFO_CHECK_MS);
        }
    };

    public static void initInstance(Context ctx) {
        if (instance == null) {
            instance = new ServiceManager(ctx);
        }
    }

    public static ServiceManager getInstance() {
        return instance;
    }

    private ServiceManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Binds the mesh service, which then connects to a bridge; once bound, connects again to a
     * bridge if none is connected.
     */
    public void connect() {
        if (!mBound) {
            Intent intent = new Intent(mContext, MeshService.class);
            mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else if (mService != null && !mBridgeConnected) {
            connectBridge();
        }
    }

    private void connectBridge() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.SERVICE_CONNECTING_BRIDGE));
        mService.autoConnect(1, 10000, 1000, 0);
    }

    /**
     * Drops the bridge; the service stays bound, and connect() connects again.
     */
    public void disconnect() {
        if (mService != null) {
            mBridgeConnected = false;
            mService.disconnectBridge();
        }
    }

    public void destroy() {
        disconnect();
        if (mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
            mService = null;
        }
    }

    public void discoverDevices(boolean enable) {
        if (mService != null) {
            mService.setDeviceDiscoveryFilterEnabled(enable);
        }
    }

    public void startCheckingScanInfo() {
        mMeshHandler.postDelayed(mScanInfoCheck, SCAN_INFO_CHECK_MS);
    }

    public void stopCheckingScanInfo() {
        mMeshHandler.removeCallbacks(mScanInfoCheck);
    }

    /**
     * A UUID or appearance advert of an unassociated lamp: once its appearance is known, the lamp
     * is listed as an unpaired bulb of its type (the appearance is the Device type number).
     */
    private void scanned(int uuidHash, Appearance appearance, String uuid) {
        ScanInfo info = mScanInfos.get(uuidHash);
        if (info == null) {
            info = new ScanInfo(uuid, uuidHash);
            mScanInfos.put(uuidHash, info);
        }
        if (uuid != null) {
            info.uuid = uuid;
        }
        info.updated();
        if (appearance != null) {
            info.setAppearance(appearance);
        }
        if (info.getAppearance() != null && unpairedBulb(uuidHash) == null) {
            Device bulb = new Device(uuidHash, info.getAppearance().mShortName, false);
            bulb.setGeneration(Device.BULB_GENERATION_TWO);
            bulb.setType(new BigInteger(1, info.getAppearance().mAppearanceCode).intValue());
            if (info.uuid != null) {
                // No mesh message carries a lamp's Bluetooth address, which the firmware upgrade
                // connects to: it is taken to be the last 6 bytes of the lamp's UUID.
                bulb.address = info.uuid.substring(24).toUpperCase().replaceAll("(..)(?!$)", "$1:");
            }
            bulb.save();
            MegamanBleManager.getInstance().scannedDeviceUpdated(mContext);
        }
    }

    private static Device unpairedBulb(int uuidHash) {
        for (Device bulb : Device.getUnpairedUndeletedBulbs(Device.BULB_GENERATION_TWO)) {
            if (bulb.getUuidHash() == uuidHash) {
                return bulb;
            }
        }
        return null;
    }

    private void setLampsState(int state) {
        DataManager.getInstance().setAllLightBulbStatus(state);
        MegamanBleManager.getInstance().notifyStateUpdate(mContext);
    }

    /**
     * A power state, or a power state and level (level -1: none), that a lamp reported.
     */
    private void lampState(int meshDeviceId, int powerState, int level) {
        Device bulb = Device.getBulb(meshDeviceId);
        if (bulb == null) {
            return;
        }
        bulb.setPowerState(powerState == PowerModelApi.PowerState.OFF.ordinal() ? Device.POWER_OFF : Device.POWER_ON);
        if (level >= 0) {
            bulb.setBrightness(level / (float) LightModelApi.MAX_LEVEL);
        }
        bulb.save();
        Intent intent = new Intent(Constants.SERVICE_POWER_STATE);
        intent.putExtra(Constants.DEVICE_ID, meshDeviceId);
        intent.putExtra(Constants.IS_SCENE, false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        MegamanBleManager.getInstance().notifyStateUpdate(mContext);
    }

    private void paired(boolean result, String message) {
        if (mPairingBulb != null) {
            int bulbId = mPairingBulb.bulbId;
            if (result) {
                FirmwareModelApi.getVersionInfo(mPairingBulb.getMeshDeviceId());
            }
            mPairingBulb = null;
            MegamanBleManager.getInstance().onPaired(bulbId, result, message, mContext);
        }
    }

    /**
     * A lamp's firmware version, "major.minor" as the firmware catalogue writes versions: an update
     * is available when the catalogue's downloaded image for its type has another version.
     */
    private void firmwareVersion(int meshDeviceId, String version) {
        Device bulb = Device.getBulb(meshDeviceId);
        if (bulb == null) {
            return;
        }
        FirmwareInfo info = FirmwareInfo.getFirmwareInfo(DataManager.getInstance().convertTypeIntToString(bulb.getType()));
        bulb.firmwareVersion = version;
        bulb.updateAvailable = DataManager.getInstance().hasAvailableUpdate(info, version);
        bulb.save();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.BROADCAST_FIRMWARE_UPGRADE));
    }

    private static byte level(float brightness) {
        return (byte) Math.round(brightness * LightModelApi.MAX_LEVEL);
    }

    @Override
    public void pairBulb(Device bulb) {
        mPairingBulb = bulb;
        try {
            mService.associateDevice(bulb.getUuidHash(), 0, false);
        } catch (AssociationFailedException e) {
            paired(false, e.getMessage());
        }
    }

    /**
     * Reads the number of group ids of each model the bulb supports, one model after the other.
     */
    @Override
    public void getGroupModelNumIds(Device bulb) {
        mGroupsBulb = bulb;
        Queue<Integer> models = DataManager.getInstance().mModelsToQueryForGroups;
        models.clear();
        for (int model = 0; model < 64; model++) {
            if (bulb.isModelSupported(model)) {
                models.add(model);
            }
        }
        queryNextModelGroups();
    }

    private void queryNextModelGroups() {
        Integer model = DataManager.getInstance().mModelsToQueryForGroups.peek();
        if (model != null) {
            GroupModelApi.getNumModelGroupIds(mGroupsBulb.getMeshDeviceId(), model);
        } else {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.BROADCAST_GROUP_MODEL_NUM_IDS));
            paired(true, null);
        }
    }

    @Override
    public void turnOnBulb(Device bulb) {
        PowerModelApi.setState(bulb.getMeshDeviceId(), PowerModelApi.PowerState.ON, true);
    }

    @Override
    public void turnOffBulb(Device bulb) {
        PowerModelApi.setState(bulb.getMeshDeviceId(), PowerModelApi.PowerState.OFF, true);
    }

    @Override
    public void changeBulbBrightness(Device bulb, float brightness) {
        LightModelApi.setLevel(bulb.getMeshDeviceId(), level(brightness), false);
    }

    /**
     * The lamp forgets the network, then the bulb is deleted.
     */
    @Override
    public void resetBulb(Device bulb) {
        ConfigModelApi.resetDevice(bulb.getMeshDeviceId());
        MegamanBleManager.getInstance().onBulbReset(bulb, true, mContext);
    }

    public void setNextReceivedDeviceId(int id) {
        if (mService != null) {
            mService.setNextDeviceId(id);
        }
    }

    public void setNetworkID(String networkId) {
        if (mService != null) {
            mService.setNetworkPassPhrase(networkId);
        }
    }

    /**
     * The mesh address that the lamps of one type in a group answer to.
     */
    static int groupAddress(Group group, int deviceType) {
        return Group.GROUP_ADDR_BASE + deviceType * GROUP_IDS_PER_TYPE + group.getgId();
    }

    /**
     * The bulb's group slot that holds the group id given (-1: the first free slot), or -1 if none.
     */
    static int groupSlot(Device bulb, int groupId) {
        int[] slots = new int[bulb.getMinGroupSupported()];
        Arrays.fill(slots, -1);
        for (LightGroup link : LightGroup.getSortedGroupListFromLight(bulb)) {
            if (link.getGroup() != null) {
                slots[link.getGroupIndex()] = link.getGroupId();
            }
        }
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == groupId) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public void addBulbToGroup(Device bulb, Group group) {
        mGroupRequests.add(new GroupRequest(bulb, group, true));
        if (mGroupRequests.size() == 1) {
            sendGroupRequest();
        }
    }

    @Override
    public void removeBulbFromGroup(Device bulb, Group group) {
        mGroupRequests.add(new GroupRequest(bulb, group, false));
        if (mGroupRequests.size() == 1) {
            sendGroupRequest();
        }
    }

    /**
     * Puts the group's address (0 to remove it) into the bulb's slot of each of its models that
     * holds group ids.
     */
    private void sendGroupRequest() {
        GroupRequest request = mGroupRequests.peek();
        request.slot = groupSlot(request.bulb, request.add ? -1 : request.group.getgId());
        if (request.slot == -1) {
            groupRequestDone(false, request.bulb.getName() + (request.add ? " has no free group slot" : " is not in this group"));
            return;
        }
        int address = request.add ? groupAddress(request.group, request.bulb.getType()) : 0;
        for (ModelNum model : ModelNum.getAllInLightBulb(request.bulb.getMeshDeviceId())) {
            if (model.getNum() > request.slot) {
                mGroupIdRequests.add(GroupModelApi.setModelGroupId(request.bulb.getMeshDeviceId(), model.getModelId(), request.slot, address));
            }
        }
    }

    /**
     * Stores the slot of the first group request, reports it with the one broadcast the group
     * screens advance on, and sends the next request.
     */
    private void groupRequestDone(boolean result, String message) {
        GroupRequest request = mGroupRequests.poll();
        if (result) {
            request.bulb.setGroupId(request.slot, request.add ? request.group.getgId() : 0);
        }
        MegamanBleManager.getInstance().groupUpdated(request.bulb.getUuidHash(), result, message, mContext);
        if (!mGroupRequests.isEmpty()) {
            sendGroupRequest();
        }
    }

    /**
     * The types of the group's mesh lamps.
     */
    private static List<Integer> meshTypes(Group group) {
        List<Integer> types = new ArrayList<>();
        for (Device bulb : LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_TWO)) {
            if (!types.contains(bulb.getType())) {
                types.add(bulb.getType());
            }
        }
        return types;
    }

    public void turnOnGroup(Group group, int deviceType) {
        PowerModelApi.setState(groupAddress(group, deviceType), PowerModelApi.PowerState.ON, false);
        changeGroupBrightness(group, deviceType, group.getBrightness(deviceType));
    }

    @Override
    public void turnOffGroup(Group group) {
        for (int type : meshTypes(group)) {
            turnOffGroup(group, type);
        }
    }

    public void turnOffGroup(Group group, int deviceType) {
        PowerModelApi.setState(groupAddress(group, deviceType), PowerModelApi.PowerState.OFF, false);
    }

    /**
     * Switches on every lamp of the group at the brightness: MegamanBleManager.turnOnGroup sends
     * only this to mesh lamps.
     */
    @Override
    public void changeGroupBrightness(Group group, float brightness) {
        for (int type : meshTypes(group)) {
            PowerModelApi.setState(groupAddress(group, type), PowerModelApi.PowerState.ON, false);
            changeGroupBrightness(group, type, brightness);
        }
    }

    public void changeGroupBrightness(Group group, int deviceType, float brightness) {
        LightModelApi.setLevel(groupAddress(group, deviceType), level(brightness), false);
    }

    public void setRGBColor(Device bulb, int color) {
        LightModelApi.setRgb(bulb.getMeshDeviceId(), (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color),
                level(bulb.getBrightness()), 0, false);
    }

    public void setRGBColor(Group group, int deviceType, int color) {
        LightModelApi.setRgb(groupAddress(group, deviceType), (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color),
                level(group.getBrightness(deviceType)), 0, false);
    }

    /**
     * Sets each mesh lamp of the scene as stored: off, or on at its brightness and, for an RGBW
     * lamp, in its colour or white.
     */
    @Override
    public void applyScene(Scene scene) {
        for (SceneSettingInfo setting : SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId())) {
            Device bulb = setting.getBulb();
            if (bulb.generation == Device.BULB_GENERATION_ONE) {
                continue;
            }
            bulb.setPowerState(setting.getPowState());
            if (setting.getPowState() == Device.POWER_ON) {
                bulb.setBrightness(setting.getBrightness());
                turnOnBulb(bulb);
                if (bulb.getType() == Device.BulbTypeRGBW) {
                    bulb.setMode(setting.getMode());
                    if (setting.getMode() == Device.MODE_RGB) {
                        bulb.setColor(setting.getColor());
                    }
                    setRGBColor(bulb, setting.getMode() == Device.MODE_RGB ? setting.getColor() : Color.WHITE);
                } else {
                    changeBulbBrightness(bulb, setting.getBrightness());
                }
            } else {
                turnOffBulb(bulb);
            }
            bulb.save();
        }
        MegamanBleManager.getInstance().notifyStateUpdate(mContext);
    }

    /**
     * Sends the timers to the lamp; MegamanBleManager.notifyTimerSet follows once every lamp sent
     * timers to has them.
     */
    @Override
    public void setTimer(Device bulb, ArrayList<Timer> timers) {
        byte[] data = new byte[1 + 7 * timers.size()];
        data[0] = DATA_TIMERS;
        Calendar time = Calendar.getInstance();
        for (int i = 0; i < timers.size(); i++) {
            Timer timer = timers.get(i);
            int at = 1 + 7 * i;
            data[at] = (byte) timer.getTimerId();
            data[at + 1] = (byte) ((timer.isTimerEnable() ? 1 : 0) | (timer.isEnablePowerOn() ? 2 : 0)
                    | (timer.isEnablePowerOff() ? 4 : 0) | (timer.isRepeat() ? 8 : 0));
            time.setTime(timer.getStartTime());
            data[at + 2] = (byte) time.get(Calendar.HOUR_OF_DAY);
            data[at + 3] = (byte) time.get(Calendar.MINUTE);
            time.setTime(timer.getEndTime());
            data[at + 4] = (byte) time.get(Calendar.HOUR_OF_DAY);
            data[at + 5] = (byte) time.get(Calendar.MINUTE);
            data[at + 6] = (byte) timer.getDayOfWeek();
        }
        mTimerRequests.add(DataModelApi.sendData(bulb.getMeshDeviceId(), data));
    }

    /**
     * Sends timer slotNum of each mesh lamp of the group to that lamp.
     */
    @Override
    public void setGroupTimer(Group group, int slotNum) {
        for (Device bulb : LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_TWO)) {
            ArrayList<Timer> timers = new ArrayList<>();
            timers.add(Timer.getTimerAtIndexForBulb(bulb, slotNum));
            setTimer(bulb, timers);
        }
    }

    public void changeDimmerToSwitch(Device dimmer) {
        DataModelApi.sendData(dimmer.getMeshDeviceId(), new byte[] {DATA_SWITCH_MODE, 1});
        dimmer.setType(Device.BulbTypeSwitch);
        dimmer.save();
    }

    /**
     * Binds button position (1 to 4) of a remote controller to a group.
     */
    public void sendControllerGroupCmd(int meshDeviceId, long groupId, int position) {
        DataModelApi.sendData(meshDeviceId, new byte[] {DATA_CONTROLLER_GROUP, (byte) position, (byte) groupId, (byte) (groupId >> 8)});
    }

    public void sendControllerForgetCmd(int meshDeviceId, int position) {
        sendControllerGroupCmd(meshDeviceId, ControllerSettings.DEFAULT_GROUP_ID, position);
    }
}
