/*
 * Immutable record tying a characteristic value to its device address, service UUID and own UUID;
 * the byte array is stored as passed.
 */
package hk.teldato.ble;

import java.io.Serializable;

public class ILBLECharacteristic implements Serializable {
    public final String deviceAddress;
    public final String serviceUuid;
    public final String uuid;
    public final byte[] value;

    ILBLECharacteristic(String deviceAddress, String serviceUuid, String uuid, byte[] value) {
        this.uuid = uuid;
        this.value = value;
        this.deviceAddress = deviceAddress;
        this.serviceUuid = serviceUuid;
    }
}
