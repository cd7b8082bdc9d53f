/*
 * Manages Bluetooth LE links to mesh bridges: timed scan cycles collect nearby devices, the
 * strongest candidates are connected one at a time through a single pending GATT, and a GATT joins
 * connectedGatts only after service discovery and, when enabled, notifications on two
 * characteristics. init must run before anything else, and start registers the adapter state
 * receiver, whose receiverRegistered flag most scan and reconnect paths check. Incoming
 * notifications are joined into whole packets and handed to MeshTransport. Outgoing packets of up
 * to 40 bytes are split into two parts, queued, and written to every connected bridge, with
 * onCharacteristicWrite driving each next part or retry. Progress is reported as numbered messages
 * to the Handler given to init.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is the bearer layer implementation for Bluetooth LE.
 */
public final class LeBearer {

    // Packets of up to 40 bytes are sent as at most two writes of up to
    // 20 bytes each.
    private static final int PACKET_HEADER_LENGTH = 20;
    /**
     * sendPacket drops anything longer than this and splits 21 to 40 bytes into a 20-byte first
     * part and the rest, so 33 bytes become 20 plus 13.
     */
    private static final int MAX_PACKET_LENGTH = PACKET_HEADER_LENGTH * 2;

    // The Bluetooth 16 bit(0000xxxx-0000-1000-8000-00805f9b34fb)
    // UUID for the mesh service.
    private static final ParcelUuid serviceUuid =
            ParcelUuid.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    /**
     * A notification on this UUID completes an incoming packet, either on its own or joined to
     * bytes held from dataUuid; getCharacteristicUuid also returns it for index 0 when
     * altServiceUuids is false.
     */
    private static final UUID altDataUuid =
            UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    /**
     * Notifications on this UUID are only held in partialData until the next altDataUuid
     * notification arrives.
     */
    private static final UUID dataUuid =
            UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");
    /**
     * Whether the discovered service has this characteristic sets altServiceUuids, which switches
     * the UUIDs used for both notifications and writes.
     */
    private static final UUID altControlPointUuid =
            UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    private static final UUID controlPointUuid =
            UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");

    /**
     * CHAR_DATA and CHAR_PT pick the notification characteristic, and CHAR_PACKET and CHAR_BODY
     * bound the write index; both pairs go through getCharacteristicUuid as 0 and 1.
     */
    private static final int CHAR_DATA = 0;
    private static final int CHAR_PT = 1;
    private static final int CHAR_PACKET = 0;
    private static final int CHAR_BODY = 1;

    // The client characteristic configuration descriptor
    private static final UUID CCC_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by init to the application context and read wherever a receiver or a GATT connection
     * needs a Context.
     */
    private static WeakReference<Context> context;
    private static BluetoothAdapter adapter;
    /**
     * Held weakly, so sendMessage and sendMessageWithData send nothing once this Handler has been
     * collected.
     */
    private static WeakReference<Handler> callbackHandler;
    /**
     * Created in init on the calling thread's Looper and used only to post the scan timeout and
     * restart tasks.
     */
    private static Handler handler;
    /**
     * The one GATT connection still in progress; while it is set connect queues further devices,
     * and it is cleared by onConnected or by its disconnect callback.
     */
    private static BluetoothGatt pendingGatt;
    /**
     * Set through setScanCallback; updateScan neither starts nor stops a scan while this is null.
     */
    private static BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * Counts outstanding enable requests so a stop only reaches the adapter when every enable has
     * been matched.
     */
    private static int scanRefCount = 0;

    /**
     * Whether the adapter scan is actually running; guarded by scanLock together with
     * scanRefCount.
     */
    private static boolean scanning = false;
    /**
     * True only while a scan cycle is collecting results, so onDeviceFound ignores devices
     * reported by scans started through requestScan.
     */
    private static boolean scanActive = false;
    /**
     * Set by shutdown so disconnect callbacks report completion instead of reconnecting or sending
     * per-device disconnect messages.
     */
    private static boolean shuttingDown = false;

    private static boolean initialized = false;
    /**
     * Decided afresh each time a bridge's services are discovered and shared by every later UUID
     * lookup for all bridges.
     */
    private static boolean altServiceUuids = false;
    /**
     * Gates both enabling notifications during connection and passing incoming notification data
     * on.
     */
    private static boolean notificationsEnabled = true;
    private static boolean scanAllowed = true;
    /**
     * Remembers the last requestScan value so setScanAllowed(false) stops only a scan that
     * requestScan had started.
     */
    private static AtomicBoolean scanRequested = new AtomicBoolean(false);

    /**
     * Guards scanning and scanRefCount, since scan requests and scan cycles may come from
     * different threads.
     */
    private static final Object scanLock = new Object();

