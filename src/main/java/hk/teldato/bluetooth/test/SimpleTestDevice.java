/*
 * Fixed fake device with a constant address and name, reported by test scans.
 */
package hk.teldato.bluetooth.test;

import hk.teldato.bluetooth.BluetoothDevice;

class SimpleTestDevice extends BluetoothDevice {

	@Override
	public String getAddress() {
		return "12:34:56:78:12:34";
	}

	@Override
	public String getName() {
		return "Neonlite";
	}
}
