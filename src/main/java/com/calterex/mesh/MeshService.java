package com.calterex.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the main class for the library providing an interface to do most things such as
 * associating devices, connecting to a bridge, and sending data. It extends the Android Service
 * class and you can bind it to your application.
 */
public final class MeshService extends Service {
    // //////////////////////////////
    // Callback message constants.//
    // //////////////////////////////
    /**
     * Invalid message id
     */
    public static final int MESSAGE_INVALID = 0;
    /**
     * Message id to notify if the Android device is connected to the bridge.
     */
    public static final int MESSAGE_LE_CONNECTED = 1;
    /**
     * Message id to notify if the Android device is disconnected from the bridge.
     */
    public static final int MESSAGE_LE_DISCONNECTED = 2;
    /**
     * Message id to notify if the Android device has completed the disconnection to the bridge.
     */
    public static final int MESSAGE_LE_DISCONNECT_COMPLETE = 3;
    /**
     * Message id to request that Bluetooth is enabled.
     */
    public static final int MESSAGE_REQUEST_BT = 4;
    /**
     * Message id to notify that the connection to a bridge timed out.
     */
    public static final int MESSAGE_BRIDGE_CONNECT_TIMEOUT = 5;

    /**
     * Message id to notify that a timeout has occured for a particular operation. Parameters:
     * EXPECTED_MESSAGE,UUIDHASH31,MESHREQUESTID
     */
    public static final int MESSAGE_TIMEOUT = 0xC9;

    /**
     * Message id to notify if the device ID has been assigned.
     */
    public static final int MESSAGE_DEVICE_ID = 0xCA;

    /**
     * Message id to notify known configuration of models.
     */
    public static final int MESSAGE_CONFIG_MODELS = 0xCB;

    /**
     * Message id to notify number of group ids.
     */
    public static final int MESSAGE_GROUP_NUM_GROUPIDS = 0xCC;

    /**
     * Message id to notify group at particular index
     */
    public static final int MESSAGE_GROUP_MODEL_GROUPID = 0xCD;
    /**
     * Message id to notify firmware version information
     */
    public static final int MESSAGE_FIRMWARE_VERSION = 0xCF;

    /**
     * Message id to indicate light model state.
     */
    public static final int MESSAGE_LIGHT_STATE = 0xD0;
    /**
     * Message id to indicate power model state.
     */
    public static final int MESSAGE_POWER_STATE = 0xD1;
    /**
     * Message id to indicate configuration model device info.
     */
    public static final int MESSAGE_CONFIG_DEVICE_INFO = 0xD2;

    /**
     * Message id to indicate ping response
     */
    public static final int MESSAGE_PING_RESPONSE = 0xD3;

    /**
     * Message id to indicate attention state
     */
    public static final int MESSAGE_ATTENTION_STATE = 0xD4;

    /**
     * Message id to indicate that data previously sent has been received by the device.
     */
    public static final int MESSAGE_DATA_SENT = 0xD5;

    /**
     * Message id to indicate that a stream of data has been received.
     */
    public static final int MESSAGE_RECEIVE_STREAM_DATA = 0xD6;

    /**
     * Message id to indicate that a block of data has been received.
     */
    public static final int MESSAGE_RECEIVE_BLOCK_DATA = 0xD7;

    /**
     * Message id to indicate that a stream or block of data is to be terminated.
     */
    public static final int MESSAGE_RECEIVE_STREAM_DATA_END = 0xD8;

    /**
     * Message id to notify that a device is being associated.
     */
    public static final int MESSAGE_ASSOCIATING_DEVICE = 0xD9;

    /**
     * Message id for notifying the values received from a sensor
     */
    public static final int MESSAGE_SENSOR_VALUE = 0xDA;
    /**
     * Message id for notifying the type of a sensor.
     */
    public static final int MESSAGE_SENSOR_TYPES = 0xDB;
    /**
     * Message id for notifying the state of a sensor.
     */
    public static final int MESSAGE_SENSOR_STATE = 0xDC;

    /**
     * Message id for notifying the type of a actuator.
     */
    public static final int MESSAGE_ACTUATOR_TYPES = 0xDD;

    /**
     * Message id for notifying that a confirmation of an message sent to a mesh actuator
     */
    public static final int MESSAGE_ACTUATOR_VALUE_ACK = 0xDE;

    /**
     * Bulb battery level notification message id
     */
    public static final int MESSAGE_BATTERY_STATE = 0xDF;

    /**
     * Association operation cancelled
     */
    public static final int MESSAGE_ASSOCIATION_CANCELLED = 0xE0;

    /**
     * A transaction is cancelled
     */
    public static final int MESSAGE_TRANSACTION_CANCELLED = 0xE1;

    /**
     * Transaction is not cancelled
     */
    public static final int MESSAGE_TRANSACTION_NOT_CANCELLED = 0xE2;

