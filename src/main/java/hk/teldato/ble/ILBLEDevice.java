/*
 * Holds one scanned BLE peripheral: the platform device handle, its signal strength, the raw
 * advertisement bytes and the parsed broadcast, scan timestamps, and two connection-state enums.
 * The handle is transient and is rebuilt from its address during deserialization, so writeObject
 * and readObject must keep the same stream order.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class ILBLEDevice implements Serializable {
    // BluetoothDevice is not Serializable: its address is written in its place (writeObject).
    transient BluetoothDevice device;
    public int rssi;
    public final byte[] advertisementData;
    public ILBLEBroadcast broadcast;
    private DeviceState deviceState = DeviceState.UNKNOWN;
    private PhysicalDeviceState physicalDeviceState = PhysicalDeviceState.UNKNOWN;

    public Date getScanTime() {
        return scanTime;
    }

    public void setScanTime(Date scanTime) {
        this.scanTime = scanTime;
    }

    public Date getFirstScanTime() {
        return firstScannedTime;
    }

    public void setFirstScanTime(Date firstScannedTime) {
        this.firstScannedTime = firstScannedTime;
    }

    public Date scanTime;
    public Date firstScannedTime;

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(DeviceState deviceState) {
        // The log line reads the device address, so the handle must be set before any state
        // change.
        Log.d("ILBLEDevice", device.getAddress() + " - setDeviceState : " + deviceState);
        this.deviceState = deviceState;
    }

    /**
     * The finer-grained physical state can be read and set only inside the package.
     */
    PhysicalDeviceState getPhysicalDeviceState() {
        return physicalDeviceState;
    }

    void setPhysicalDeviceState(PhysicalDeviceState physicalDeviceState) {
        Log.d("ILBLEDevice", device.getAddress() + " - setPhysicalDeviceState : " + physicalDeviceState);
        this.physicalDeviceState = physicalDeviceState;
    }

    public ILBLEBroadcast getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(ILBLEBroadcast broadcast) {
        this.broadcast = broadcast;
    }

    /**
     * Both scan times start at the same timestamp, and each has its own setter afterwards. The
     * broadcast is not parsed here; it stays null until setBroadcast is called.
     */
    public ILBLEDevice(BluetoothDevice device, int rssi, byte[] advertisementData, Date timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.advertisementData = advertisementData;
        this.scanTime = timestamp;
        this.firstScannedTime = timestamp;
    }

    public String getName() {
        // Falls back to the advertised local name only when the platform reports no name and a
        // broadcast is attached. Otherwise it returns the platform name, which may be null.
        if(device.getName()==null && broadcast!=null) {
            return broadcast.localName;
        }
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The address is written after the default fields, matching the read order in readObject.
        out.writeUTF(device.getAddress());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Needs the default Bluetooth adapter at read time to turn the address back into a device
        // handle.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(in.readUTF());
    }

    @Override
    public String toString() {
        return "ILBLEDevice{" +
                "device=" + device +
                ", deviceState=" + deviceState +
                ", physicalDeviceState=" + physicalDeviceState +
                '}';
    }

    public enum DeviceState {
        UNKNOWN,
        DISCOVERED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * Tracks connection progress in finer steps than DeviceState, including TO_ steps before
     * connecting, sending and disconnecting.
     */
    public enum PhysicalDeviceState {
        UNKNOWN,
        DISCOVERED,
        TO_CONNECT,
        CONNECTING,
        DISCOVERING_SERVICE,
        CONNECTED,
        DISCONNECTING,
        TO_SEND,
        SENDING,
        TO_DISCONNECT
    }

}