    // Set to true when a GATT connection attempt is started, then set to
    // false once the attempt has completed or failed
    private static final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Candidates from the current scan cycle, unique by address; sorted strongest first at timeout
     * and consumed from the front by connectNextCandidate.
     */
    private static ArrayList<ScanResult> scanResults = new ArrayList<>();
    /**
     * Devices passed to connect while another connection was pending; connectNextCandidate serves
     * these before any scan result.
     */
    private static ArrayList<BluetoothDevice> pendingDevices = new ArrayList<>();
    /**
     * Keyed by device address and holding only GATTs that reached onConnected; its size is the
     * connection count reported in messages.
     */
    private static ConcurrentHashMap<String, BluetoothGatt> connectedGatts =
            new ConcurrentHashMap<>();

    /**
     * Per address notification progress: 0 for none, 1 once the data characteristic is enabled, 2
     * once both are; setNotificationsEnabled(false) uses it to choose which to disable first.
     */
    private static ConcurrentHashMap<String, Integer> connectionStates =
            new ConcurrentHashMap<>();
    /**
     * Sorts by descending RSSI because second is compared against first, so a result at -40 comes
     * before one at -70.
     */
    private static final Comparator<ScanResult> rssiComparator =
            new Comparator<ScanResult>() {

                public int compare(ScanResult first, ScanResult second) {
                    return Integer.valueOf(second.getRssi()).
                            compareTo(first.getRssi());
                }
            };

    /**
     * Only the first call takes effect until closeAll clears initialized; the adapter comes from
     * the system BluetoothManager.
     */
    static void init(Context ctx, Handler appHandler) {
        if (initialized)
            return;
        initialized = true;

        context = new WeakReference<>(ctx.getApplicationContext());
        callbackHandler = new WeakReference<>(appHandler);
        BluetoothManager manager = (BluetoothManager) context.get().
                getSystemService(Context.BLUETOOTH_SERVICE);

        handler = new Handler();

        shuttingDown = false;
        scanCycles = 0;
        scanActive = false;
        adapter = manager.getAdapter();
    }

    /**
     * Clears initialized so the next init runs again, and closes every connected GATT while
     * leaving the connectedGatts entries and the receiver in place.
     */
    static void closeAll() {
        initialized = false;
        for (BluetoothGatt gatt : LeBearer.connectedGatts.values()) {
            gatt.close();
        }
    }

    /**
     * Shutdown the Bluetooth LE Bearer
     *
     * This will end a scan cycle, disconnect from all devices and stop listening for adapter state
     * changes.
     */
    static void shutdown() {
        // Set first so the disconnect callbacks triggered below send message 3 when the last
        // bridge goes instead of looking for new candidates.
        shuttingDown = true;

        if(receiverRegistered) {
            context.get().unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }

        // A scan cycle in progress ends, and no posted timeout or restart starts another.
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(scanRestartTask);
        if (scanActive) {
            scanActive = false;
            updateScan(false);
        }

        // With no bridge connected or connecting no disconnect callback will follow, so the
        // completion message 3 is sent directly.
        if (pendingGatt != null) {
            pendingGatt.disconnect();
        } else if (connectedGatts.size() == 0) {
            shuttingDown = false;
            sendMessage(callbackHandler.get(), MeshService.MESSAGE_LE_DISCONNECT_COMPLETE);
            return;
        }

        for (BluetoothGatt gatt : connectedGatts.values()) {
            gatt.disconnect();
        }
    }

    /**
     * Connect to a specific BluetoothDevice.
     *
     * @param device The BluetoothDevice to connect to.
     */
    static void connect(BluetoothDevice device) {
        // Only one GATT attempt runs at a time; later devices wait in pendingDevices until the
        // current attempt connects or disconnects and connectNextCandidate picks them up.
        if (pendingGatt == null) {
            // Passing false skips the maxBridges check in connectDevice, so explicitly requested
            // devices are not limited by the bridge count.
            connectDevice(device, false);
        } else {
            pendingDevices.add(device);
        }
    }