    public static final int MESSAGE_PACKET_NOT_SENT = 0xE3;

    /**
     * Bearer state
     */
    public static final int MESSAGE_BEARER_STATE = 0xCE;
    /**
     * Appearance message id.
     */
    public static final int MESSAGE_DEVICE_APPEARANCE = 0x64;
    /**
     * Device discovered message id.
     */
    public static final int MESSAGE_DEVICE_DISCOVERED = 0x65;
    /**
     * Device associated message id.
     */
    public static final int MESSAGE_DEVICE_ASSOCIATED = 0x66;

    // //////////////////////////////
    // Minimum and maximum values.
    // ///////////////////////////
    /**
     * This is defined as the minimum valid device id for a lighting device during association
     */
    public static final int MIN_ASSIGNABLE_DEVICE_ID = 1;

    /**
     * This is defined as the minimum valid device id.
     */
    public static final int MIN_DEVICE_ID = 0;
    /**
     * This is defined as the maximum valid device id.
     */
    public static final int MAX_DEVICE_ID = 0xFFFF;

    /**
     * Maximum mesh time to live value.
     */
    public static final int MAX_TTL = 0xFF;

    /**
     * Minimum mesh time to live value.
     */
    public static final int MIN_TTL = 0;

    /**
     * Maximum resend interval for sent packets
     */
    public static final int MAX_RESEND_INTERVAL_TIME_MS = 60000;

    /**
     * Minimum resend interval for sent packets
     */
    public static final int MIN_RESEND_INTERVAL_TIME_MS = 100;

    /**
     * Maximum number of retries for sending mesh packet
     */
    public static final int MAX_RETRIES = 100;

    /**
     * Minimum number of retries for sending mesh packet
     */
    public static final int MIN_RETRIES = 0;

    // //////////////////////////////
    // Extra keys to put / get values associated with message callbacks. //
    // //////////////////////////////
    /**
     * Extra key for putting / getting the number of connections
     */
    public static final String EXTRA_NUM_CONNECTIONS = "NUMCONNECTIONS";
    /**
     * Extra key for putting / getting the Bluetooth device address
     */
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICEADDRESS";
    /**
     * Extra key name for putting / getting the unique mesh device id
     */
    public static final String EXTRA_DEVICE_ID = "DEVICEID";
    /**
     * Extra key name for putting / getting the source mesh device id
     */
    public static final String EXTRA_SRC_DEVICE_ID = "SRC_DEVICEID";
    /**
     * Extra key name for putting / getting device information
     */
    public static final String EXTRA_DEVICE_INFORMATION = "DEVICEINFORMATION";
    /**
     * Extra key name for putting / getting the short name
     */
    public static final String EXTRA_SHORTNAME = "SHORTNAME";
    /**
     * Extra key name for putting / getting the raw data
     */
    public static final String EXTRA_DATA = "DATA";
    /**
     * Extra key name for putting / getting the data length
     */
    public static final String EXTRA_DATA_LENGTH = "DATALENGTH";
    /**
     * Extra key name for putting / getting the rssi at source device
     */
    public static final String EXTRA_PING_RSSI_AT_RX = "PINGRSSI";
    /**
     * Extra key name for putting / getting the ttl at the received device
     */
    public static final String EXTRA_PING_TTL_AT_RX = "PINGTTL";
    /**
     * Extra key name for putting / getting the A and B data
     */
    public static final String EXTRA_PING_DATA = "PINGAB";
    /**
     * Extra key name for putting / getting the progress value
     */
    public static final String EXTRA_PROGRESS_INFORMATION = "PROGRESSINFO";
    /**
     * Extra key name for putting / getting the message we're progressing
     */
    public static final String EXTRA_PROGRESS_MESSAGE = "PROGRESSMESSAGE";
    /**
     * Extra key name for putting / getting device type
     */
    public static final String EXTRA_TYPE = "TYPE";
    /**
     * Extra key name for putting / getting the index
     */
    public static final String EXTRA_INDEX = "INDEX";
    /**
     * Extra key name for putting mesh request id
     */
    public static final String EXTRA_MESH_REQUEST_ID = "MESHREQUESTID";
    /**
     * Extra key name for putting / getting Product Id information
     */
    public static final String EXTRA_PID_INFORMATION = "PIDINFORMATION";
    /**
     * Extra key name for putting / getting rssi.
     */
    public static final String EXTRA_RSSI = "RSSI";
    /**
     * Extra key name for putting / getting the Vendor Id information
     */
    public static final String EXTRA_VID_INFORMATION = "VIDINFORMATION";
    /**
     * Extra key name for putting / getting device 'information'.
     */
    public static final String EXTRA_DEVICE_INFO_TYPE = "DEVICEINFO";

