package hk.teldato.bluetooth;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import hk.teldato.bluetooth.test.TestEnvironment;

import java.util.Set;
import java.util.UUID;

public class BluetoothAdapter {
	
	private static final String TAG = "BluetoothAdapter";
    private static final boolean DBG = true;
    private static final boolean VDBG = false;
    
    private static final int ADDRESS_LENGTH = 17;

    public static final String BLUETOOTH_MANAGER_SERVICE = "bluetooth_manager";

    public interface LeScanCallback {

        /**
         * Callback reporting an LE device found during a device scan initiated
         * by the {@link BluetoothAdapter#startLeScan} function.
         *
         * @param device Identifies the remote device
         * @param rssi The RSSI value for the remote device.
         * @param scanRecord The content of the advertisement record offered by
         *                   the remote device.
         */
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }
    
    /**
     * Intent action: the connection state of the local adapter changed.
     */
    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "adapter.action.CONNECTION_STATE_CHANGED";

    /**
     * Intent action: the local adapter's name changed.
     */
    public static final String ACTION_LOCAL_NAME_CHANGED =
            "adapter.action.LOCAL_NAME_CHANGED";

    /**
     * Intent action: the state of the local adapter changed.
     */
    public static final String ACTION_STATE_CHANGED =
            "adapter.action.STATE_CHANGED";

    /**
     * Intent action: the local adapter started device discovery.
     */
    public static final String ACTION_DISCOVERY_STARTED =
        "adapter.action.DISCOVERY_STARTED";
    /**
     * Intent action: the local adapter finished device discovery.
     */
    public static final String ACTION_DISCOVERY_FINISHED =
         "adapter.action.DISCOVERY_FINISHED";

    public static final String ACTION_SCAN_MODE_CHANGED =
          "adapter.action.SCAN_MODE_CHANGED";

    public static final String ACTION_REQUEST_DISCOVERABLE =
            "adapter.action.REQUEST_DISCOVERABLE";

    public static final String ACTION_REQUEST_ENABLE =
            "adapter.action.REQUEST_ENABLE";

    /**
     * Extra used by {@link #ACTION_LOCAL_NAME_CHANGED}
     */
    public static final String EXTRA_LOCAL_NAME = "adapter.extra.LOCAL_NAME";

    /**
     * The profile is in disconnected state
     */
    public static final int STATE_DISCONNECTED  = 0;
    /**
     * The profile is in connecting state
     */
    public static final int STATE_CONNECTING    = 1;
    /**
     * The profile is in connected state
     */
    public static final int STATE_CONNECTED     = 2;
    /**
     * The profile is in disconnecting state
     */
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Extra used by {@link #ACTION_STATE_CHANGED}
     *
     * This extra represents the current state of the bluetooth adapter.
     */
    public static final String EXTRA_STATE =
        "adapter.extra.STATE";

    /**
     * Extra used by {@link #ACTION_STATE_CHANGED}
     *
     * This extra represents the previous state of the bluetooth adapter.
     */
    public static final String EXTRA_PREVIOUS_STATE =
        "adapter.extra.PREVIOUS_STATE";

    /**
     * Extra used by {@link #ACTION_CONNECTION_STATE_CHANGED}
     *
     * This extra represents the current connection state.
     */
    public static final String EXTRA_CONNECTION_STATE =
        "adapter.extra.CONNECTION_STATE";

    /**
     * Extra used by {@link #ACTION_CONNECTION_STATE_CHANGED}
     *
     * This extra represents the previous connection state.
     */
    public static final String EXTRA_PREVIOUS_CONNECTION_STATE =
        "adapter.extra.PREVIOUS_CONNECTION_STATE";

    /**
     * Extra used by {@link #ACTION_SCAN_MODE_CHANGED}
     *
     * This extra represents the current scan mode.
     */
    public static final String EXTRA_SCAN_MODE =
        "adapter.extra.SCAN_MODE";

    /**
     * Extra used by {@link #ACTION_SCAN_MODE_CHANGED}
     *
     * This extra represents the previous scan mode.
     */
    public static final String EXTRA_PREVIOUS_SCAN_MODE =
        "adapter.extra.PREVIOUS_SCAN_MODE";

    /**
     * Extra used by {@link #ACTION_REQUEST_DISCOVERABLE}
     *
     * This extra represents the duration for which the device should be
     * discoverable.
     */
    public static final String EXTRA_DISCOVERABLE_DURATION =
        "adapter.extra.DISCOVERABLE_DURATION";

    /**
     * Adapter state: on.
     */
    public static final int STATE_ON = 12;
    /**
     * Adapter state: off.
     */
    public static final int STATE_OFF= 10;
    /**
     * Adapter state: turning on.
     */
    public static final int STATE_TURNING_ON = 11;
    /**
     * Adapter state: turning off.
     */
    public static final int STATE_TURNING_OFF = 13;
    /**
     * Error value.
     */
    public static final int ERROR = 0x80000000;

    /**
     * Inquiry scan and page scan are both off.
     */
    public static final int SCAN_MODE_NONE = 20;
    /**
     * Page scan is on, inquiry scan is off.
     */
    public static final int SCAN_MODE_CONNECTABLE = 21;
    /**
     * Page scan and inquiry scan are on.
     */
    public static final int SCAN_MODE_CONNECTABLE_DISCOVERABLE = 23;

    private static BluetoothAdapter defaultAdapter = new BluetoothAdapter();

    public static BluetoothAdapter getDefaultAdapter() {
    	return defaultAdapter;
    }
    
    // ensure singleton
    private BluetoothAdapter() {
    	
    }
    
    // Value reported by isEnabled().
    private boolean isEnabled = true;
    
    public String getAddress() {
    	return null;
    }
    
    public boolean setName(final String name) {
    	return false;
    }

    public boolean startDiscovery() {
    	return false;
    }

    public boolean startLeScan(LeScanCallback callback) {
    	TestEnvironment.getInstance().startLeScan(callback);
    	return true;
    }
    
    public boolean startLeScan(UUID[] serviceUuids, LeScanCallback callback) {
    	return false;
    }
    
    public void stopLeScan(LeScanCallback callback) {
    }

    public boolean isDiscovering() {
    	return false;
    }
    
    public boolean disable() {
    	return false;
    }
    
    public int getProfileConnectionState(int profile) {
        return 0;
    }

    public static boolean checkBluetoothAddress(String address) {
        return false;
    }
    
    
    
    
    
    
    public String getName() {
    	return null;
    }

	public int getState() {
		return 0;
	}

	public Set<BluetoothDevice> getBondedDevices() {
		return null;
	}
	
	public int getScanMode() {
		return 0;
	}

	public boolean cancelDiscovery() {
		return false;
	}

	public boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener serviceListener,
			int profile) {
		return false;
	}

	public void closeProfileProxy(int profile, BluetoothProfile proxy) {
	}

	public boolean enable() {
		return false;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public BluetoothDevice getRemoteDevice(String address) {
		return null;
	}

	public BluetoothDevice getRemoteDevice(byte[] address) {
		return null;
	}
}