    /**
     * Start scanning and connecting to nearby bridges meeting the given
     * criteria.
     *
     * @param numBridges The desired number of bridge connections to have (0-10)
     * @param scanTimeMs How long to run each scan before processing the results
     *                    (milliseconds).
     * @param scanDelayTimeMs How long to wait between scans (milliseconds).
     * @param scanCycleCount Number of scans without results before giving up (0-100, 0 for no limit).
     */
    static void start(int numBridges, long scanTimeMs, long scanDelayTimeMs, int scanCycleCount) {
        // Example: start(2, 5000, 10000, 0) scans for 5 seconds per cycle, waits 10 seconds after
        // each empty cycle with no cycle limit, and keeps going until two bridges are connected.
        if (numBridges > 10 || numBridges < 0) {
            throw new IllegalArgumentException("Range of numBridges is 0 to 10");
        }
        if (scanTimeMs < 1000 || scanTimeMs > 60000) {
            throw new IllegalArgumentException(
                    "Range of scanTimeMs is 1 second to 1 minute (specified in ms)");
        }
        if (scanDelayTimeMs < 0 || scanDelayTimeMs > 3600000) {
            throw new IllegalArgumentException(
                    "Range of scanDelayTimeMs is 0ms to 1 hour (specified in ms)");
        }
        if (scanCycleCount > 100 || scanCycleCount < 0) {
            throw new IllegalArgumentException("Range of numBridges is 0 to 100");
        }

        LeBearer.maxBridges = numBridges;
        LeBearer.scanTimeMs = scanTimeMs;
        LeBearer.scanDelayMs = scanDelayTimeMs;
        LeBearer.scanCycleLimit = scanCycleCount;

        // The receiver is registered on the first start only, and receiverRegistered then acts as
        // the started flag checked by restartScanIfEnabled, connectNextCandidate and
        // notifyAdapterOff.
        if (!receiverRegistered) {
            scanResults.clear();
            IntentFilter stateFilter =
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.get().registerReceiver(stateReceiver, stateFilter);
            receiverRegistered = true;
        }

        // A scan cycle starts only when more bridges are wanted than are connected; later cycles
        // come from connectNextCandidate and the scan tasks.
        if (numBridges > connectedGatts.size()) {
            restartScanIfEnabled();
        }
    }

    /**
     * The entry stays in connectedGatts until onConnectionStateChange reports the disconnect and
     * removes and closes it.
     */
    static void disconnectDevice(String bdAddress) {
        BluetoothGatt gatt = LeBearer.connectedGatts.get(bdAddress);
        if (!LeBearer.connectedGatts.containsKey(bdAddress)) {
            throw new IllegalArgumentException("Bluetooth address not found in " +
                    "list of connected devices.");
        }

        gatt.disconnect();
    }

    static void setScanCallback(BluetoothAdapter.LeScanCallback callback) {
        scanCallback = callback;
    }

    /**
     * Returns whether the adapter is scanning after the request. Example: two enables then one
     * disable leave the count at 1 and the scan running, and the second disable stops it; a
     * disable while not scanning leaves the count alone.
     */
    static boolean updateScan(boolean enable) {
        synchronized (scanLock) {
            if (scanCallback != null) {
                if (enable) {
                    ++scanRefCount;

                    if (!scanning) {
                        adapter.startLeScan(scanCallback);
                        scanning = true;
                    }
                } else {
                    if (scanning) {
                        if (scanRefCount > 0) {
                            --scanRefCount;
                        }

                        if (scanRefCount == 0) {
                            // Cleared first, so a stop that throws still lets a later scan start.
                            scanning = false;
                            try {
                                adapter.stopLeScan(scanCallback);
                            } catch (NullPointerException e) {
                                sendMessage(callbackHandler.get(), MeshService.MESSAGE_LE_DISCONNECT_COMPLETE);
                            }
                        }
                    }
                }
            }

            return scanning;
        }
    }

    static void requestScan(boolean enable) {
        // While scanning is not allowed the request is dropped entirely, including the remembered
        // flag.
        if (scanAllowed) {
            scanRequested.set(enable);
            updateScan(enable);
        }
    }

    /**
     * Enables or disables receiving data from bridges.
     *
     * @param enabled true to enable notifications, or false to disable.
     */
    static void setNotificationsEnabled(boolean enabled) {
        // Enabling resets each connected bridge to state 0 and writes its data characteristic
        // descriptor; the answer arrives in onDescriptorWrite.
        if (enabled != notificationsEnabled) {
            notificationsEnabled = enabled;

            if (enabled) {
                for (BluetoothGatt gatt : connectedGatts.values()) {
                    connectionStates.put(gatt.getDevice().getAddress(), 0);
                    enableNotification(gatt, getCharacteristicUuid(CHAR_DATA));
                }
            } else {
                for (BluetoothGatt gatt : connectedGatts.values()) {
                    Integer state = connectionStates.get(gatt.getDevice().getAddress());

                    if (state != null) {
                        // Disabling starts from the furthest state reached: state 2 disables
                        // CHAR_PT first, state 1 disables CHAR_DATA, and state 0 needs nothing.
                        if (state == 2) {
                            disableNotification(gatt, getCharacteristicUuid(CHAR_PT));
                        } else if (state == 1) {
                            disableNotification(gatt, getCharacteristicUuid(CHAR_DATA));
                        }
                    }
                }
            }
        }
    }

    static void setScanAllowed(boolean allow) {
        if (allow != scanAllowed) {
            scanAllowed = allow;

            // getAndSet clears the remembered request, so allowing scans again later does not
            // restart that scan by itself.
            if (!allow && scanRequested.getAndSet(false)) {
                updateScan(false);
            }
        }
    }