    /**
     * Extra key name for putting / getting the on/off state
     */
    public static final String EXTRA_POWER_STATE = "POWERSTATE";
    /**
     * Extra key name for putting / getting the group id
     */
    public static final String EXTRA_GROUP_ID = "GROUPID";
    /**
     * Extra key name for putting / getting the group index
     */
    public static final String EXTRA_GROUP_INDEX = "GROUPINDEX";
    /**
     * Extra key name for putting / getting the number of groups identifiers
     */
    public static final String EXTRA_NUM_GROUP_IDS = "NUMGROUPIDS";
    /**
     * Extra key name for putting the uuidhash31
     */
    public static final String EXTRA_UUIDHASH_31 = "UUIDHASH31";
    /**
     * Extra key name for putting the expected message
     */
    public static final String EXTRA_EXPECTED_MESSAGE = "EXPECTEDMESSAGE";
    /**
     * Extra key name for putting / getting whether promiscuous mode is set
     */
    public static final String EXTRA_PROMISCUOUS = "PROMISCUOUS";
    /**
     * Extra key name for putting / getting whether relay mode is set
     */
    public static final String EXTRA_RELAY_ENABLED = "RELAYENABLED";
    /**
     * Extra key name for putting / getting whether Bearer mode is set
     */
    public static final String EXTRA_BEARER_ENABLED = "BEARERENABLED";
    /**
     * Extra key names for putting / getting the sensor destination, period, values and change.
     */
    public static final String EXTRA_SENSOR_DESTINATION = "SENSORDEST";
    public static final String EXTRA_SENSOR_PERIOD = "SENSORPERIOD";
    public static final String EXTRA_SENSOR_VALUE1 = "SENSORVALUE1";
    public static final String EXTRA_SENSOR_VALUE2 = "SENSORVALUE2";
    public static final String EXTRA_SENSOR_CHANGE = "SENSORCHANGE";

    public static final String EXTRA_SENSOR_VALUES = "SENSORVALUES";
    public static final String EXTRA_SENSOR_CONTEXT = "SENSORCONTEXT";
    /**
     * Extra key name for putting / getting the sensor value
     */
    public static final String EXTRA_SENSOR_VALUE = "SENSORVALUE";

    public static final String EXTRA_TTL = "TTL";
    public static final String EXTRA_REPEAT_INTERVAL = "REPEAT_INTERVAL";

    /**
     * Extra key name for putting / getting the red value
     */
    public static final String EXTRA_R = "RED";
    /**
     * Extra key name for putting / getting the green value
     */
    public static final String EXTRA_G = "GREEN";
    /**
     * Extra key name for putting / getting the blue value
     */
    public static final String EXTRA_B = "BLUE";
    /**
     * Extra key name for putting / getting the level value
     */
    public static final String EXTRA_LEVEL = "LEVEL";
    /**
     * Extra key name for putting / getting the colour temperature value
     */
    public static final String EXTRA_COLOR_TEMP = "COLORTEMP";
    /**
     * Extra key name for putting / getting the attract attention state
     */
    public static final String EXTRA_ATTRACT_ATTENTION = "ATTRACTATT";
    public static final String EXTRA_MODEL_NO = "MODELNO";

    /**
     * Extra key for putting and getting the appearance
     */
    public static final String EXTRA_APPEARANCE = "APPEARANCE";
    /**
     * Extra key for putting and getting the uuid
     */
    public static final String EXTRA_UUID = "UUID";
    /**
     * Extra key for putting and getting the 64 bit uuid hash
     */
    public static final String EXTRA_UUIDHASH_64 = "UUIDHASH64";
    /**
     * Extra key for putting and getting the battery level
     */
    public static final String EXTRA_BATTERY_LEVEL = "BATTERYLEVEL";
    /**
     * Extra key for putting and getting the array of supports bytes
     */
    public static final String EXTRA_SUPPORTS = "SUPPORTS";
    /**
     * Extra key for putting and getting the array of types
     */
    public static final String EXTRA_TYPES = "TYPES";
    /**
     * Extra key for putting / getting Firmware Major Version information
     */
    public static final String EXTRA_VERSION_MAJOR = "FWVERMAJ";
    /**
     * Extra key for putting / getting Firmware Minor Version information
     */
    public static final String EXTRA_VERSION_MINOR = "FWVERMIN";
    /**
     * Extra key name for putting / getting Version information
     */
    public static final String EXTRA_VERSION_INFORMATION = "VERSIONINFORMATION";

    /**
     * Extra key name for putting / getting the modelsMatrix
     */
    public static final String EXTRA_MODELS_BITMAP = "MODELSBITMAP";
    /**
     * Extra key name for putting / getting the battery state
     */
    public static final String EXTRA_BATTERY_STATE = "BATTERYSTATE";

    /**
     * Data sequence number
     */
    public static final String EXTRA_DATA_SQN = "DATASQN";

