/*
 * Runs a Bluetooth LE central as an Android bound service. Client calls to the request methods,
 * and the GATT and scan callbacks that arrive on other threads, become messages on one event
 * thread, and its handler callback dispatches each of them. Handling a request checks the device's
 * physical state, records the next state, and queues an operation. After every message the handler
 * starts queued operations one at a time while none is busy, and starts or stops the LE scan in
 * timed cycles. Before dispatching, each message also expires timed-out operations and marks
 * long-unseen discovered devices out of range. Results go to every registered client handler, and
 * scan results go only to clients whose name or service UUID filters match.
 */
package hk.teldato.ble;

import android.app.Service;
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
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkState;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.CONNECTED;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.CONNECTING;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.DISCONNECTING;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.DISCOVERED;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.DISCOVERING_SERVICE;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.SENDING;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.TO_CONNECT;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.TO_DISCONNECT;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.TO_SEND;
import static hk.teldato.ble.ILBLEDevice.PhysicalDeviceState.UNKNOWN;

/**
 * The binder, adapter, event thread and receiver are all created in onCreate, so no request method
 * may be called before it has run.
 */
public class ILBLEManagerService extends Service {

	private static final String TAG = "ILBLEManagerService";

	/**
	 * Log tag used for every physical state transition, kept apart from TAG so the state trail can
	 * be filtered on its own.
	 */
	private static final String STATE_TAG = "physical_state";

	/**
	 * A connect starts only if the device was last scanned less than this many milliseconds ago.
	 * Otherwise startConnect parks the operation in pendingConnection until a fresh scan of the
	 * device re-queues it.
	 */
	private static final int SCAN_PROTECTION_BUFFER = 5 * 1000;
	/**
	 * Period to scan for
	 */
	private static final long SCAN_PERIOD = 5000L;
	/**
	 * Interval for stopping, so that we have other events
	 */
	private static final long SCAN_HALTING_PERIOD = 1000L;
	/**
	 * If we haven't received a scan of a given device in the scan cycle,
	 * we should assume it is out of range
	 */
	private static final long OUT_OF_RANGE_TIME = 40000L;

	private static final String THREAD_NAME = "eventQueueThread";

	private static boolean FAKE = false;

	private Handler fakeHandler = new Handler();

	private static final String NOTIFICATION_ENABLE_KEY = "enable_notification";

	/**
	 * Registered clients by id. reportToClient sends a copy of each result to every entry's
	 * handler, while scan results go only to entries whose filters match.
	 */
	Map<String, ILBLEServiceConnection> connectionMap = new HashMap<String, ILBLEServiceConnection>();

	/**
	 * FIFO of operations not yet started. startBLEOperationIfNeeded takes from the head while not
	 * busy, and clearOperations drops every entry for an address when that device disconnects or
	 * fails.
	 */
	List<ILBLEOperation> operationQueue = new ArrayList<ILBLEOperation>();
	/**
	 * The started operation that is waiting for its GATT callback, or null when idle.
	 * handleMessage times it out like queued operations, which also clears isBusy.
	 */
	private ILBLEOperation currentOperation = null;

	/**
	 * One GATT object per address, from connectGatt until its disconnected callback is handled.
	 * Its size is what CONNECTION_LIMIT is measured against, so a GATT that is still disconnecting
	 * keeps holding a slot.
	 */
	Map<String, BluetoothGatt> mGattMap = new HashMap<String, BluetoothGatt>();
	/**
	 * Every scanned device by address. Entries are created in onDeviceScanned and removed only by
	 * cleanUp. It is locked wherever it can be read outside the event thread.
	 */
	Map<String, ILBLEDevice> deviceMap = new HashMap<String, ILBLEDevice>();
	List<String> reportedList = new ArrayList<String>();

	/**
	 * CONNECT operations that startConnect parked because the device's last scan was too old.
	 * onDeviceScanned re-queues one when its device is seen again in TO_CONNECT, and handleMessage
	 * drops them once they pass OPERATION_TIMEOUT.
	 */
	Map<String, ILBLEOperation> pendingConnection = new HashMap<String, ILBLEOperation>();

	HandlerThread handlerThread;

	protected ILBLEManagerBinderInternal binder;
	private BluetoothManager mBluetoothManager;
	BluetoothAdapter mBluetoothAdapter;

	/**
	 * Looper-bound handler on handlerThread using handlerCallback. Its messages are handled one at
	 * a time in the order they were sent, which is what serialises requests and callbacks.
	 */
	Handler eventHandler;

	/**
	 * startConnect refuses a new connect with MSG_CONNECT_FULL when mGattMap already holds this
	 * many entries. For example, with 4 GATT objects open, a fifth device is set back to UNKNOWN.
	 */
	private static final int CONNECTION_LIMIT = 4;
	/**
	 * True while a started operation waits for its callback. It stops startBLEOperationIfNeeded
	 * from taking the next operation and keeps regulateScan from restarting the scan.
	 */
	boolean isBusy = false;

	boolean isScanning = false;
	/**
	 * Millisecond timestamps that regulateScan compares with SCAN_PERIOD and SCAN_HALTING_PERIOD.
	 */
	long lastStartScanTime;
	long lastStopScanTime;

	/**
	 * When true, every scan of a device in DISCOVERED or TO_CONNECT is reported again, not just
	 * its change to DISCOVERED.
	 */
	boolean repeatScanCallback = false;

	/**
	 * Set by a start-scan request and cleared by a stop request. regulateScan only starts a scan
	 * while it is true.
	 */
	boolean shouldReportToClient = false;

	/**
	 * Set to true by startOperation when it stops the scan. While it is true, regulateScan's first
	 * branch restarts scanning as soon as the service is neither busy nor scanning, without the
	 * SCAN_HALTING_PERIOD check.
	 */
	boolean scanHaltedByOperation = false;

	/**
	 * UUID of the descriptor that enableNotification looks up on the characteristic and writes the
	 * enable or disable value to.
	 */
	protected static final String UUID_NOTIFICATION_VALUE = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * checkTimeout compares an operation's startTime with the current time. An operation whose
	 * startTime is more than 10 000 ms old is expired by the next message handled, whether it is
	 * queued, parked or running.
	 */
	private static final int OPERATION_TIMEOUT = 10 * 1000;

	/**
	 * Bundle keys shared by the request methods, the GATT callback relays and the handle methods
	 * that unpack the bundles.
	 */
	private static final String REPEAT_SCAN_KEY = "repeat_scan";
	private static final String ADDRESS_KEY = "address";
	private static final String CHARACTERISTIC_KEY = "characteristic";
	private static final String SERVICE_UUID_KEY = "service_uuid";
	private static final String CHARACTERISTIC_UUID_KEY = "uuid";
	private static final String VALUE_KEY = "value";

	private static final String CONNECTION_STATE_KEY = "connection_state";
	private static final String STATUS_KEY = "status";

	/**
	 * Internal codes for eventHandler only. Codes 50 to 79 come from client requests and codes 91
	 * to 99 from GATT callbacks. Codes sent to clients are defined in ILBLEMessages instead.
	 */
	private static final int MSG_START_SCAN = 50;
	private static final int MSG_STOP_SCAN = 51;
	private static final int MSG_CONNECT = 60;
	private static final int MSG_DISCONNECT = 61;

	private static final int MSG_WRITE_CHARACTERISTIC = 71;
	private static final int MSG_READ_CHARACTERISTIC = 72;

	private static final int MSG_SET_NOTIFICATION_STATE = 79;

	private static final int MSG_CONNECTED = 91;
	private static final int MSG_DISCONNECTED = 92;
	private static final int MSG_SERVICE_DISCOVERED = 93;
	private static final int MSG_CHARACTERISTIC_WRITE_COMPLETED = 94;
	private static final int MSG_CHARACTERISTIC_READ_COMPLETED = 95;

	private static final int MSG_SET_NOTIFICATION_COMPLETED = 99;

