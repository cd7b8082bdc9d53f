/*
 * Describes one BLE request: its type and target address, plus characteristic UUIDs and either a
 * value to write or a notification state, depending on the factory overload. Each overload calls
 * the next shorter one and adds its own field, so any field left unset stays null.
 */
package hk.teldato.ble;

import java.util.Date;

class ILBLEOperation {
    private OperationType type;
    private String serviceUuid;
    private String uuid;
    private byte[] value;
    private String targetAddress;
    private NotificationState state;
    /**
     * Set when the object is built, so the request's age can be measured from its creation.
     */
    public final Date startTime = new Date();

    /**
     * Private, so operations can be made only through createOperation.
     */
    private ILBLEOperation() {

    }

    public static ILBLEOperation createOperation(OperationType type, String targetAddress) {
        ILBLEOperation operation = new ILBLEOperation();
        operation.type = type;
        operation.targetAddress = targetAddress;
        return operation;
    }

    public static ILBLEOperation createOperation(OperationType type, String targetAddress, String serviceUuid, String uuid) {
        ILBLEOperation operation = createOperation(type, targetAddress);
        operation.serviceUuid = serviceUuid;
        operation.uuid = uuid;
        return operation;
    }

    /**
     * A literal null as the last argument needs a cast, because both this overload and the
     * NotificationState one accept it.
     */
    public static ILBLEOperation createOperation(OperationType type, String targetAddress, String serviceUuid, String uuid, byte[] value) {
        ILBLEOperation operation = createOperation(type, targetAddress, serviceUuid, uuid);
        operation.value = value;
        return operation;
    }

    public static ILBLEOperation createOperation(OperationType type, String targetAddress, String serviceUuid, String uuid, NotificationState state) {
        ILBLEOperation operation = createOperation(type, targetAddress, serviceUuid, uuid);
        operation.state = state;
        return operation;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public OperationType getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public String getUuid() {
        return uuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public NotificationState getState() {
        return state;
    }

    public enum OperationType {
        READ_CHARACTERISTIC,
        WRITE_CHARACTERISTIC,
        CONNECT,
        DISCONNECT,
        ENABLE_NOTIFICATION
    }
}
