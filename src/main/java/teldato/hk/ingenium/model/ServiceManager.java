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
import com.calterex.mesh.GroupModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PowerModelApi;

import java.math.BigInteger;
import java.util.Queue;
import java.util.UUID;

import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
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
 * change made at the lamp itself, which the lamp sends as a block of data.</li>
 * </ul>
 */
public class ServiceManager extends BaseBulbManager {
    private static final byte DATA_SWITCH_MODE = 0x01;
    private static final byte DATA_LAMP_STATE = 0x02;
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
                    scanned(data.getInt(MeshService.EXTRA_UUIDHASH_31), null);
                    break;
                case MeshService.MESSAGE_DEVICE_APPEARANCE:
                    scanned(data.getInt(MeshService.EXTRA_UUIDHASH_31), new Appearance(
                            data.getByteArray(MeshService.EXTRA_APPEARANCE), data.getString(MeshService.EXTRA_SHORTNAME).trim()));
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
                    Device.addLightBulb(mPairingBulb, true);
                    getGroupModelNumIds(mPairingBulb);
                    break;
                case MeshService.MESSAGE_GROUP_NUM_GROUPIDS:
                    mGroupsBulb.setNumSupportedGroups(mGroupsBulb.getMeshDeviceId(), data.getByte(MeshService.EXTRA_NUM_GROUP_IDS),
                            DataManager.getInstance().mModelsToQueryForGroups.poll());
                    queryNextModelGroups();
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
    private void scanned(int uuidHash, Appearance appearance) {
        ScanInfo info = mScanInfos.get(uuidHash);
        if (info == null) {
            info = new ScanInfo(null, uuidHash);
            mScanInfos.put(uuidHash, info);
        }
        info.updated();
        if (appearance != null) {
            info.setAppearance(appearance);
        }
        if (info.getAppearance() != null && unpairedBulb(uuidHash) == null) {
            Device bulb = new Device(uuidHash, info.getAppearance().mShortName, false);
            bulb.setGeneration(Device.BULB_GENERATION_TWO);
            bulb.setType(new BigInteger(1, info.getAppearance().mAppearanceCode).intValue());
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
            mPairingBulb = null;
            MegamanBleManager.getInstance().onPaired(bulbId, result, message, mContext);
        }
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

    public void turnOnGroup(Group group, int deviceType) {
    }

    public void turnOffGroup(Group group, int deviceType) {
    }

    public void changeGroupBrightness(Group group, int deviceType, float brightness) {
    }

    public void setRGBColor(Device bulb, int color) {
        LightModelApi.setRgb(bulb.getMeshDeviceId(), (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color),
                level(bulb.getBrightness()), 0, false);
    }

    public void setRGBColor(Group group, int deviceType, int color) {
    }

    public void changeDimmerToSwitch(Device dimmer) {
        DataModelApi.sendData(dimmer.getMeshDeviceId(), new byte[] {DATA_SWITCH_MODE, 1});
        dimmer.setType(Device.BulbTypeSwitch);
        dimmer.save();
    }

    public void sendControllerGroupCmd(int meshDeviceId, long groupId, int position) {
    }

    public void sendControllerForgetCmd(int deviceId, int position) {
    }
}