    // Signature bytes identifying mesh adverts.
    private static final byte[] ADVERT_SIGNATURE = new byte[] {
            (byte) 0xF1, (byte) 0xFE
    };

    /**
     * Maps each of the 32 allowed short code symbols to a 5-bit value from 0 to 31. Any other
     * character, including a lowercase form of an uppercase-only symbol, fails lookup.
     */
    private static final HashMap<Character, Long> CHARACTER_VALUES = new HashMap<Character, Long>();

    private Handler handler;
    private final MeshHandler meshHandler;
    private boolean continuousLeScanEnabled = false;

    static {
        CHARACTER_VALUES.put('B', 0L);
        CHARACTER_VALUES.put('b', 1L);
        CHARACTER_VALUES.put('C', 2L);
        CHARACTER_VALUES.put('D', 3L);
        CHARACTER_VALUES.put('d', 4L);
        CHARACTER_VALUES.put('F', 5L);
        CHARACTER_VALUES.put('f', 6L);
        CHARACTER_VALUES.put('G', 7L);
        CHARACTER_VALUES.put('g', 8L);
        CHARACTER_VALUES.put('H', 9L);
        CHARACTER_VALUES.put('h', 10L);
        CHARACTER_VALUES.put('K', 11L);
        CHARACTER_VALUES.put('L', 12L);
        CHARACTER_VALUES.put('M', 13L);
        CHARACTER_VALUES.put('m', 14L);
        CHARACTER_VALUES.put('N', 15L);
        CHARACTER_VALUES.put('n', 16L);
        CHARACTER_VALUES.put('P', 17L);
        CHARACTER_VALUES.put('p', 18L);
        CHARACTER_VALUES.put('R', 19L);
        CHARACTER_VALUES.put('r', 20L);
        CHARACTER_VALUES.put('T', 21L);
        CHARACTER_VALUES.put('t', 22L);
        CHARACTER_VALUES.put('U', 23L);
        CHARACTER_VALUES.put('V', 24L);
        CHARACTER_VALUES.put('W', 25L);
        CHARACTER_VALUES.put('X', 26L);
        CHARACTER_VALUES.put('4', 27L);
        CHARACTER_VALUES.put('5', 28L);
        CHARACTER_VALUES.put('6', 29L);
        CHARACTER_VALUES.put('8', 30L);
        CHARACTER_VALUES.put('9', 31L);
    }

    /**
     * While this is false, MeshHandler drops every MESSAGE_DEVICE_DISCOVERED message.
     */
    private boolean deviceDiscoveryFilterEnabled;
    private HashSet<Integer> filteredDeviceIds = new HashSet<Integer>();
    /**
     * Set by associateDevice and cleared when the handler sees an associated, failed or cancelled
     * association. It stops a second association from starting in parallel.
     */
    private AtomicBoolean associationInProgress = new AtomicBoolean(false);

    /**
     * Constructor. Creates the handler for messages from the mesh library.
     */
    public MeshService() {
        // The handler keeps only a weak reference to this service, so a queued message does not
        // hold the service in memory.
        meshHandler = new MeshHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    private final IBinder localBinder = new LocalBinder();

    /**
     * Represents a connection to the service.
     */
    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LeBearer.closeAll();
    }

    /**
     * Connects to the specified bridge device.
     *
     * @param device the device to connect to.
     * @throws IllegalArgumentException if the device is null.
     */
    public void connectBridge(BluetoothDevice device) {
        if (device == null) {
            throw new IllegalArgumentException(
                    "You must specify a BluetoothDevice object to connect to.");
        }
        // The mesh handlers must be registered before connecting, so callbacks from the connection
        // reach this service.
        initMesh();

        // Connect.
        LeBearer.connect(device);
    }

    /**
     * Starts the auto-connection scanning process, which scans for and connects to available
     * bridges.
     *
     * @param numBridges the number of bridges to connect to.
     * @param scanTimeMs how long in ms to spend in each scan.
     * @param scanDelayTimeMs the amount of time to delay in between scans.
     * @param numScanAttempts how many times to scan.
     */
    public void autoConnect(int numBridges, long scanTimeMs, long scanDelayTimeMs,
            int numScanAttempts) {
        initMesh();

        // Start the auto connector.
        LeBearer.start(numBridges, scanTimeMs, scanDelayTimeMs, numScanAttempts);
    }

    /**
     * Disconnects from the bridge device.
     */
    public void disconnectBridge() {
        LeBearer.shutdown();
    }

    /**
     * Disconnects from the bridge device with the given address.
     */
    public void disconnectBridge(String bdAddress) {
        LeBearer.disconnectDevice(bdAddress);
    }