    static void receivePacketIfConnected(byte[] packet, int rssi) {
        // With no bridge connected the packet is dropped rather than handed to MeshTransport.
        if (connectedGatts.size() > 0) {
            receivePacket(packet, rssi);
        }
    }

    static void receivePacket(byte[] packet, int rssi) {
        // Called with bytes that arrived from a bridge; they are wrapped as an MTL Packet and
        // queued in MeshTransport, and a null array is ignored.
        if (packet != null) {
            Packet mtlPacket = new Packet(Packet.ProtocolId.MTL, packet, rssi);
            forwardPacket(mtlPacket);
        }
    }

    static void forwardPacket(Packet packet) {
        MeshTransport.getInstance().enqueueReceived(packet);
    }

    /*
     * Called for each device found while a scan cycle is active.
     */
    static synchronized void onDeviceFound(ScanResult result) {

        // Results outside an active scan cycle are ignored; the method is synchronized on the
        // class, as is scanTimeoutTask, so a result cannot race the cycle's timeout.
        if(scanActive) {
            // With maxBridges 1, a device at -55 or stronger, such as -50, ends the cycle early by
            // cancelling the timeout and is connected at once; one at -60 is only collected.
            if (maxBridges == 1 && result.getRssi() >= -55) {
                handler.removeCallbacks(scanTimeoutTask);
                scanActive = false;
                updateScan(false);
                connectDevice(result.getDevice(), true);
            } else {
                // Duplicates are matched by address and the first result is kept, with its RSSI
                // and timestamp.
                boolean exists = false;
                for (ScanResult r : scanResults) {
                    if (r.getDevice().getAddress().compareTo(
                            result.getDevice().getAddress()) == 0) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    scanResults.add(result);
                }
            }
        }
    }

    /**
     * Does nothing before start has registered the receiver; with the adapter missing or off it
     * reports that once through notifyAdapterOff.
     */
    private static void restartScanIfEnabled() {
        if (receiverRegistered) {
            if (adapter != null && adapter.isEnabled()) {
                startScanCycle();
            } else {
                notifyAdapterOff();
            }
        }
    }

    private static void connectNextCandidate() {

        // Explicitly requested devices come first; scan results are used only while started, below
        // maxBridges and with the adapter on.
        if (pendingDevices.size() > 0) {
            connectDevice(pendingDevices.remove(0), false);
        } else if (receiverRegistered && connectedGatts.size() < maxBridges &&
                adapter != null && adapter.isEnabled()) {
            boolean done = true;

            if (scanResults.size() > 0) {
                ScanResult result = null;
                // Discards results seen 300000 ms or more ago and results for bridges already
                // connected. The timestamp difference in elapsedRealtimeNanos units is divided by
                // 1000000 to get milliseconds, so a result from 400 seconds ago gives 400000 and
                // is skipped.
                do {
                    if (scanResults.size() > 0) {
                        result = scanResults.remove(0);
                    } else {
                        result = null;
                        break;
                    }
                } while (((SystemClock.elapsedRealtimeNanos() -
                        result.getTimestamp()) / 1000000) >= 300000 ||
                        connectedGatts.containsKey(
                                result.getDevice().getAddress()));

                if (result != null) {
                    connectDevice(result.getDevice(), true);
                    done = false;
                }
            }

            // With no usable candidate a fresh scan cycle starts, which also adds one to
            // scanCycles.
            if (done && receiverRegistered) {
                startScanCycle();
            }
        }
    }

    private static void connectDevice(BluetoothDevice device, boolean serviceDiscover) {

        // getAndSet claims connecting after the other checks, so only one caller starts a GATT;
        // it is released if connectGatt fails, in onConnected, on disconnect of the pending GATT,
        // or on status 133. For scan candidates the attempt is refused once the connected count
        // exceeds maxBridges.
        if ((!serviceDiscover || connectedGatts.size() <= maxBridges) && device != null
                && adapter != null && adapter.isEnabled() && !connecting.getAndSet(true)) {
            // autoConnect is false, so this is a direct connection attempt; every result for it
            // arrives in gattCallback.
            pendingGatt = device.connectGatt(context.get(), false,
                    gattCallback);
            connecting.set(pendingGatt != null);
        }
    }

    /**
     * Counts cycles since the last one that found anything; reset when a cycle has results and
     * compared against scanCycleLimit.
     */
    private static int scanCycles = 0;
    private static int scanCycleLimit = 0;
    private static long scanTimeMs = 0;
    private static long scanDelayMs = 0;
    private static int maxBridges = 0;