	public static boolean isBLESupported(Context context) {
		// Both conditions must hold: API level 18 or later, and the system BLE feature.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without any Bluetooth adapter reports false instead of failing.
		if(adapter == null) return false;
		return adapter.isEnabled();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the single binder created in onCreate.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		binder = new ILBLEManagerBinderInternal(this);
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();

		// create event handler
		handlerThread = new HandlerThread(THREAD_NAME);
		handlerThread.start();
		// The thread must be started before its looper is read. Every message this handler
		// receives then goes to handlerCallback on that thread.
		eventHandler = new Handler(handlerThread.getLooper(), handlerCallback);

		// register the broadcast receiver to listen for bluetooth state change
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops later Bluetooth-off broadcasts from posting cleanUp work while
		// the service shuts down.
		unregisterReceiver(mReceiver);
		// The event thread stops the scan, closes every GATT and then ends; onCreate makes it anew.
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				stopScan();
				for (BluetoothGatt gatt : mGattMap.values()) {
					gatt.close();
				}
				mGattMap.clear();
			}
		});
		// quitSafely lets the messages that are already due, including the close-all work posted
		// just above, run before the looper ends. Delayed messages due later, such as a pending
		// scan tick, are dropped.
		handlerThread.quitSafely();
		super.onDestroy();
	}

	/*
	 * Registration
	 */

	public void registerClient(String id, Handler handler) {
		ILBLEServiceConnection connection = new ILBLEServiceConnection();
		connection.id = id;
		connection.handler = handler;
		this.connectionMap.put(id, connection);
	}

	/**
	 * Scan results reach this client only for devices whose name is in the list. A null list
	 * leaves both filters unset, so every device is reported, while an empty list matches no
	 * device.
	 */
	public void registerClient(String id, Handler handler, List<String> scanFilter) {
		ILBLEServiceConnection connection = new ILBLEServiceConnection();
		connection.id = id;
		connection.handler = handler;
		connection.nameList = scanFilter;
		this.connectionMap.put(id, connection);
	}

	/**
	 * Scan results reach this client only when the device's broadcast lists one of these service
	 * UUIDs. Calling it with no UUIDs gives an empty, non-null list, which matches no device.
	 */
	public void registerClient(String id, Handler handler, UUID... scanFilter) {
		ILBLEServiceConnection connection = new ILBLEServiceConnection();
		connection.id = id;
		connection.handler = handler;
		connection.uuidList = Lists.newArrayList(scanFilter);
		this.connectionMap.put(id, connection);
	}

	public void unregisterClient(String id) {
		ILBLEServiceConnection connection = connectionMap.remove(id);
		// An id that was never registered, or was already unregistered, throws.
		if (connection == null) throw new IllegalArgumentException("No client is registered with id : " + id);
	}

	/*
	 * Requests
	 *  These requests are using queue system where the events are handled one by one,
	 *  so any thread safe operations are taken care by the handler's message queue
	 */

	public void requestStartScan(boolean repeated) {
		// Handling only sets flags. The scan itself is started by regulateScan at the end of the
		// same message, and repeated decides whether unchanged devices are reported again on every
		// scan.
		Bundle data = new Bundle();
		data.putBoolean(REPEAT_SCAN_KEY, repeated);
		queueMessage(MSG_START_SCAN, data);
	}

	public void requestStopScan() {
		// Stops reporting and clears reportedList. A scan that is already running is stopped by
		// regulateScan only once its SCAN_PERIOD has passed.
		queueMessage(MSG_STOP_SCAN);
	}

	public void requestConnectDevice(String address) {
		// handleConnect accepts only an address already scanned and in DISCOVERED or
		// DISCONNECTING; any other case is reported as MSG_CONNECT_FAIL.
		Log.d(TAG, "ILBLEManagerService requestConnectDevice - address: " + address);
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, address);
		queueMessage(MSG_CONNECT, data);
	}

	public void requestDisconnectDevice(String address) {
		// What happens depends on the device's state when the message is handled; see
		// handleDisconnectDeviceState.
		Log.d(TAG, "ILBLEManagerService requestDisconnectDevice - address: " + address);
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, address);
		queueMessage(MSG_DISCONNECT, data);
	}

	public void requestWriteCharacteristic(String address, String serviceUuid, String uuid, byte[] values) {
		// The UUID strings are parsed with UUID.fromString only when the operation starts on the
		// event thread, so a malformed string fails there and not in this call.
		Log.e(TAG, address + " request write");
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, address);
		data.putString(SERVICE_UUID_KEY, serviceUuid);
		data.putString(CHARACTERISTIC_UUID_KEY, uuid);
		data.putByteArray(VALUE_KEY, values);
		queueMessage(MSG_WRITE_CHARACTERISTIC, data);
	}

	public void requestReadCharacteristic(String address, String serviceUuid, String uuid) {
		// The read result comes back through onCharacteristicRead and is reported as
		// MSG_READ_COMPLETED or MSG_READ_FAIL, carrying the characteristic value.
		Log.e(TAG, address + " request read");
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, address);
		data.putString(SERVICE_UUID_KEY, serviceUuid);
		data.putString(CHARACTERISTIC_UUID_KEY, uuid);
		queueMessage(MSG_READ_CHARACTERISTIC, data);
	}

	/**
	 * If the characteristic does not support notify, the callback onCharacteristicChanged will not be fired
	 * @param address
	 * @param serviceUuid
	 * @param uuid
	 * @param state
	 */
	public void requestSetNotificationState(String address, String serviceUuid, String uuid, NotificationState state) {
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, address);
		data.putString(SERVICE_UUID_KEY, serviceUuid);
		data.putString(CHARACTERISTIC_UUID_KEY, uuid);
		// The state travels as a Serializable, and startEnableNotification reads it back from the
		// operation.
		data.putSerializable(NOTIFICATION_ENABLE_KEY, state);
		queueMessage(MSG_SET_NOTIFICATION_STATE, data);
	}

	private void queueMessage(int what) {
		// Safe to call from any thread. The message goes to the end of eventHandler's queue,
		// behind everything sent earlier.
		Message message = Message.obtain();
		message.what = what;
		eventHandler.sendMessage(message);
	}

	private void queueMessage(int what, Bundle data) {
		Message message = Message.obtain();
		message.what = what;
		message.setData(data);
		eventHandler.sendMessage(message);
	}

	private void handleStartScan(Bundle data) {
		repeatScanCallback = data.getBoolean(REPEAT_SCAN_KEY);
		// Scanning starts when regulateScan runs at the end of this same message.
		shouldReportToClient = true;
	}

	private void handleStopScan() {
		shouldReportToClient = false;
		reportedList.clear();
	}

	private void handleConnect(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// must have been scanned and not connected yet, or still disconnecting
		boolean reported = reportIllegalState(device, EnumSet.of(DISCOVERED, DISCONNECTING), ILBLEMessages.MSG_CONNECT_FAIL, device);
		if (!reported) {
			// need to set it to connecting so that it won't be counted as freed slot in the queue
			device.setDeviceState(ILBLEDevice.DeviceState.CONNECTING);
			device.setPhysicalDeviceState(TO_CONNECT);
			Log.i(STATE_TAG, "set to to_connect after receiving connect request");
			// The usual path is TO_CONNECT here, CONNECTING in startConnect, DISCOVERING_SERVICE
			// on the connected callback, and CONNECTED once services are discovered.
			ILBLEOperation operation = ILBLEOperation.createOperation(
					ILBLEOperation.OperationType.CONNECT,
					address
			);
			operationQueue.add(operation);

			Message message = Message.obtain();
			message.obj = device;
			message.what = ILBLEMessages.MSG_CONNECTING;
			// Clients get MSG_CONNECTING as soon as the request is queued, before any radio
			// activity.
			reportToClient(message);
		}
	}

	private void handleDisconnect(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// When the state check fails, the failure has already been reported and nothing is queued.
		boolean queued = handleDisconnectDeviceState(device);
		if (queued) {
			ILBLEOperation operation = ILBLEOperation.createOperation(
					ILBLEOperation.OperationType.DISCONNECT,
					address
			);
			operationQueue.add(operation);
		}
	}

	/**
	 *
	 * @param device
	 * @return true if a disconnect operation should be queued, false otherwise
	 */
	private boolean handleDisconnectDeviceState(ILBLEDevice device) {
		boolean result = false;
		// Every state except UNKNOWN, DISCOVERED, TO_DISCONNECT and DISCONNECTING is accepted, so
		// a second disconnect request for the same device gets MSG_DISCONNECT_FAIL.
		boolean reported = reportIllegalState(
				device,
				EnumSet.complementOf(EnumSet.of(UNKNOWN, DISCOVERED, TO_DISCONNECT, DISCONNECTING)),
				ILBLEMessages.MSG_DISCONNECT_FAIL,
				device
		);

		if (!reported) {
			ILBLEDevice.PhysicalDeviceState state = device.getPhysicalDeviceState();
			// If the connect never started, the queued (or parked) operation is just dropped and
			// reported as a failed connect; no GATT exists yet to disconnect.
			if (state == TO_CONNECT) {
				device.setPhysicalDeviceState(UNKNOWN);
				device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
				// in case the operation was queued to connect
				clearOperations(device.getAddress());
				pendingConnection.remove(device.getAddress());
				reportConnectFail(device);
				isBusy = false;
			} else {
				device.setPhysicalDeviceState(TO_DISCONNECT);
				Log.i(STATE_TAG, "set to to_disconnect when being requested to disconnect");
				device.setDeviceState(ILBLEDevice.DeviceState.DISCONNECTING);

				// Clears currentOperation. Because the state is already TO_DISCONNECT, it does not
				// prepare the state for this device's next queued operation.
				operationFinished(device.getAddress());

				// a connection attempt in progress is reported as failed
				if (state == CONNECTING || state == DISCOVERING_SERVICE) {
					reportConnectFail(device);
					// Clearing isBusy lets startBLEOperationIfNeeded run later in this same
					// message, where the appended DISCONNECT waits behind any earlier queue
					// entries.
					isBusy = false;
				}

				Message message = Message.obtain();
				message.obj = device;
				message.what = ILBLEMessages.MSG_DISCONNECTING;
				reportToClient(message);
				result = true;
			}
		}
		return result;
	}

	private void handleWriteCharacteristic(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		if (device != null) {
			// Only a CONNECTED device is moved to TO_SEND here. A device that is connecting or
			// already sending keeps its state, and operationFinished sets TO_SEND once this write
			// reaches the front of the device's queue.
			if (device.getPhysicalDeviceState() == CONNECTED) {
				device.setPhysicalDeviceState(TO_SEND);
				Log.i(STATE_TAG, "set to to_send when being request to write");
			}
			String serviceUuid = data.getString(SERVICE_UUID_KEY);
			String uuid = data.getString(CHARACTERISTIC_UUID_KEY);
			byte[] value = data.getByteArray(VALUE_KEY);
			ILBLEOperation operation = ILBLEOperation.createOperation(
					ILBLEOperation.OperationType.WRITE_CHARACTERISTIC,
					address, serviceUuid, uuid, value
			);
			// For example, a write queued while the device is still CONNECTING is found by
			// operationFinished after service discovery, which sets TO_SEND so
			// startWriteCharacteristic accepts it.
			operationQueue.add(operation);
		}
	}

	private void handleReadCharacteristic(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// An address that was never scanned is ignored without any report.
		if (device == null) return;

		if (device.getPhysicalDeviceState() == CONNECTED) {
			device.setPhysicalDeviceState(TO_SEND);
			Log.i(STATE_TAG, "set to to_send when being request to read");
		}
		String serviceUuid = data.getString(SERVICE_UUID_KEY);
		String uuid = data.getString(CHARACTERISTIC_UUID_KEY);
		ILBLEOperation operation = ILBLEOperation.createOperation(
				ILBLEOperation.OperationType.READ_CHARACTERISTIC,
				address, serviceUuid, uuid
		);
		operationQueue.add(operation);
	}

	private void handleSetNotification(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		if (device == null) return;

		if (device.getPhysicalDeviceState() == CONNECTED) {
			device.setPhysicalDeviceState(TO_SEND);
			Log.i(STATE_TAG, "set to to_send when being request to enable notification");
		}
		String serviceUuid = data.getString(SERVICE_UUID_KEY);
		String uuid = data.getString(CHARACTERISTIC_UUID_KEY);
		// The client's NotificationState travels with the operation, and enableNotification turns
		// it into the descriptor value.
		NotificationState state = (NotificationState) data.getSerializable(NOTIFICATION_ENABLE_KEY);
		ILBLEOperation operation = ILBLEOperation.createOperation(
				ILBLEOperation.OperationType.ENABLE_NOTIFICATION,
				address, serviceUuid, uuid, state
		);
		operationQueue.add(operation);
	}

	/*
	 * These messages are posted back in the queue from callback in Android BLE
	 */

	private void handleConnectionStateChanged(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		int state = data.getInt(CONNECTION_STATE_KEY);
		int status = data.getInt(STATUS_KEY);

		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (state == BluetoothProfile.STATE_CONNECTED) {
				// failedConnection holds addresses whose connect timed out in checkTimeout. A link
				// that comes up late is torn down through a fresh request instead of being
				// reported as connected.
				if (failedConnection.contains(address)) {
					// the connection had already timed out, so drop it
					requestDisconnectDevice(address);
				} else {
					// Any other state throws IllegalStateException from checkState on the event
					// thread.
					checkDeviceState(device, EnumSet.of(CONNECTING, TO_DISCONNECT));
					if (device.getPhysicalDeviceState() == TO_DISCONNECT) {
						// if we are requested to disconnect while connecting
						ILBLEOperation operation = ILBLEOperation.createOperation(
								ILBLEOperation.OperationType.DISCONNECT,
								address
						);
						operationQueue.add(operation);
					} else {
						device.setPhysicalDeviceState(DISCOVERING_SERVICE);
						Log.i(STATE_TAG, "set to discovering_service after connect and queuing for discovering service");

						Log.d(TAG, "discover services , device : " + device.getAddress());
						discoverServices(address);
					}
				}
			} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
				// The disconnect of a timed-out connect only closes its GATT, which frees its slot; the
				// address is removed so later connects to it are handled normally.
				if (failedConnection.contains(address)) {
					failedConnection.remove(address);
					mGattMap.remove(address).close();
				} else {
					// Any state except DISCOVERED is accepted for a disconnect.
					checkDeviceState(device, EnumSet.complementOf(EnumSet.of(DISCOVERED)));
					device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
					device.setPhysicalDeviceState(UNKNOWN);
					Log.i(STATE_TAG, "set to unknown when being disconnected");

					Message message = Message.obtain();
					message.obj = device;
					message.what = ILBLEMessages.MSG_DISCONNECTED;
					BluetoothGatt gattConnection = mGattMap.remove(address);
					if (gattConnection == null) throw new IllegalStateException();
					gattConnection.close();

					// in case there were operations in queue where the target is the same device
					clearOperations(address);

					// if the ongoing operation is to disconnect, finish it
					if ((currentOperation != null) && (currentOperation.getType() == ILBLEOperation.OperationType.DISCONNECT)) {
						operationFinished(address);
					}

					reportToClient(message);
					// Frees the queue so operations for other devices can start within this same
					// message.
					isBusy = false;
					reportedList.remove(address);
				}
			}
		} else {
			Log.i(STATE_TAG, "set to unknown when receiving GATT_FAIL for connection state changed");
			// a timed-out connect ends here too, so later connects to the address go on normally
			failedConnection.remove(address);
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			device.setPhysicalDeviceState(UNKNOWN);

			Message message = Message.obtain();
			message.obj = device;
			message.what = ILBLEMessages.MSG_DISCONNECTED;
			BluetoothGatt gattConnection = mGattMap.remove(address);
			if (gattConnection == null) throw new IllegalStateException("connection not found");
			try {
				gattConnection.close();
			} catch (NullPointerException e) {
				Log.e(TAG, "Caught exception when closing gatt connection");
			}

			reportToClient(message);
			isBusy = false;
			reportedList.remove(address);
			clearOperations(address);
		}
	}

	private void clearOperations(String address) {
		// Matches are collected first and removed afterwards, because removing from the list while
		// iterating it with for-each would throw ConcurrentModificationException. Only the queue
		// is touched, not pendingConnection or currentOperation.
		ArrayList<ILBLEOperation> removeList = new ArrayList<ILBLEOperation>();
		for (ILBLEOperation operation : operationQueue) {
			if (operation.getTargetAddress().equals(address)) {
				removeList.add(operation);
			}
		}
		operationQueue.removeAll(removeList);
	}

	private void handleServiceDiscovered(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		int status = data.getInt(STATUS_KEY);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// check current state of device
			checkDeviceState(device, EnumSet.of(DISCOVERING_SERVICE, TO_DISCONNECT, DISCONNECTING));
			// skip when requested to disconnect while connecting
			if ((device.getPhysicalDeviceState() != TO_DISCONNECT) && (device.getPhysicalDeviceState() != DISCONNECTING)) {
				device.setDeviceState(ILBLEDevice.DeviceState.CONNECTED);
				Log.i(STATE_TAG, "set to connected after service discover finished");
				device.setPhysicalDeviceState(CONNECTED);

				Message message = Message.obtain();
				message.obj = device;
				message.what = ILBLEMessages.MSG_CONNECTED;
				reportToClient(message);
			}
			// Ends the CONNECT operation. If a write or read for this device is already queued,
			// operationFinished now moves the device from CONNECTED to TO_SEND.
			operationFinished(address);
			isBusy = false;
		} else {
			Log.e(TAG, "discover services fail, status : " + status);
			// Dropping the device's queued operations first means operationFinished finds none to
			// prepare a state for.
			clearOperations(address);
			operationFinished(address);
			isBusy = false;
			reportConnectFail(device);
		}
	}

	private void handleCharacteristicWriteCompleted(Bundle data) {
		boolean isDisconnecting = false;
		String address = data.getString(ADDRESS_KEY);
		int status = data.getInt(STATUS_KEY);
		// Cleared before any check, so the queue is freed even when the device is already in a
		// disconnect state.
		isBusy = false;
		ILBLEDevice device = deviceMap.get(address);
		Log.d("vivien test", "state = " + device.getPhysicalDeviceState());
		checkDeviceState(device, EnumSet.of(SENDING, TO_DISCONNECT, DISCONNECTING));

		// While DISCONNECTING the device keeps that state and clients get no write result. A
		// device in TO_DISCONNECT is set to CONNECTED below, and operationFinished then restores
		// TO_DISCONNECT from the queued DISCONNECT.
		if (device.getPhysicalDeviceState() == DISCONNECTING) {
			isDisconnecting = true;
		}

		if (!isDisconnecting) {
			device.setPhysicalDeviceState(CONNECTED);
			Log.i(STATE_TAG, "set to connected when char write completed (why?)");
		}
		Log.wtf(TAG, "operation finished called in handle char write completed");
		operationFinished(address);
		if (!isDisconnecting) {
			ILBLECharacteristic characteristic = (ILBLECharacteristic) data.get(CHARACTERISTIC_KEY);

			Message message = Message.obtain();
			message.obj = characteristic;
			message.what = (status == BluetoothGatt.GATT_SUCCESS) ? ILBLEMessages.MSG_WRITE_COMPLETED : ILBLEMessages.MSG_WRITE_FAIL;
			reportToClient(message);
		}
	}

	/**
	 * This method is executed when onDescriptorWrite is fired
	 *
	 * @param data
	 */
	private void handleSetNotificationCompleted(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		int status = data.getInt(STATUS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// Only SENDING and TO_DISCONNECT are accepted, unlike the write handler, which also
		// accepts DISCONNECTING.
		checkDeviceState(device, EnumSet.of(SENDING, TO_DISCONNECT));
		// Setting CONNECTED first lets operationFinished prepare the state for the device's next
		// queued operation.
		device.setPhysicalDeviceState(CONNECTED);
		Log.i(STATE_TAG, "set to connected when setting char notification completed (why?)");
		operationFinished(address);
		isBusy = false;
		ILBLECharacteristic characteristic = (ILBLECharacteristic) data.get(CHARACTERISTIC_KEY);

		Message message = Message.obtain();
		message.obj = characteristic;
		message.what = (status == BluetoothGatt.GATT_SUCCESS) ? ILBLEMessages.MSG_SET_NOTIFICATION_STATE_COMPLETED : ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL;
		reportToClient(message);
	}

	private void handleCharacteristicReadCompleted(Bundle data) {
		String address = data.getString(ADDRESS_KEY);
		int status = data.getInt(STATUS_KEY);
		ILBLEDevice device = deviceMap.get(address);
		// The same acceptance rule as notification completion. Any other state throws on the event
		// thread.
		checkDeviceState(device, EnumSet.of(SENDING, TO_DISCONNECT));
		device.setPhysicalDeviceState(CONNECTED);
		Log.i(STATE_TAG, "set to connected when char read completed (why?)");
		operationFinished(address);
		isBusy = false;
		ILBLECharacteristic characteristic = (ILBLECharacteristic) data.get(CHARACTERISTIC_KEY);

		Message message = Message.obtain();
		message.obj = characteristic;
		message.what = (status == BluetoothGatt.GATT_SUCCESS) ? ILBLEMessages.MSG_READ_COMPLETED : ILBLEMessages.MSG_READ_FAIL;
		reportToClient(message);
	}

	/*
	 Reporting to client
	 */

	private void reportToClient(Message message) {
		if (message.what == 0) {
			Log.e(TAG, "biggest bug suspected");
		}
		// Each client gets its own copy from Message.obtain(message), because one Message can sit
		// in only one handler queue at a time.
		for (Map.Entry<String, ILBLEServiceConnection> entry : connectionMap.entrySet()) {
			ILBLEServiceConnection connection = entry.getValue();
			Handler handler = connection.handler;
			Log.d(TAG, "ILBLEManagerService reportToClient - message.what: " + ILBLEMessages.getMessageDescription(message.what));
			Log.d(TAG, "ILBLEManagerService reportToClient - message.obj: " + message.obj);
			Message newMsg = Message.obtain(message);
			handler.sendMessage(newMsg);
		}
	}

	private void reportConnectFail(ILBLEDevice device) {
		Message message = Message.obtain();
		message.obj = device;
		message.what = ILBLEMessages.MSG_CONNECT_FAIL;
		reportToClient(message);
	}

	/*
	 Starting an operation
	 */

	private void startOperation(ILBLEOperation operation) {
		boolean startSuccess = false;
		// The scan is always stopped before a GATT operation. The flag lets regulateScan restart
		// it once the service is no longer busy.
		scanHaltedByOperation = true;
		stopScan();

		switch (operation.getType()) {
			case CONNECT:
				startSuccess = startConnect(operation);
				break;
			case DISCONNECT:
				startSuccess = startDisconnect(operation);
				break;
			case READ_CHARACTERISTIC:
				startSuccess = startReadCharacteristic(operation);
				break;
			case WRITE_CHARACTERISTIC:
				startSuccess = startWriteCharacteristic(operation);
				break;
			case ENABLE_NOTIFICATION:
				startSuccess = startEnableNotification(operation);
		}

		// isBusy mirrors whether the start succeeded. A CONNECT that was parked or refused returns
		// false, so besides being parked, refused as full or failed it is also reported as
		// MSG_START_CONNECT_FAILED.
		isBusy = startSuccess;
		if (!startSuccess) {
			// The failure report carries a characteristic with an empty value even for connect and
			// disconnect, built from whatever UUIDs the operation holds.
			ILBLECharacteristic characteristic = new ILBLECharacteristic(
					operation.getTargetAddress(),
					operation.getServiceUuid(),
					operation.getUuid(),
					new byte[0]
			);
			Log.i(TAG, "start operation " + operation.getType().name() + " failed");
			abortOperationDueToStartFail(
					getStartFailMessagesFromOperation(operation),
					operation.getTargetAddress(),
					characteristic
			);
		} else {
			Log.i(TAG, "start operation " + operation.getType().name() + " success");
		}
	}

	private boolean startConnect(ILBLEOperation operation) {
		boolean started = false;

		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// Counts every open GATT object, including ones still disconnecting, against the limit.
		if (mGattMap.size() < CONNECTION_LIMIT) {
			// if reported then abort and do not start connection
			Date now = new Date();
			boolean reported = reportIllegalState(device, EnumSet.of(TO_CONNECT), ILBLEMessages.MSG_CONNECT_FAIL, device);
			if (!reported) {
				// For example, a device scanned at t=0 and handled at t=3000 ms starts connecting.
				// Handled at t=6000 ms, the operation is parked until a new scan re-queues it.
				if (now.getTime() - device.getScanTime().getTime() < SCAN_PROTECTION_BUFFER) {
					Log.i(STATE_TAG, "Set to connecting in startConnect");
					device.setPhysicalDeviceState(CONNECTING);
					connectDevice(operation.getTargetAddress());
					started = true;
				} else {
					Log.i(TAG, "device is scanned before buffer time, wait for being scan again before connecting");
					pendingConnection.put(operation.getTargetAddress(), operation);
				}
			}
		} else {
			Log.e(TAG, "connection is full");

			// let the state be the same as during discovering as we haven't really connect to it
			device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
			device.setPhysicalDeviceState(UNKNOWN);
			Log.i(STATE_TAG, "Set to unknown in startConnect when connection is full");
			Message message = Message.obtain();
			message.obj = device;
			message.what = ILBLEMessages.MSG_CONNECT_FULL;
			reportToClient(message);
		}

		return started;
	}

	private boolean startDisconnect(ILBLEOperation operation) {
		boolean started;

		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// Accepts every state except DISCONNECTING, DISCOVERED and CONNECTING. A device that was
		// connecting normally arrives here as TO_DISCONNECT, set by handleDisconnectDeviceState.
		boolean reported = reportIllegalState(
				device,
				EnumSet.complementOf(EnumSet.of(DISCONNECTING, DISCOVERED, CONNECTING)),
				ILBLEMessages.MSG_DISCONNECT_FAIL,
				device
		);

		if (reported) {
			started = false;
		} else {
			device.setPhysicalDeviceState(DISCONNECTING);
			Log.i(STATE_TAG, "Set to disconnecting after startDisconnect successfully");
			disconnectDevice(operation.getTargetAddress());
			started = true;
		}

		return started;
	}

	private boolean startWriteCharacteristic(ILBLEOperation operation) {
		boolean started = false;
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());

		ILBLECharacteristic characteristic = new ILBLECharacteristic(
				device.getAddress(),
				operation.getServiceUuid(),
				operation.getUuid(),
				new byte[0]
		);
		// A device that has left TO_SEND, for example one back to UNKNOWN after a lost link, gets
		// MSG_WRITE_FAIL, and operationFinished is called inside reportIllegalState.
		boolean reported = reportIllegalState(device, EnumSet.of(TO_SEND, TO_DISCONNECT), ILBLEMessages.MSG_WRITE_FAIL, characteristic);

		if (!reported) {
			// a pending disconnect takes precedence over the write
			if (device.getPhysicalDeviceState() != TO_DISCONNECT) {

				device.setPhysicalDeviceState(SENDING);
				Log.i(STATE_TAG, "Set to sending after starting to write characteristic");
				String serviceUuid = operation.getServiceUuid();
				byte[] value = operation.getValue();
				String uuid = operation.getUuid();
				started = writeCharacteristic(operation.getTargetAddress(), serviceUuid, uuid, value);
			}
		}

		// In TO_DISCONNECT nothing is written and started stays false, so startOperation also
		// reports MSG_START_WRITE_FAILED for the skipped write.
		return started;
	}

	private boolean startReadCharacteristic(ILBLEOperation operation) {
		boolean started = false;
		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		ILBLECharacteristic characteristic = new ILBLECharacteristic(
				device.getAddress(),
				operation.getServiceUuid(),
				operation.getUuid(),
				new byte[0]
		);
		// Same acceptance rule as the write. The failure carries an empty-valued characteristic
		// because nothing was read.
		boolean reported = reportIllegalState(device, EnumSet.of(TO_SEND, TO_DISCONNECT), ILBLEMessages.MSG_READ_FAIL, characteristic);

		if (!reported) {
			// a pending disconnect takes precedence over the read
			if (device.getPhysicalDeviceState() != TO_DISCONNECT) {
				device.setPhysicalDeviceState(SENDING);
				Log.i(STATE_TAG, "Set to sending after starting to read characteristic");
				String serviceUuid = operation.getServiceUuid();
				String uuid = operation.getUuid();
				started = readCharacteristic(operation.getTargetAddress(), serviceUuid, uuid);
			}
		}

		return started;
	}

	private boolean startEnableNotification(ILBLEOperation operation) {
		boolean started;

		ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
		// Unlike read and write, an unexpected state throws IllegalStateException through
		// checkDeviceState instead of being reported to clients.
		checkDeviceState(device, EnumSet.of(TO_SEND, TO_DISCONNECT, UNKNOWN));
		// An UNKNOWN device, for example after the link dropped, does not start the notification,
		// and the start failure (125) is reported; so does a missing service, characteristic or
		// descriptor (after its 105).
		if ((device.getPhysicalDeviceState() == TO_DISCONNECT) || (device.getPhysicalDeviceState() == UNKNOWN)) {
			started = false;
		} else {
			Log.i(STATE_TAG, "Set to sending after enabling notification");
			device.setPhysicalDeviceState(SENDING);
			String serviceUuid = operation.getServiceUuid();
			String uuid = operation.getUuid();
			NotificationState state = operation.getState();
			started = enableNotification(operation.getTargetAddress(), serviceUuid, uuid, state);
		}

		return started;
	}


	/*
	 The dirty raw operations
	 */

	private void startScan() {
		Log.i(TAG, "startScan()");
		isScanning = true;
		lastStartScanTime = new Date().getTime();
		// Uses the callback form of startLeScan, so results arrive on a thread other than the
		// event thread and are posted back by scanCallback.
		mBluetoothAdapter.startLeScan(scanCallback);
	}

	private void stopScan() {
		Log.i(TAG, "stopScan()");
		isScanning = false;
		lastStopScanTime = new Date().getTime();
		try {
			mBluetoothAdapter.stopLeScan(scanCallback);
		} catch (NullPointerException e) {
			Log.e(TAG, "Caught possible Android bug in stopLeScan");
		}
	}

	private void connectDevice(String address) {
		ILBLEDevice device;
		// Locked because binder threads copy deviceMap through getAllDevices.
		synchronized (deviceMap) {
			checkState(deviceMap.containsKey(address), "device not scanned: " + address);
			device = deviceMap.get(address);
		}

		// connect to the devices
		BluetoothGatt gatt = device.device.connectGatt(this, false, mGattCallback);
		// Stored before any callback can be handled, because callbacks are queued behind the
		// current message and handleConnectionStateChanged looks the GATT up by this address.
		mGattMap.put(address, gatt);
	}

	private void disconnectDevice(String address) {
		checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gatt = mGattMap.get(address);
		// The GATT stays in mGattMap, still counting against the limit, until the disconnected
		// callback is handled and closes it.
		gatt.disconnect();
	}

	private void forceDisconnectDevice(String address) {
		// Used by checkTimeout after it has added the address to failedConnection, so the
		// resulting disconnect only closes and removes the GATT.
		BluetoothGatt gatt = mGattMap.get(address);
		gatt.disconnect();
	}

	private void discoverServices(String address) {
		checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gattConnection = mGattMap.get(address);
		// The result comes back through onServicesDiscovered as MSG_SERVICE_DISCOVERED.
		gattConnection.discoverServices();
	}

	private boolean readCharacteristic(String address, String serviceUuid, String uuid) {
		checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gattConnection = mGattMap.get(address);
		// TODO check if the service and characteristic actually exists
		BluetoothGattService service = gattConnection.getService(UUID.fromString(serviceUuid));
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
		// The return value says whether the stack accepted the request. When it is false,
		// startOperation reports MSG_START_READ_FAILED.
		return gattConnection.readCharacteristic(characteristic);
	}

	private boolean writeCharacteristic(String address, String serviceUuid, String uuid, byte[] value) {
		checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gattConnection = mGattMap.get(address);
		// TODO check if the service and characteristic actually exists
		BluetoothGattService service = gattConnection.getService(UUID.fromString(serviceUuid));
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
		// The bytes are set on the characteristic object right before the write request, so the
		// request sends this operation's value.
		characteristic.setValue(value);
		return gattConnection.writeCharacteristic(characteristic);
	}

	/**
	 * Writes the client configuration descriptor of the characteristic on the device
	 * and sets the notification state locally
	 *
	 * @param address
	 * @param serviceUuid
	 * @param uuid
	 * @param state
	 * @return false when the operation already ended for a missing service, characteristic or descriptor
	 */
	private boolean enableNotification(String address, String serviceUuid, String uuid, NotificationState state) {
		checkState(mGattMap.containsKey(address), "device not connected: " + address);
		BluetoothGatt gattConnection = mGattMap.get(address);
		BluetoothGattService service = gattConnection.getService(UUID.fromString(serviceUuid));
		if (service == null) {
			endOperationDueToDiscoverError(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL, address, new ILBLECharacteristic(address, serviceUuid, uuid, new byte[0]));
		} else {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
			if (characteristic == null) {
				endOperationDueToDiscoverError(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL, address, new ILBLECharacteristic(address, serviceUuid, uuid, new byte[0]));
			} else {
				UUID notificationUuid = UUID.fromString(UUID_NOTIFICATION_VALUE);
				// Each lookup that finds nothing ends the operation through
				// endOperationDueToDiscoverError and falls through to return false.
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(notificationUuid);
				if (descriptor == null) {
					endOperationDueToDiscoverError(ILBLEMessages.MSG_SET_NOTIFICATION_STATE_FAIL, address, new ILBLECharacteristic(address, serviceUuid, uuid, new byte[0]));
				} else {
					// INDICATION_ENABLED and NOTIFICATION_ENABLED choose their enable values. Any
					// other state, including DISABLED, writes the disable value.
					descriptor.setValue(
							(state == NotificationState.INDICATION_ENABLED) ?
									BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
									(state == NotificationState.NOTIFICATION_ENABLED) ?
											BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
											BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
					);

					// Completion comes back through onDescriptorWrite as
					// MSG_SET_NOTIFICATION_COMPLETED, which ends the operation.
					gattConnection.writeDescriptor(descriptor);
					// change on local
					gattConnection.setCharacteristicNotification(
							characteristic,
							(state != NotificationState.DISABLED)
					);
					return true;
				}
			}
		}
		return false;
	}

	private void endOperationDueToDiscoverError(int what, String address, ILBLECharacteristic characteristic) {
		// nothing was sent, so the device is back to CONNECTED before the next operation is prepared
		deviceMap.get(address).setPhysicalDeviceState(CONNECTED);
		operationFinished(address);
		Message message = Message.obtain();
		message.obj = characteristic;
		message.what = what;
		reportToClient(message);
	}

	/**
	 * This method is used to report an operation which start failed, it also matches the getStartFailMessagesFromOperation method
	 *
	 * @param what
	 * @param address
	 * @param characteristic
	 */
	private void abortOperationDueToStartFail(int what, String address, ILBLECharacteristic characteristic) {
		// Unlike endOperationDueToDiscoverError, it leaves the device state and currentOperation
		// alone; startOperation has already set isBusy from the failed start.
		Message message = Message.obtain();
		message.obj = characteristic;
		message.what = what;
		reportToClient(message);
	}

	private int getStartFailMessagesFromOperation(ILBLEOperation operation) {
		int what;
		// Maps each operation type to the start-failure code reported when its start returns
		// false. A type without a case gets MSG_ILLEGAL_ARGUMENT.
		switch (operation.getType()) {
			case CONNECT:
				what = ILBLEMessages.MSG_START_CONNECT_FAILED;
				break;
			case DISCONNECT:
				what = ILBLEMessages.MSG_START_DISCONNECT_FAILED;
				break;
			case READ_CHARACTERISTIC:
				what = ILBLEMessages.MSG_START_READ_FAILED;
				break;
			case WRITE_CHARACTERISTIC:
				what = ILBLEMessages.MSG_START_WRITE_FAILED;
				break;
			case ENABLE_NOTIFICATION:
				what = ILBLEMessages.MSG_START_SET_NOTIFICATION_FAILED;
				break;
			default:
				what = ILBLEMessages.MSG_ILLEGAL_ARGUMENT;
		}
		return what;
	}

	/*
	 Helpers
	 */

	private void operationFinished(String address) {
		// Only the first queued operation for the address is examined, and its type decides the
		// device's next state. For example, a queued READ turns CONNECTED into TO_SEND so
		// startReadCharacteristic accepts it. With nothing queued for the address, the state is
		// left unchanged.
		currentOperation = null;
		for (ILBLEOperation operation : operationQueue) {
			if (!operation.getTargetAddress().equals(address)) {
				continue;
			}
			ILBLEDevice device = deviceMap.get(address);
			if ((device.getPhysicalDeviceState() == TO_DISCONNECT) || (device.getPhysicalDeviceState() == DISCONNECTING)) {
				Log.d(TAG, "ready to disconnect, so do not prepare state for next operation");
			} else {
				// prepare the device state for the next queued operation of this device
				switch (operation.getType()) {
					case CONNECT:
						Log.i(STATE_TAG, "set to to_connect in operation finished");
						device.setPhysicalDeviceState(TO_CONNECT);
						break;
					case DISCONNECT:
						Log.i(STATE_TAG, "set to to_disconnect in operation finished");
						device.setPhysicalDeviceState(TO_DISCONNECT);
						break;
					case READ_CHARACTERISTIC:
					case WRITE_CHARACTERISTIC:
					case ENABLE_NOTIFICATION:
						Log.i(STATE_TAG, "set to to_send in operation finished");
						device.setPhysicalDeviceState(TO_SEND);
						break;
				}
			}
			// Stops after the first match. Later operations for the same device are prepared when
			// this one finishes in turn.
			break;
		}
	}

	private void startBLEOperationIfNeeded() {
		// Loops so that operations that fail to start are used up in the same pass. For example,
		// with a failing write and then a read queued, the write is reported and removed and the
		// read starts immediately.
		while (!isBusy && (operationQueue.size() != 0)) {
			ILBLEOperation operation = operationQueue.remove(0);
			startOperation(operation);
			// Only an operation that started and is still running (isBusy) is current; one that
			// failed to start, or finished during its start, is not.
			currentOperation = isBusy ? operation : null;
		}
	}

	private void regulateScan() {
		long currentTimeStamp = new Date().getTime();

		// if a delay is called, we need to delay this method
		long delayTime = 0;

		// The first branch restarts the scan right after an operation ends. The second restarts a
		// periodic scan once it has been stopped for more than SCAN_HALTING_PERIOD. The third
		// stops a scan that has run longer than SCAN_PERIOD. For example, a scan started at t=0 is
		// stopped by a message at t=5200, which schedules a tick 1000 ms later.
		if (shouldReportToClient && scanHaltedByOperation && !isBusy && !isScanning) {
			startScan();
			delayTime = SCAN_PERIOD;
		} else if (shouldReportToClient && !isBusy && !isScanning && (currentTimeStamp - lastStopScanTime > SCAN_HALTING_PERIOD)) {
			startScan();
			delayTime = SCAN_PERIOD;
		} else if ((isScanning) && currentTimeStamp - lastStartScanTime > SCAN_PERIOD) {
			stopScan();
			delayTime = SCAN_HALTING_PERIOD;
		}

		if (delayTime != 0) {
			// The empty message has what 0, so it matches no case. Handling it only sweeps
			// timeouts, starts queued operations and runs regulateScan again, which keeps the scan
			// cycle going without client traffic.
			eventHandler.sendMessageDelayed(new Message(), delayTime);
		}
	}

	@Deprecated
	public boolean requestPauseQueue() {
		// Blocks the event thread for about one second, which delays every message queued behind
		// it.
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		return true;
	}

	@Deprecated
	public boolean requestDummyEvent() {
		// An empty message acts like a scan tick: timeouts are swept, the queue is started and
		// regulateScan runs.
		Message emptyEvent = Message.obtain();
		eventHandler.sendMessage(emptyEvent);
		return true;
	}

	public List<BluetoothGattService> getServicesFromDevice(String address) {
		// Reads the GATT object directly instead of going through the event queue, and throws for
		// an address that has no GATT object.
		BluetoothGatt gatt = mGattMap.get(address);
		if (gatt == null) throw new IllegalArgumentException("Device with address " + address + " is not connected");
		return gatt.getServices();
	}

	public List<BluetoothGattCharacteristic> getCharacteristicsOfService(String address, String serviceUuid) {
		BluetoothGatt gatt = mGattMap.get(address);
		if (gatt == null) throw new IllegalArgumentException("Device with address " + address + " is not connected");
		BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
		// getService returns null for a service that is not among those discovered, and so does
		// this method.
		if (service == null) return null;
		return service.getCharacteristics();
	}

	public int getConnectionLimit() {
		return CONNECTION_LIMIT;
	}
	public int getCurrentConnectionSlot() {
		// For example, with 3 GATT objects open, 1 slot is left. A device that is still
		// disconnecting keeps its slot until its callback closes the GATT.
		return CONNECTION_LIMIT - mGattMap.size();
	}

	public ILBLEDevice getDevice(String address) {
		return deviceMap.get(address);
	}

	public List<ILBLEDevice> getAllDevices() {
		synchronized (deviceMap) {
			// The list is copied under the lock, so callers can iterate it without holding the
			// lock.
			return new ArrayList<ILBLEDevice>(deviceMap.values());
		}
	}

	/*
	 * Queueing devices
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] ad) {
			// Scan results come on another thread; like every other event they are handled on the
			// event thread, which owns the queue, the pending connections and the device states.
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceScanned(bluetoothDevice, rssi, ad);
				}
			});
		}

	};

	private void onDeviceScanned(BluetoothDevice bluetoothDevice, int rssi, byte[] ad) {
		ILBLEDevice device;
		String address = bluetoothDevice.getAddress();
		Date now = new Date();
		// Locked because getAllDevices and connectDevice also lock it, and getAllDevices can run
		// on binder threads.
		synchronized (deviceMap) {
			if (deviceMap.containsKey(address)) {
				device = deviceMap.get(address);
				device.setScanTime(now);
				device.rssi = rssi;
			} else {
				device = new ILBLEDevice(bluetoothDevice, rssi, ad, now);
				deviceMap.put(address, device);
				Log.e(TAG, "new device : " + device.getName());
			}
		}

		boolean shouldReport = false;
		// A DISCONNECTING device that is seen again becomes DISCOVERED, so it can be connected
		// again. States not handled below, such as CONNECTING, CONNECTED or SENDING, are only
		// logged, and their broadcast is not updated.
		if ((device.getPhysicalDeviceState() == UNKNOWN) || (device.getPhysicalDeviceState() == DISCONNECTING)) {
			device.setDeviceState(ILBLEDevice.DeviceState.DISCOVERED);
			device.setPhysicalDeviceState(DISCOVERED);
			Log.i(STATE_TAG, "set to discovered in device scanned");
			shouldReport = true;
		} else if (device.getPhysicalDeviceState() == DISCOVERED) {
			// no need to fire device discovered event if the status is already discovered
		} else if (device.getPhysicalDeviceState() == TO_CONNECT) {
			// Re-queues a parked connect. The scan time was just refreshed, so startConnect passes
			// the SCAN_PROTECTION_BUFFER check this time.
			if (pendingConnection.containsKey(address)) {
				ILBLEOperation operation = pendingConnection.remove(address);
				operationQueue.add(operation);
			}
		} else {
			Log.e(TAG, "Scanned " + address + " state: " + device.getPhysicalDeviceState());
			return;
		}

		ILBLEBroadcast broadcast = new ILBLEBroadcast(ad);
		device.setBroadcast(broadcast);

		// A TO_CONNECT device, or an already DISCOVERED one, is reported only when
		// repeatScanCallback is set.
		if (shouldReport || repeatScanCallback) {
			reportScanToSuitableClient(device);
		}
	}

	private boolean shouldReportToClient(ILBLEServiceConnection connection, ILBLEDevice device) {
		// The filters combine with OR: a matching broadcast service or a listed name is enough,
		// and a client with neither list gets every device. For example, a client with nameList
		// [A] is not told about device B unless it also has a UUID filter that matches B's
		// broadcast.
		boolean shouldReport = false;
		if (connection.uuidList != null && device.broadcast.services != null) {
			for (UUID service : device.broadcast.services) {
				if (connection.uuidList.contains(service)) {
					shouldReport = true;
					break;
				}
			}
		}
		if (connection.nameList != null && connection.nameList.contains(device.getName())) {
			shouldReport = true;
		} else if (connection.nameList == null && connection.uuidList == null) {
			shouldReport = true;
		}
		return shouldReport;
	}

	private void reportScanToSuitableClient(ILBLEDevice device) {
		for (Map.Entry<String, ILBLEServiceConnection> entry : connectionMap.entrySet()) {

			ILBLEServiceConnection connection = entry.getValue();

			// Each matching client gets its own new message carrying the same device object.
			boolean shouldReport = shouldReportToClient(connection, device);

			if (shouldReport) {
				Message message = Message.obtain();
				message.obj = device;
				message.what = ILBLEMessages.MSG_DEVICE_SCANNED;
				connection.handler.sendMessage(message);
			}
		}
	}

	private void reportMessageToSuitableClient(Message message, ILBLEDevice device) {
		if (repeatScanCallback || !repeatScanCallback) {
			for (Map.Entry<String, ILBLEServiceConnection> entry : connectionMap.entrySet()) {
				ILBLEServiceConnection connection = entry.getValue();

				// Uses the same filters as scan reports, and each matching client gets its own
				// copy of the message.
				boolean shouldReport = shouldReportToClient(connection, device);

				if (shouldReport) {
					Message newMsg = Message.obtain(message);
					connection.handler.sendMessage(newMsg);
				}
			}
		}
	}


	/*
	 * Callbacks
	 * The callback from Android. Please avoid doing anything on the callback, just push the works into our
	 * thread-safe queue
	 */

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Every relay only packs the callback data and queues it. The state changes happen
			// later on the event thread.
			ILBLEManagerService.this.onConnectionStateChanged(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            ILBLEManagerService.this.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            ILBLEManagerService.this.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            ILBLEManagerService.this.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            ILBLEManagerService.this.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            ILBLEManagerService.this.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

	};

	private void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		data.putInt(CONNECTION_STATE_KEY, newState);
		data.putInt(STATUS_KEY, status);
		// Any new state other than connected is queued as MSG_DISCONNECTED. Both codes reach the
		// same handler, which branches on the stored state value.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			queueMessage(MSG_CONNECTED, data);
		} else {
			queueMessage(MSG_DISCONNECTED, data);
		}
	}

	private void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		data.putInt(STATUS_KEY, status);
		queueMessage(MSG_SERVICE_DISCOVERED, data);
	}

	private void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Bundle data = new Bundle();
		// The address, UUIDs and value are wrapped into an ILBLECharacteristic here on the
		// callback thread, before the message is queued.
		ILBLECharacteristic ilCharacteristic = new ILBLECharacteristic(
				gatt.getDevice().getAddress(),
				characteristic.getService().getUuid().toString(),
				characteristic.getUuid().toString(),
				characteristic.getValue()
		);
		data.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		data.putInt(STATUS_KEY, status);
		data.putSerializable(CHARACTERISTIC_KEY, ilCharacteristic);
		queueMessage(MSG_CHARACTERISTIC_READ_COMPLETED, data);
	}

	private void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		data.putInt(STATUS_KEY, status);
		ILBLECharacteristic ilCharacteristic = new ILBLECharacteristic(
				gatt.getDevice().getAddress(),
				characteristic.getService().getUuid().toString(),
				characteristic.getUuid().toString(),
				characteristic.getValue()
		);
		data.putSerializable(CHARACTERISTIC_KEY, ilCharacteristic);
		queueMessage(MSG_CHARACTERISTIC_WRITE_COMPLETED, data);
	}

	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Unlike the other relays, this one is not queued. Notifications reach clients straight
		// from the callback thread and never touch the operation queue or device states.
		Message message = Message.obtain();
		message.what = ILBLEMessages.MSG_CHARACTERISTIC_CHANGED;
		ILBLECharacteristic ilCharacteristic = new ILBLECharacteristic(
				gatt.getDevice().getAddress(),
				characteristic.getService().getUuid().toString(),
				characteristic.getUuid().toString(),
				characteristic.getValue()
		);
		message.obj = ilCharacteristic;
		reportToClient(message);
	}

	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		Bundle data = new Bundle();
		data.putString(ADDRESS_KEY, gatt.getDevice().getAddress());
		data.putInt(STATUS_KEY, status);
		// The reported value is that of the descriptor's characteristic, not of the descriptor
		// itself.
		BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
		ILBLECharacteristic ilCharacteristic = new ILBLECharacteristic(
				gatt.getDevice().getAddress(),
				characteristic.getService().getUuid().toString(),
				characteristic.getUuid().toString(),
				characteristic.getValue()
		);
		data.putSerializable(CHARACTERISTIC_KEY, ilCharacteristic);
		queueMessage(MSG_SET_NOTIFICATION_COMPLETED, data);
	}

	/**
	 * Handles every event
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			long current = new Date().getTime();

			// drop timed out operations
			ArrayList<ILBLEOperation> removeList = new ArrayList<ILBLEOperation>();
			for (ILBLEOperation operation : operationQueue) {
				// checkTimeout also reports each expired operation to clients before it is removed
				// here.
				if (checkTimeout(operation)) {
					removeList.add(operation);
				}
			}
			operationQueue.removeAll(removeList);

			ArrayList<String> removeAddress = new ArrayList<String>();
			for (Map.Entry<String, ILBLEOperation> entry : pendingConnection.entrySet()) {
				ILBLEOperation operation = entry.getValue();
				if (checkTimeout(operation)) {
					removeAddress.add(entry.getKey());
				}
			}
			for (String address : removeAddress) {
				pendingConnection.remove(address);
			}

			// A running operation that has exceeded the timeout frees the queue even though its
			// callback never came.
			if (currentOperation != null && checkTimeout(currentOperation)) {
				currentOperation = null;
				isBusy = false;
			}

			synchronized (deviceMap) {
				for (Map.Entry<String, ILBLEDevice> entry : deviceMap.entrySet()) {
					ILBLEDevice device = entry.getValue();

					// For example, a DISCOVERED device last scanned 41 s ago is set to UNKNOWN,
					// and clients whose filters match get MSG_DEVICE_OUT_OF_RANGE.
					if (Math.abs(device.scanTime.getTime() - current) > OUT_OF_RANGE_TIME) {
						// only a discovered device is treated as out of range
						if (device.getPhysicalDeviceState() == DISCOVERED) {
							device.setPhysicalDeviceState(UNKNOWN);
							Log.i(STATE_TAG, "set to unknown when device is no longer scanned");
							device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
							Message outOfRangeMessage = Message.obtain();
							outOfRangeMessage.what = ILBLEMessages.MSG_DEVICE_OUT_OF_RANGE;
							outOfRangeMessage.obj = device;
							reportMessageToSuitableClient(outOfRangeMessage, device);
						}
					}
				}
			}

			Bundle data = message.getData();

			switch (message.what) {
				case MSG_START_SCAN:
					handleStartScan(data);
					break;
				case MSG_STOP_SCAN:
					handleStopScan();
					break;
				case MSG_CONNECT:
					handleConnect(data);
					break;
				case MSG_DISCONNECT:
					handleDisconnect(data);
					break;
				case MSG_WRITE_CHARACTERISTIC:
					handleWriteCharacteristic(data);
					break;
				case MSG_READ_CHARACTERISTIC:
					handleReadCharacteristic(data);
					break;
				case MSG_SET_NOTIFICATION_STATE:
					handleSetNotification(data);
					break;
				case MSG_CONNECTED:
				case MSG_DISCONNECTED:
					handleConnectionStateChanged(data);
					break;
				case MSG_SERVICE_DISCOVERED:
					handleServiceDiscovered(data);
					break;
				case MSG_CHARACTERISTIC_WRITE_COMPLETED:
					handleCharacteristicWriteCompleted(data);
					break;
				case MSG_CHARACTERISTIC_READ_COMPLETED:
					handleCharacteristicReadCompleted(data);
					break;
				case MSG_SET_NOTIFICATION_COMPLETED:
					handleSetNotificationCompleted(data);
					break;
				default:
					Log.e(TAG, "unknown event " + message.what + ", ignored");
			}

			// Runs after every message, including ticks and unknown codes, so the queue advances
			// and the scan cycle keeps going.
			startBLEOperationIfNeeded();
			regulateScan();

			// Returning true marks the message as handled, so the handler's own handleMessage is
			// not called.
			return true;
		}


	};

	/**
	 * Runs on the event thread when Bluetooth turns off; each device gets a final lost,
	 * connect-failed or disconnected message before all queues, GATT objects and devices are
	 * dropped, and the queue is free again.
	 */
	private void cleanUp() {
		synchronized (deviceMap) {
			for (ILBLEDevice device : deviceMap.values()) {
				// The message sent matches how far the device had got: seen, part-way through
				// connecting, or connected.
				switch (device.getPhysicalDeviceState()) {
					case DISCOVERED:
						Message outOfRangeMessage = Message.obtain();
						outOfRangeMessage.what = ILBLEMessages.MSG_DEVICE_OUT_OF_RANGE;
						outOfRangeMessage.obj = device;
						reportMessageToSuitableClient(outOfRangeMessage, device);
						break;
					case TO_CONNECT:
					case CONNECTING:
					case DISCOVERING_SERVICE:
						Message connectFailMessage = Message.obtain();
						connectFailMessage.what = ILBLEMessages.MSG_CONNECT_FAIL;
						connectFailMessage.obj = device;
						reportMessageToSuitableClient(connectFailMessage, device);
						break;
					case CONNECTED:
					case TO_SEND:
					case SENDING:
					case TO_DISCONNECT:
					case DISCONNECTING:
						Message disconnectedMessage = Message.obtain();
						disconnectedMessage.what = ILBLEMessages.MSG_DISCONNECTED;
						disconnectedMessage.obj = device;
						reportMessageToSuitableClient(disconnectedMessage, device);
						break;
					default:
						break;
				}
			}
			operationQueue.clear();
			currentOperation = null;
			isBusy = false;
			pendingConnection.clear();
			failedConnection.clear();
			// Each GATT object is closed directly and the map is emptied, which frees every
			// CONNECTION_LIMIT slot at once.
			for (BluetoothGatt gatt : mGattMap.values()) {
				gatt.close();
			}
			mGattMap.clear();
			deviceMap.clear();
		}
	}

	/**
	 * Besides detecting expiry, it reports the timeout to every client and, for a connect, resets
	 * the device. Callers must remove the operation themselves.
	 */
	private boolean checkTimeout(ILBLEOperation operation) {
		boolean timedOut = false;
		long current = new Date().getTime();

		if (current - operation.startTime.getTime() > OPERATION_TIMEOUT) {
			ILBLEDevice device = deviceMap.get(operation.getTargetAddress());
			Message msg = Message.obtain();
			int what = 0;
			switch (operation.getType()) {
				case CONNECT:
					what = ILBLEMessages.MSG_CONNECT_TIME_OUT;

					BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(operation.getTargetAddress());
					// Asks the system whether the link is already up even though no connected
					// callback has been handled yet.
					if (mBluetoothManager.getConnectionState(remoteDevice, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED) {
						// already connected, let the normal disconnect flow do the job
						requestDisconnectDevice(operation.getTargetAddress());
					} else {
						if (device.getPhysicalDeviceState() == CONNECTING) {
							// remember the failed attempt so that a late connected callback gets dropped
							failedConnection.add(device.getAddress());

							// Below API level 19, clients get MSG_BLUETOOTH_CONNECT_FAILURE
							// instead of the GATT being force-disconnected.
							if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
								Message connectFailureMessage = new Message();
								connectFailureMessage.what = ILBLEMessages.MSG_BLUETOOTH_CONNECT_FAILURE;
								reportToClient(connectFailureMessage);
							} else {
								forceDisconnectDevice(operation.getTargetAddress());
							}
						}
						device.setDeviceState(ILBLEDevice.DeviceState.UNKNOWN);
						device.setPhysicalDeviceState(UNKNOWN);
						Log.i(STATE_TAG, "set to unknown when connect timed out");
						reportedList.remove(operation.getTargetAddress());
					}

					msg.obj = device;
					break;
				case READ_CHARACTERISTIC:
					what = ILBLEMessages.MSG_READ_TIME_OUT;
					msg.obj = new ILBLECharacteristic(
							operation.getTargetAddress(),
							operation.getServiceUuid(),
							operation.getUuid(),
							new byte[0]
					);
					break;
				case WRITE_CHARACTERISTIC:
					what = ILBLEMessages.MSG_WRITE_TIME_OUT;
					msg.obj = new ILBLECharacteristic(
							operation.getTargetAddress(),
							operation.getServiceUuid(),
							operation.getUuid(),
							new byte[0]
					);
					break;
				case DISCONNECT:
					what = ILBLEMessages.MSG_DISCONNECT_TIME_OUT;
					msg.obj = device;
					break;
			}
			msg.what = what;
			reportToClient(msg);

			timedOut = true;
		}
		return timedOut;
	}

	/**
	 * Addresses whose connect timed out. handleConnectionStateChanged uses it to drop a late
	 * connected callback and to only close the GATT on the later disconnect. Entries are removed
	 * on that disconnect, on a failing status, and in cleanUp.
	 */
	private ArrayList<String> failedConnection = new ArrayList<String>();

	private void checkDeviceState(ILBLEDevice device, EnumSet<ILBLEDevice.PhysicalDeviceState> expectedStates) {
		// Throws IllegalStateException through Guava's checkState on the event thread when the
		// state is not expected. The message names the device and the expected states.
		ILBLEDevice.PhysicalDeviceState physicalDeviceState = device.getPhysicalDeviceState();
		boolean contains = expectedStates.contains(physicalDeviceState);
		checkState(contains, "expected states: " + expectedStates + "\nbut: " + device.getName() + " ," + device);
	}

	private boolean reportIllegalState(ILBLEDevice device, EnumSet<ILBLEDevice.PhysicalDeviceState> expectedStates, int errorMessage, Object obj) {
		// Returns false only when the device exists and its state is expected. Otherwise it
		// reports errorMessage with obj and returns true, and it calls operationFinished first
		// when there is a device. For example, a connect request for a CONNECTED device gets
		// MSG_CONNECT_FAIL and true.
		boolean result = true;
		if (device != null) {
			ILBLEDevice.PhysicalDeviceState physicalDeviceState = device.getPhysicalDeviceState();
			boolean contains = expectedStates.contains(physicalDeviceState);
			if (!contains) {
				Message message = Message.obtain();
				message.what = errorMessage;
				message.obj = obj;
				Log.wtf(TAG, "operation finished called in report illegal state");
				operationFinished(device.getAddress());
				reportToClient(message);
			}
			if (contains) {
				result = false;
			}
		} else {
			Message message = Message.obtain();
			message.what = errorMessage;
			message.obj = obj;
			Log.wtf(TAG, "operation finished called in report illegal state, device is null");
			reportToClient(message);
		}
		return result;
	}

	/*
	 * Watch the state of Bluetooth
	 */

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Only the final ON and OFF states are forwarded. The turning-on and turning-off
				// states are ignored.
				if ((state == BluetoothAdapter.STATE_ON) || (state == BluetoothAdapter.STATE_OFF)) {
					int what = (state == BluetoothAdapter.STATE_ON) ? ILBLEMessages.MSG_BT_ENABLED : ILBLEMessages.MSG_BT_DISABLED;
					Message message = Message.obtain();
					message.what = what;
					message.obj = new Object();
					reportToClient(message);
				}
				// Bluetooth has been turned off; release all connections, on the event thread
				if (state == BluetoothAdapter.STATE_OFF) eventHandler.post(new Runnable() {
					@Override
					public void run() {
						cleanUp();
					}
				});
			}
		}

	};

}
