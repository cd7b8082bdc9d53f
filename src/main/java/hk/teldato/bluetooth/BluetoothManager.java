/*
 * Gives access to the shared default adapter; managers hold no state.
 */
package hk.teldato.bluetooth;

public class BluetoothManager {

	public static BluetoothManager getManager() {
		return new BluetoothManager();
	}

	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public int getConnectionState(BluetoothDevice remoteDevice,
			int profile) {
		// Reports 0 for every device and profile.
		return 0;
	}

}