    /**
     * Posted scanTimeMs after a cycle begins and removed early only by the single-bridge fast path
     * in onDeviceFound and by shutdown.
     */
    private static Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (LeBearer.class) {
                scanActive = false;
                updateScan(false);

                // perform connection if required
                if (!scanResults.isEmpty()) {

                    // A cycle with results resets the empty-cycle count and orders candidates
                    // strongest first before connecting.
                    scanCycles = 0;
                    Collections.sort(scanResults, rssiComparator);

                    connectNextCandidate();
                } else if (scanCycleLimit == 0 || scanCycles < scanCycleLimit) {
                    handler.postDelayed(scanRestartTask, scanDelayMs);
                } else {
                    Bundle b = new Bundle();
                    b.putInt("NUMCONNECTIONS", connectedGatts.size());
                    sendMessageWithData(callbackHandler.get(), MeshService.MESSAGE_BRIDGE_CONNECT_TIMEOUT, b);
                }
            }
        }
    };

    private static Runnable scanRestartTask = new Runnable() {
        @Override
        public void run() {
            startScanCycle();
        }
    };

    /**
     * Does nothing with the adapter off; each cycle clears earlier results, posts its own timeout
     * and counts itself in scanCycles.
     */
    private static void startScanCycle() {
        if (adapter != null && adapter.isEnabled()) {
            ++scanCycles;
            scanResults.clear();

            handler.postDelayed(scanTimeoutTask, scanTimeMs);

            scanActive = true;
            updateScan(true);
        }
    }

    /**
     * One callback serves every GATT; events are told apart by comparing the device address with
     * pendingGatt.
     */
    private static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            boolean updateNumConnections = false;

            String deviceAddr = gatt.getDevice().getAddress();
            boolean isPending = (pendingGatt != null &&
                    pendingGatt.getDevice().getAddress().compareTo(
                            deviceAddr) == 0);

            // Status 133 on the pending device releases connecting whatever newState is.
            if (status == 133 && isPending) {
                connecting.set(false);
            }

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery runs only for the pending connection; a connected event
                    // for any other GATT is ignored.
                    if (isPending) {
                        pendingGatt.discoverServices();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    BluetoothGatt bearer;
                    // A failed or dropped pending attempt is closed and cleared so connect stops
                    // queuing behind it.
                    if (isPending) {
                        pendingGatt.close();
                        pendingGatt = null;
                        connecting.set(false);
                        updateNumConnections = true;
                    }

                    // An established bridge that dropped is removed from connectedGatts and
                    // closed.
                    bearer = connectedGatts.get(deviceAddr);

                    if (bearer != null) {
                        updateNumConnections = true;
                        connectedGatts.remove(deviceAddr);
                        bearer.close();
                    }

                    // Message 2 reports the address and remaining count unless shutting down; then
                    // the last bridge gone during shutdown sends 3, and otherwise the next
                    // candidate is tried or an adapter-off state is reported.
                    if (updateNumConnections) {
                        if (!shuttingDown) {
                            Bundle b = new Bundle();
                            b.putString("DEVICEADDRESS", deviceAddr);
                            b.putInt("NUMCONNECTIONS", connectedGatts.size());
                            sendMessageWithData(callbackHandler.get(), MeshService.MESSAGE_LE_DISCONNECTED, b);
                        }


                        if (connectedGatts.size() == 0) {
                            if (shuttingDown) {
                                shuttingDown = false;
                                sendMessage(callbackHandler.get(), MeshService.MESSAGE_LE_DISCONNECT_COMPLETE);
                            } else {
                                if (!adapter.isEnabled()) {
                                    notifyAdapterOff();
                                } else {
                                    connectNextCandidate();
                                }
                            }
                        } else if (!shuttingDown) {
                            connectNextCandidate();
                        }
                    }
                    break;
                default:
                    Log.w("Mesh:LeBearer", "Unexpected BLE state change.");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only the pending GATT is handled; a failed discovery or a missing mesh service
            // disconnects it, which ends in the STATE_DISCONNECTED path.
            if (pendingGatt != null) {
                if (pendingGatt.getDevice().getAddress().compareTo(
                        gatt.getDevice().getAddress()) == 0) {

                    BluetoothGattService service = pendingGatt.getService(serviceUuid.getUuid());

                    if (status == BluetoothGatt.GATT_SUCCESS && service != null) {

                        // This flag is global, so the bridge being connected decides the UUID set
                        // used for every bridge from here on.
                        altServiceUuids =
                                service.getCharacteristic(altControlPointUuid) != null;

                        // With notifications on, connection finishes only after a two-step
                        // descriptor chain through onDescriptorWrite; otherwise the bridge counts
                        // as connected at once.
                        if(notificationsEnabled) {
                            connectionStates.put(pendingGatt.getDevice().getAddress(), 0);

                            enableNotification(pendingGatt, getCharacteristicUuid(CHAR_DATA));
                        } else {
                            onConnected();
                        }
                    } else {
                        pendingGatt.disconnect();
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                                              descriptor, int status) {
            // Writes are told apart by the descriptor value: enable writes on the pending GATT
            // step data to CHAR_PT to onConnected, and any failed enable disconnects it.
            if (Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                if (pendingGatt != null) {
                    if (pendingGatt.getDevice().getAddress().compareTo(
                            gatt.getDevice().getAddress()) == 0) {

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (descriptor.getCharacteristic().getUuid().compareTo(
                                    getCharacteristicUuid(CHAR_DATA)) == 0) {
                                connectionStates.put(gatt.getDevice().getAddress(), 1);
                                enableNotification(pendingGatt, getCharacteristicUuid(CHAR_PT));
                            } else if (descriptor.getCharacteristic().getUuid().compareTo(
                                    getCharacteristicUuid(CHAR_PT)) == 0) {
                                connectionStates.put(gatt.getDevice().getAddress(), 2);
                                onConnected();
                            }
                        } else {
                            pendingGatt.disconnect();
                        }
                    }
                }
            } else if (Arrays.equals(descriptor.getValue(),
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                // A disabled data characteristic moves the bridge to state 1 and goes on to
                // disable CHAR_PT, and a disabled CHAR_PT brings it to state 0.
                if (descriptor.getCharacteristic().getUuid().compareTo(
                        getCharacteristicUuid(CHAR_DATA)) == 0) {
                    connectionStates.put(gatt.getDevice().getAddress(), 1);
                    disableNotification(gatt, getCharacteristicUuid(CHAR_PT));
                } else if (descriptor.getCharacteristic().getUuid().compareTo(
                        getCharacteristicUuid(CHAR_PT)) == 0) {
                    connectionStates.put(gatt.getDevice().getAddress(), 0);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            // Nothing is forwarded while notifications are off. Example: 20 bytes on dataUuid are
            // held, then 13 bytes on altDataUuid are appended and a 33-byte packet is forwarded; a
            // lone altDataUuid notification is forwarded as it is, and a second dataUuid value
            // while one is held is ignored.
            if(notificationsEnabled) {
                if (characteristic.getUuid().
                        compareTo(altDataUuid) == 0) {
                    if (partialData == null) {
                        partialData = characteristic.getValue();
                        receivePacket(partialData, 0);
                        partialData = null;
                    } else {
                        byte[] value = characteristic.getValue();

                        if (value == null) {
                            receivePacket(partialData, 0);
                            partialData = null;
                        } else {
                            byte[] combined = new byte[partialData.length +
                                    value.length];

                            System.arraycopy(partialData, 0, combined, 0,
                                    partialData.length);
                            System.arraycopy(value, 0, combined, partialData.length,
                                    value.length);

                            receivePacket(combined, 0);
                            partialData = null;
                        }
                    }
                } else if (characteristic.getUuid().compareTo(dataUuid) == 0) {
                    if (partialData == null) {
                        partialData = characteristic.getValue();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {

            // If there is an outstanding send transaction
            if (currentWrite != null) {

                // Count the successful and the failed writes separately
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // The current PacketBuffer tallies successes and failures for the phase
                    // just written.
                    currentWrite.successes++;
                } else {
                    currentWrite.failures++;
                }

                // Once every bridge written to in this phase has reported back
                if ((currentWrite.successes + currentWrite.failures) == connectedGatts.size()) {
                    // success here means this packet is finished with, so the queue may advance;
                    // starting a retry or the next phase keeps the packet current.
                    boolean success = true;

                    // If no write succeeded then retry this phase
                    if(currentWrite.successes == 0) {
                        // A retry started keeps the packet; one given up lets the queue advance.
                        if (retryWrite(currentWrite)) {
                            success = false;
                        }
                    } else {
                        // Otherwise if the packet has completed then send the next packet,
                        // otherwise send the next phase
                        if (!currentWrite.isComplete()) {
                            writeNext(currentWrite);
                            success = false;
                        }
                    }

                    // If done then send the next queued packet
                    if(success) {
                        // The next queued packet becomes current only after the previous one is
                        // finished, so each bridge sees a packet's parts in order.
                        writeNextPacket();
                    }
                }
            }
        }
    };

    /**
     * Registered by start; adapter off disconnects the pending GATT or, with nothing connected,
     * reports the adapter off, and adapter on refetches the adapter and restarts scanning.
     */
    private static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter
                        .ERROR);

                if (state == BluetoothAdapter.STATE_OFF) {
                    if (pendingGatt != null) {
                        pendingGatt.disconnect();
                    } else if (connectedGatts.size() == 0) {
                        notifyAdapterOff();
                    }
                } else if (state == BluetoothAdapter.STATE_ON) {

                    // Clears the once-only flag so a later adapter-off is reported again.
                    adapterOffNotified.compareAndSet(true, false);
                    BluetoothManager btManager = (BluetoothManager)
                            LeBearer.context.get().getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = btManager.getAdapter();
                    if (adapter != null) {
                        if(receiverRegistered) {
                            Bundle b = new Bundle();
                            b.putInt("NUMCONNECTIONS", connectedGatts.size());
                            // Message 2 here carries only the count, without a device address.
                            sendMessageWithData(callbackHandler.get(), MeshService.MESSAGE_LE_DISCONNECTED, b);
                            startScanCycle();
                        }
                    } else {
                        Log.e("Mesh:LeBearer", "Failed to get Bluetooth adapter object!");
                    }
                }
            }
        }
    };

    /**
     * Set only by start and cleared by shutdown, so it doubles as the bearer's started flag.
     */
    private static boolean receiverRegistered = false;
    /**
     * Holds the first part of an incoming packet from dataUuid until altDataUuid completes it; one
     * buffer is shared by all bridges.
     */
    private static byte[] partialData = null;

    /**
     * Enabling needs both the local setCharacteristicNotification and a write of the client
     * configuration descriptor; the write's result arrives later in onDescriptorWrite, which
     * drives the next step.
     */
    private static void enableNotification(BluetoothGatt gatt, UUID charUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid.getUuid());
        BluetoothGattCharacteristic caract = service.getCharacteristic(charUuid);

        gatt.setCharacteristicNotification(caract, true);

        BluetoothGattDescriptor descriptor = caract.getDescriptor(CCC_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        gatt.writeDescriptor(descriptor);
    }

    private static void disableNotification(BluetoothGatt gatt, UUID charUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid.getUuid());
        BluetoothGattCharacteristic caract = service.getCharacteristic(charUuid);

        gatt.setCharacteristicNotification(caract, false);

        BluetoothGattDescriptor descriptor = caract.getDescriptor(CCC_UUID);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        gatt.writeDescriptor(descriptor);
    }

    /**
     * Moves the pending GATT into connectedGatts and sends message 1 with the address and count.
     */
    private static void onConnected() {
        String deviceAddr = pendingGatt.getDevice().getAddress();
        connectedGatts.put(deviceAddr, pendingGatt);
        pendingGatt = null;

        Bundle b = new Bundle();
        b.putString("DEVICEADDRESS", deviceAddr);
        b.putInt("NUMCONNECTIONS", connectedGatts.size());
        sendMessageWithData(callbackHandler.get(), MeshService.MESSAGE_LE_CONNECTED, b);

        // connecting must be released before connectNextCandidate, because connectDevice's
        // getAndSet would otherwise refuse the next attempt.
        connecting.set(false);
        connectNextCandidate();
    }

    /**
     * Set when an adapter-off state is first reported and cleared by the receiver on STATE_ON.
     */
    private static AtomicBoolean adapterOffNotified = new AtomicBoolean(false);

    /**
     * compareAndSet runs first, so message 4 is sent at most once until the adapter comes back on.
     */
    private static void notifyAdapterOff() {
        // Notify once if Bluetooth is not on (and we are registered)
        if(adapterOffNotified.compareAndSet(false, true) && receiverRegistered) {
            if (adapter == null || !adapter.isEnabled()) {
                sendMessage(callbackHandler.get(), MeshService.MESSAGE_REQUEST_BT);
            }
        }
    }

    /**
     * With the alternative set, index 0 gives altControlPointUuid and 1 gives controlPointUuid;
     * otherwise 0 gives altDataUuid and 1 gives dataUuid. Any other index gives null. Writes and
     * notifications use the same mapping.
     */
    private static UUID getCharacteristicUuid(int characteristic) {

        if (altServiceUuids) {
            switch(characteristic) {
                case CHAR_DATA:
                    return altControlPointUuid;
                case CHAR_PT:
                    return controlPointUuid;
            }
        } else {
            switch(characteristic) {
                case CHAR_DATA:
                    return altDataUuid;
                case CHAR_PT:
                    return dataUuid;
            }
        }

        return null;
    }

    /**
     * Message.obtain takes a pooled message, and nothing is sent if the handler has been
     * collected.
     */
    private static void sendMessage(Handler handler, int msg) {
        if (handler != null) {
            Message.obtain(handler, msg).sendToTarget();
        }
    }

    private static void sendMessageWithData(Handler handler, int msg, Bundle b) {
        if (handler != null) {
            Message message = Message.obtain(handler, msg);
            message.setData(b);
            message.sendToTarget();
        }
    }

    /**
     * Packets waiting behind currentWrite, the packet whose write callbacks are being tallied in
     * onCharacteristicWrite.
     */
    private static ConcurrentLinkedQueue<PacketBuffer> writeQueue = new ConcurrentLinkedQueue<PacketBuffer>();
    private static PacketBuffer currentWrite = null;

    // Send the given packet to the far end
    public static void sendPacket(byte[] packet) {

        // Example: 33 bytes become a 20-byte and a 13-byte part, 20 bytes stay one part with no
        // second, and 41 bytes are logged and dropped.
        if (packet.length > MAX_PACKET_LENGTH) {
            Log.e("Mesh:LeBearer", "Packet too long for this bearer. Dropped.");
        } else {
            PacketBuffer buffer;

            if (packet.length <= PACKET_HEADER_LENGTH) {
                buffer = new PacketBuffer(packet, null);
            } else {
                byte[] packet1 = new byte[PACKET_HEADER_LENGTH];
                byte[] packet2 = new byte[packet.length - PACKET_HEADER_LENGTH];

                System.arraycopy(packet, 0, packet1, 0, packet1.length);
                System.arraycopy(packet, PACKET_HEADER_LENGTH, packet2, 0, packet2.length);

                buffer = new PacketBuffer(packet1, packet2);
            }

            // If nothing is being written then start writing this packet
            if (currentWrite == null) {
                currentWrite = buffer;
                writeNext(buffer);
            } else {

                // Otherwise queue
                writeQueue.add(buffer);
            }
        }
    }

    // Write the next part of the given packet to every connected bridge
    public static void writeNext(PacketBuffer data) {
        // Each call writes one part to every connected bridge and steps phase from 0 to 1 to 2.
        // Example without the alternative UUIDs: a 33-byte packet writes 20 bytes at index 1
        // (dataUuid), then 13 at index 0 (altDataUuid), matching how onCharacteristicChanged joins
        // them.
        byte[] toWrite = new byte[0];
        int charIndex = 0;
        boolean success = false;

        // Reset the counts of successful and failed writes for this attempt
        data.successes = 0;
        data.failures = 0;

        // First write: send the first part
        if ((data.phase == 0)) {
            // phase is advanced before writing so that onCharacteristicWrite can compare its
            // tallies against it.
            data.phase++;
            toWrite = data.buffers[0];

            // Without the alternative UUIDs a two-part packet starts with
            // characteristic index 1
            if (!altServiceUuids && (data.buffers[1] != null)) {
                charIndex = 1;
            }
        }

        // Second write
        else if ((data.phase == 1)) {
            data.phase++;

            // A single-part packet is only followed by an empty write to index 1
            // when the alternative UUIDs are used and the part is full length
            if (data.buffers[1] == null) {

                if (altServiceUuids && (data.buffers[0].length == PACKET_HEADER_LENGTH)) {
                    charIndex = 1;
                } else {
                    // Nothing is left to write, so the next queued packet starts.
                    writeNextPacket();
                    return;
                }
            }

            // Otherwise send the second part
            else {
                if (altServiceUuids) {
                    charIndex = 1;
                }

                toWrite = data.buffers[1];
            }
        }

        // Every connected bridge gets the same part; one accepted write is enough to count as
        // sent.
        for (BluetoothGatt gatt : LeBearer.connectedGatts.values()) {
            if (writeCharacteristic(gatt, toWrite, charIndex)){
                success = true;
            }
        }

        if (!success) {
            // Sent when no bridge accepted the write, which includes having no bridge connected.
            // No write callback will follow, so the packet is dropped and the next one starts.
            sendMessage(callbackHandler.get(), MeshService.MESSAGE_PACKET_NOT_SENT);
            writeNextPacket();
        }
    }

    private static void writeNextPacket() {
        currentWrite = writeQueue.poll();
        if (currentWrite != null) {
            writeNext(currentWrite);
        }
    }

    /**
     * Write the given data to the peripheral
     *
     * @param data The data to write to the peripheral
     *
     */
    private static boolean writeCharacteristic(BluetoothGatt gatt, byte[] data, int charIndex) {
        boolean result = false;

        // An index outside 0 or 1 throws; otherwise false means no GATT, no mesh service or no
        // matching characteristic, or the stack refused the write.
        if ((charIndex < CHAR_PACKET) || (charIndex > CHAR_BODY)) {
            throw new IndexOutOfBoundsException("Control point index must be 0 or 1");
        }

        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUuid.getUuid());

            if (service != null) {
                BluetoothGattCharacteristic ctrlchar;
                ctrlchar = service.getCharacteristic(getCharacteristicUuid(charIndex));

                if (ctrlchar != null) {
                    ctrlchar.setValue(data);
                    result = gatt.writeCharacteristic(ctrlchar);
                }
            }
        }

        return result;
    }

    /**
     * Each retry adds one to the packet's retries field and resends the same part, because phase
     * is stepped back before writeNext steps it forward again; once retries reaches 3 the packet is
     * given up.
     */
    private static boolean retryWrite(PacketBuffer currentPacket) {

        boolean result = true;

        // If we can still retry the packet then step the phase back and
        // send the same part again
        if(currentPacket.retries < 3) {
            currentPacket.phase--;
            currentPacket.retries++;
            writeNext(currentPacket);
        }
        // Otherwise we have failed and lost the packet
        else {
            result = false;
            Log.e("Mesh:LeBearer", "Failed to write to bridge. Packet not sent!");
        }

        return result;
    }
}
