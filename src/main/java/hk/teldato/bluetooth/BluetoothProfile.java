package hk.teldato.bluetooth;

/**
 * A Bluetooth profile proxy, shaped like android.bluetooth.BluetoothProfile.
 */
public interface BluetoothProfile {

	/**
	 * Told when a profile proxy connects or disconnects.
	 */
	interface ServiceListener {
	}
}
