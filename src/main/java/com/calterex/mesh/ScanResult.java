/*
 * Holds one Bluetooth scan hit: the device, its raw data bytes, the signal strength and when it
 * was seen.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;

final class ScanResult {
	
	private int rssi;
	private BluetoothDevice device;
	private byte[] data;
	private long timestamp;
	
	public ScanResult(BluetoothDevice device, byte[] data, int rssi, long timestamp) {
		
		this.device = device;
		// Stored by reference, not copied.
		this.data = data;
		this.rssi = rssi;
		this.timestamp = timestamp;
	}
	
	public int getRssi() {
		
		return rssi;
	}
	
	public long getTimestamp() {
		
		return timestamp;
	}
	
	public BluetoothDevice getDevice() {
		
		return device;
	}
}
