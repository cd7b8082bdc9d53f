package hk.teldato.bluetooth;

/**
 * A remote Bluetooth device, shaped like android.bluetooth.BluetoothDevice. Devices here carry
 * no data of their own; a subclass supplies the address and name.
 */
public class BluetoothDevice {

	public BluetoothDevice() {
	}

	/**
	 * @return the hardware address, "XX:XX:XX:XX:XX:XX", or null if unknown
	 */
	public String getAddress() {
		return null;
	}

	/**
	 * @return the friendly name, or null if unknown
	 */
	public String getName() {
		return null;
	}
}
