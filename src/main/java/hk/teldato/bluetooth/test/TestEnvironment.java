/*
 * Singleton fake that answers each LE scan with one fixed test device.
 */
package hk.teldato.bluetooth.test;

import hk.teldato.bluetooth.BluetoothAdapter;
import hk.teldato.bluetooth.BluetoothDevice;

public class TestEnvironment {

	private static TestEnvironment instance = new TestEnvironment();
	
	public static TestEnvironment getInstance() {
		return instance;
	}

	BluetoothDevice simpleTestDevice;

	private TestEnvironment() {
		simpleTestDevice = new SimpleTestDevice();
	}

	public void startLeScan(BluetoothAdapter.LeScanCallback callback) {
		// Reports synchronously, before startLeScan returns, with rssi -90 and an empty record.
		callback.onLeScan(simpleTestDevice, -90, new byte[] {});
	}

}