    /**
     * Configures whether the bearer should listen for mesh packets through notifications, through
     * scanning, or both.
     * 
     * @param enableNotifications true to receive mesh packets as notifications
     * @param enableScanning true to receive mesh packets by scanning
     * @throws IllegalArgumentException if both are disabled.
     */
    public void setMeshListeningMode(boolean enableNotifications, boolean enableScanning) {
        if ((!enableNotifications) && (!enableScanning)) {
            throw new IllegalArgumentException(
                    "At least one of notifications or scanning must be enabled.");
        }
        LeBearer.setNotificationsEnabled(enableNotifications);
        LeBearer.setScanAllowed(enableScanning);
    }

    /**
     * Initialises the mesh components and registers this service's handlers with them.
     */
    private void initMesh() {
        MeshTransport.getInstance().start();
        MaspHandler.getInstance().attachReplyHandler(meshHandler);
        McpHandler.getInstance().attachReplyHandler(meshHandler);
        // This passes the handler as it is right now. Call setHandler before connecting, or the
        // value given here will be stale.
        LeBearer.init(this, handler);
    }

    /**
     * Sets the MeshService message handler. This callback handler passes on all message events to
     * the application.
     *
     * @param handler the callback
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sets a callback for Bluetooth low energy scans.
     *
     * @param callback the callback
     * @throws IllegalArgumentException if the callback is null.
     */
    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Scan callback cannot be null.");
        }
        LeBearer.setScanCallback(callback);
    }

    /**
     * Processes the scan record from BluetoothAdapter.LeScanCallback to look for mesh packets.
     *
     * @param device the device the scan record came from.
     * @param data the scan record. Can be scan response or advert data.
     * @param rssi the rssi of the advert
     * @return true if the data was processed
     * @throws IllegalArgumentException if the device or the scan record is missing.
     */
    public boolean processMeshAdvert(BluetoothDevice device, byte[] data, int rssi) {
        boolean result = false;
        // An empty record is rejected here, because the loop below needs at least one length byte.
        if (device == null || data == null || data.length <= 0) {
            throw new IllegalArgumentException("Invalid scan record.");
        }
        long timestampNanos = SystemClock.elapsedRealtimeNanos();
        // Each AD structure is a length byte followed by that many bytes, so the next one starts
        // at i + length + 1. Math.max makes the loop always advance even when the byte is negative
        // (0x80 and above) or 0xff.
        for (int i = 0; i < data.length; i += Math.max(data[i] + 1, 1)) {
            // Check to see if this is a mesh packet.
            int length = data[i];
            // Service data block (type 0x16) starting with the signature.
            if ((length > 3) && (i + 3 < data.length) && (data[i + 1] == 22)
                    && (data[i + 2] == ADVERT_SIGNATURE[0]) && (data[i + 3] == ADVERT_SIGNATURE[1])) {
                // Only copy the data if it lies within the advert.
                if (i + 1 + length <= Math.min(31, data.length)) {
                    // Mesh advert byte [] does NOT include length fields or
                    // signature.
                    byte[] advert = new byte[length - 3];
                    System.arraycopy(data, i + 4, advert, 0, advert.length);
                    LeBearer.receivePacketIfConnected(advert, rssi);
                    result = true;
                }
                break;
            }

            // Service UUID list block (type 0x03) holding the signature.
            if ((length > 2) && (i + 3 < data.length) && (data[i + 1] == 3)
                    && (data[i + 2] == ADVERT_SIGNATURE[0]) && (data[i + 3] == ADVERT_SIGNATURE[1])) {
                // Create an LEAdvertising record.
                ScanResult advertisingRecord = new ScanResult(device, data, rssi, timestampNanos);
                LeBearer.onDeviceFound(advertisingRecord);
                result = true;
                break;
            }

            // Check to see if we're at the end of the advertising data - the
            // end is denoted by a 0 length.
            if (length == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Enables or disables continuous scanning. Disabling is only passed on while a continuous scan
     * is enabled.
     */
    public void setContinuousLeScanEnabled(boolean enable) {
        // A disable request is ignored unless a continuous scan is currently on. The stored state
        // follows whatever LeBearer reports back.
        if (enable || continuousLeScanEnabled) {
            continuousLeScanEnabled = LeBearer.updateScan(enable);
        }
    }

    /**
     * Set the next device id for association.
     *
     * @param nextDeviceId the next device id.
     * @throws IllegalArgumentException if the device id is out of range
     */
    public void setNextDeviceId(int nextDeviceId) {
        if (nextDeviceId < MIN_ASSIGNABLE_DEVICE_ID || nextDeviceId > MAX_DEVICE_ID) {
            throw new IllegalArgumentException(String.format("Device id out of range. Must be between 0x%4x and 0x%4x.",
                    MIN_ASSIGNABLE_DEVICE_ID, MAX_DEVICE_ID));
        }
        McpHandler.getInstance().setNextDeviceId(nextDeviceId);
    }

    /**
     * Enables or disables the device discovery filter. MESSAGE_DEVICE_DISCOVERED messages are only
     * passed on to the handler while the filter is enabled.
     *
     * @param enabled true or false for enabling and disabling the filter
     */
    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        // The filter is only switched when the state actually changes. Disabling also clears
        // filteredDeviceIds.
        if (this.deviceDiscoveryFilterEnabled != enabled) {
            if (!enabled) {
                LeBearer.requestScan(false);
                filteredDeviceIds.clear();
            } else {
                LeBearer.requestScan(true);
            }
            this.deviceDiscoveryFilterEnabled = enabled;
        }
    }

    /**
     * Associate with the device identified by the given UUID hash. Only one association can be in
     * progress at a time.
     *
     * @param uuidHash UUID hash of the device to associate (obtained from the short code or the
     *            MESSAGE_DEVICE_DISCOVERED message
     * @param authCode the authorisation code of the device
     * @param authorizationCodeKnown whether the authorisation code is known
     * @return the request handle for this transaction. This can be cancelled by calling cancel
     *         transaction
     * @throws IllegalArgumentException if the hash is not a 31 bit value
     * @throws AssociationFailedException if an association is already in progress
     */
    public int associateDevice(int uuidHash, long authCode, boolean authorizationCodeKnown) {
        validateUuidHash(uuidHash);
        // getAndSet makes the check and the claim one atomic step, so two callers cannot both
        // pass. The flag is released by MeshHandler, or here if the request is refused.
        if (associationInProgress.getAndSet(true) == true) {
            throw new AssociationFailedException(
                    "Association already in progress. Parallel association disabled");
        }
        try {
            return MaspHandler.getInstance().requestAssociation(uuidHash, authCode, authorizationCodeKnown);
        } catch (AssociationFailedException e) {
            associationInProgress.set(false);
            throw e;
        }
    }

    /**
     * Sets the state of attention attraction for the device identified by the given UUID hash.
     * Used for associating.
     *
     * @param uuidHash for the device
     * @param attractAttn active or not
     * @param duration for the attention attraction
     * @throws IllegalArgumentException if the hash is not a 31 bit value
     */
    public void setAttentionPreAssociation(int uuidHash, boolean attractAttn, int duration) {
        validateUuidHash(uuidHash);
        MaspHandler.getInstance().sendAttentionRequest(uuidHash, attractAttn, duration);
    }

    /**
     * Converts a 128 bit UUID to a 31 bit mesh identifier.
     *
     * @param uuid a 128 bit standard value
     * @return a 31bit hashed 'mesh' UUID
     * @throws IllegalArgumentException if the UUID is null
     */
    public static int getDeviceHashFromUuid(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("UUID cannot be null.");
        }
        // We need a byte array with the UUID.
        byte[] idBytes = new byte[16];
        // The UUID is written as 16 bytes, most significant half first, before the hash is taken.
        ByteUtils.writeLong(uuid.getMostSignificantBits(), idBytes, 0, 8, false);
        ByteUtils.writeLong(uuid.getLeastSignificantBits(), idBytes, 8, 8, false);
        ByteUtils.reverseBytes(idBytes);
        return MeshSecurity.digestToInt(idBytes, false);
    }

    /**
     * Returns a mesh identifier by processing 24 character short code.
     *
     * @param shortCode the 24 character short code
     * @return a bluetooth mesh ID (uuid hash) for this device
     * @throws IllegalArgumentException if the short code is not valid
     */
    public static int getDeviceHashFromShortcode(String shortCode) {
        // The masking keeps 31 bits, matching the rule in validateUuidHash.
        return (int) (parseShortCode(shortCode).deviceHash & 0x7fffffff);
    }

    /**
     * Returns the authorisation code from a 24 character short code.
     *
     * @param shortCode the 24 character short code
     * @return the long value of the authorisation code
     * @throws IllegalArgumentException if the short code is not valid
     */
    public static long getAuthorizationCode(String shortCode) {
        return parseShortCode(shortCode).authorizationCode;
    }

    private static ShortCode parseShortCode(String shortCode) {
        // The layout is 24 characters: 20 code symbols with a separator at every fifth position
        // (indices 4, 9, 14 and 19).
        if (shortCode == null || shortCode.length() != 24) {
            throw new IllegalArgumentException("Short code is not valid.");
        }
        ShortCode code = new ShortCode();
        // Sum of the character values, used as a checksum.
        long checksum = 0;
        long[] shortCodeValues = new long[20];
        // i walks the string, while validCharCount only counts symbols. The separators are skipped
        // without being checked, so any character is accepted in those four places.
        for (int i = 0, validCharCount = 0; i < shortCode.length(); i++) {
            // Skip out the dashes.
            if ((i + 1) % 5 == 0) {
                continue;
            }

            // Add the character value.
            Long charVal = CHARACTER_VALUES.get(shortCode.charAt(i));
            if (charVal == null) {
                throw new IllegalArgumentException("Short code is not valid.");
            }
            checksum += charVal;
            shortCodeValues[validCharCount++] = charVal;
        }

        // Make sure the sum is a multiple (valid short code).
        if ((checksum % 32) != 0) {
            throw new IllegalArgumentException("Short code is not valid - checksum check failed.");
        }
        // Create the deviceHash.
        code.deviceHash = ((shortCodeValues[0] & 0x1f) << 26) | ((shortCodeValues[1] & 0x1f) << 21)
                | ((shortCodeValues[2] & 0x1f) << 16) | ((shortCodeValues[3] & 0x1f) << 11)
                | ((shortCodeValues[4] & 0x1f) << 6) | ((shortCodeValues[5] & 0x1f) << 1)
                | ((shortCodeValues[6] & 0x10) >> 4);
        // The low 4 bits of symbol 6 become the top of the code. Symbols 7 to 18 add 12 × 5 = 60
        // bits, filling all 64 bits of the long. Symbol 19 only takes part in the checksum.
        code.authorizationCode = ((shortCodeValues[6] & 0x0f) << 60)
                | ((shortCodeValues[7] & 0x1f) << 55) | ((shortCodeValues[8] & 0x1f) << 50)
                | ((shortCodeValues[9] & 0x1f) << 45) | ((shortCodeValues[10] & 0x1f) << 40)
                | ((shortCodeValues[11] & 0x1f) << 35) | ((shortCodeValues[12] & 0x1f) << 30)
                | ((shortCodeValues[13] & 0x1f) << 25) | ((shortCodeValues[14] & 0x1f) << 20)
                | ((shortCodeValues[15] & 0x1f) << 15) | ((shortCodeValues[16] & 0x1f) << 10)
                | ((shortCodeValues[17] & 0x1f) << 5) | ((shortCodeValues[18] & 0x1f));
        return code;
    }

    /**
     * Sets the network pass phrase. The password is shared across a network.
     *
     * @param networkPassPhrase the pass phrase of the network
     * @throws IllegalArgumentException if the pass phrase is null or empty
     */
    public void setNetworkPassPhrase(String networkPassPhrase) {
        if (networkPassPhrase == null || networkPassPhrase.length() == 0) {
            throw new IllegalArgumentException("Invalid pass phrase.");
        }
        MeshSecurity.storeKey("NETKEY", networkPassPhrase, "\0MCP");
    }

    /**
     * Sets the resend interval. If a message doesn't get acknowledge within this period it will be
     * resent.
     *
     * @param timeOut the timeout in milliseconds
     * @throws IllegalArgumentException if the value is out of range
     */
    public void setResendInterval(long timeOut) {
        if (timeOut < MIN_RESEND_INTERVAL_TIME_MS || timeOut > MAX_RESEND_INTERVAL_TIME_MS) {
            throw new IllegalArgumentException("Time out value must be between "
                    + MIN_RESEND_INTERVAL_TIME_MS
                    + " and " + MAX_RESEND_INTERVAL_TIME_MS + " ms.");
        }
        MeshTransport.getInstance().setTimeoutMillis(timeOut);
    }

    /**
     * Sets the controller address - that means when sending messages we claim to be from this
     * device.
     *
     * @param newAddress the device ID to use for controller messages, in the range 1 to 0xffff
     * @throws IllegalArgumentException if the address is out of range
     */
    public void setControllerAddress(int newAddress) {
        // Address 0 is not accepted here, although checkDeviceId allows it as a destination.
        if (newAddress < MIN_ASSIGNABLE_DEVICE_ID || newAddress > MAX_DEVICE_ID) {
            throw new IllegalArgumentException(
                    String.format("Device id out of range. Must be between 0x%4x and 0x%4x.",
                            MIN_ASSIGNABLE_DEVICE_ID, MAX_DEVICE_ID));
        }
        McpHandler.getInstance().setLocalAddress((short) (newAddress & 0xffff));
    }

    /**
     * Returns the controller address - that means when sending messages we claim to be from this
     * device.
     *
     * @return the controller
     */
    public short getControllerAddress() {
        return McpHandler.getInstance().getLocalAddress();
    }

    /**
     * Sets the retry count for sending mesh packets.
     *
     * @param count the number of retries
     * @throws IllegalArgumentException if the count is out of range
     */
    public void setRetryCount(int count) {
        if (count < MIN_RETRIES || count > MAX_RETRIES) {
            throw new IllegalArgumentException(String.format(
                    "Number of retries must be between %d and %d.", MIN_RETRIES, MAX_RETRIES));
        }
        MeshTransport.getInstance().setRetryCount(count);
    }

    /**
     * Sets the ttl of mesh packets.
     *
     * @param ttl the count of hops for the packet
     * @throws IllegalArgumentException if the ttl is out of range
     */
    public void setTTL(int ttl) {
        if (ttl < MIN_TTL || ttl > MAX_TTL) {
            throw new IllegalArgumentException(String.format(
                    "TTL should be in the range %d to %d", MIN_TTL, MAX_TTL));
        }
        MeshTransport.getInstance().setDefaultTtl(ttl);
    }

    /**
     * Returns the ttl of mesh packets.
     *
     * @return ttl the count of hops for the packet
     */
    public int getTTL() {
        return MeshTransport.getInstance().getDefaultTtl();
    }

    /**
     * Cancels a message transaction. The request ID for the pending transaction is provided as an
     * argument.
     *
     * @param meshRequestId of the transaction to be cancelled
     */
    public void cancelTransaction(int meshRequestId) {
        terminateTransaction(meshRequestId, false);
    }

    /**
     * Kills a message transaction. The request ID for the pending transaction is provided as an
     * argument.
     *
     * @param meshRequestId of the transaction to be removed
     */
    public void killTransaction(int meshRequestId) {
        terminateTransaction(meshRequestId, true);
    }

    /**
     * The request id is offered first to one transaction table. The other table is only tried if
     * the first does not end it.
     */
    private void terminateTransaction(int requestId, boolean force) {
        boolean terminated = McpHandler.getInstance().cancelRequest(requestId, force);
        if (!terminated) {
            MaspHandler.getInstance().cancelRequest(requestId, force);
        }
    }

    static void validateUuidHash(int hash) {
        // Any hash with the sign bit set is rejected, so only values from 0 to 0x7fffffff pass.
        if ((hash & 0x80000000) != 0) {
            throw new IllegalArgumentException("Invalid UUID hash - should only be 31-bits.");
        }
    }

    static void checkDeviceId(int deviceId) {
        if (deviceId < MIN_DEVICE_ID || deviceId > MAX_DEVICE_ID) {
            throw new IllegalArgumentException(
                    String.format("Device id out of range. Must be between 0x%4x and 0x%4x.",
                            MIN_DEVICE_ID, MAX_DEVICE_ID));
        }
    }

    /**
     * Handler used to process messages from the mesh library classes and pass appropriate data back
     * to the registered callback handler.
     */
    private static class MeshHandler extends Handler {
        private final WeakReference<MeshService> serviceRef;

        public MeshHandler(MeshService service) {
            this.serviceRef = new WeakReference<MeshService>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            MeshService service = serviceRef.get();
            // A message that arrives after the service is gone has no one to go to.
            if (service == null) {
                return;
            }
            switch (msg.what) {

                case MESSAGE_DEVICE_DISCOVERED:
                    // Discovery messages are only passed on while the filter is enabled.
                    if (service != null && service.deviceDiscoveryFilterEnabled) {
                        service.sendMessage(service.handler, msg.what, msg.getData());
                    }
                    break;

                case MESSAGE_DEVICE_ASSOCIATED:
                    // This deliberately falls through to default, so the associated message is
                    // still forwarded after the flag is cleared.
                    service.associationInProgress.set(false);
                default:
                    service.sendMessage(service.handler, msg.what, msg.getData());
                    break;

                // 103 is not forwarded as it is. The caller instead gets MESSAGE_TIMEOUT, whose
                // expected message is MESSAGE_DEVICE_ASSOCIATED, along with the hash and the
                // request id.
                case 103:
                    // Association failed: reported as a timeout of the expected association.
                    service.associationInProgress.set(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt(EXTRA_EXPECTED_MESSAGE, MeshService.MESSAGE_DEVICE_ASSOCIATED);
                    bundle.putInt(EXTRA_UUIDHASH_31, msg.getData().getInt(EXTRA_UUIDHASH_31));
                    bundle.putInt(EXTRA_MESH_REQUEST_ID, msg.getData().getInt(EXTRA_MESH_REQUEST_ID));
                    service.sendMessage(service.handler, MeshService.MESSAGE_TIMEOUT, bundle);
                    break;

                // The association flag is cleared here so that a new association can start. The
                // caller is told with MESSAGE_TRANSACTION_CANCELLED.
                case MESSAGE_ASSOCIATION_CANCELLED:
                    service.associationInProgress.set(false);
                    bundle = new Bundle();
                    bundle.putInt(EXTRA_MESH_REQUEST_ID, msg.getData().getInt(EXTRA_MESH_REQUEST_ID));
                    service.sendMessage(service.handler, MeshService.MESSAGE_TRANSACTION_CANCELLED, bundle);
                    break;
            }
        }
    }

    private void sendMessage(Handler handler, int what, Bundle data) {
        // Messages are silently dropped when no handler has been set.
        if (handler != null) {
            Message msg = Message.obtain(handler, what);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    private static class ShortCode {
        public long deviceHash;
        public long authorizationCode;
    }

}
