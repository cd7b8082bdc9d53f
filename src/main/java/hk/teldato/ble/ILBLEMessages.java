/*
 * Integer codes for messages about scanning, connection, characteristic reads and writes,
 * notifications, failures, timeouts and Bluetooth on/off. A reflective lookup turns a code back
 * into the name of its constant.
 */
package hk.teldato.ble;

import java.lang.reflect.Field;

public class ILBLEMessages {
    public static final int MSG_DISCONNECTING = 6;
    public static final int MSG_CONNECTED = 21;
    public static final int MSG_DISCONNECTED = 22;
    public static final int MSG_CONNECTING = 5;
    public static final int MSG_DEVICE_SCANNED = 11;
    public static final int MSG_DEVICE_OUT_OF_RANGE = 12;

    public static final int MSG_WRITE_COMPLETED = 31;
    public static final int MSG_CHARACTERISTIC_CHANGED = 33;
    public static final int MSG_READ_COMPLETED = 32;
    public static final int MSG_SET_NOTIFICATION_STATE_COMPLETED = 34;
    /**
     * A code of its own, apart from MSG_SET_NOTIFICATION_STATE_COMPLETED (34); the service reads
     * no RSSI, so it does not send it.
     */
    public static final int MSG_RSSI_READ = 35;
    public static final int MSG_BT_ENABLED = 40;
    public static final int MSG_BT_DISABLED = 41;
    public static final int MSG_CONNECT_FULL = 109;
    /**
     * The two negative codes mark illegal-state and illegal-argument errors.
     */
    public static final int MSG_ILLEGAL_STATE = -1;
    public static final int MSG_ILLEGAL_ARGUMENT = -2;

    /**
     * Failure codes run 101-105, timeouts 111-115 and start failures 121-125. Each range follows
     * the same order: connect, read, write, disconnect, notification.
     */
    public static final int MSG_CONNECT_FAIL = 101;
    public static final int MSG_READ_FAIL = 102;
    public static final int MSG_WRITE_FAIL = 103;
    public static final int MSG_DISCONNECT_FAIL = 104;
    public static final int MSG_SET_NOTIFICATION_STATE_FAIL = 105;
    public static final int MSG_CONNECT_TIME_OUT = 111;
    public static final int MSG_READ_TIME_OUT = 112;
    public static final int MSG_WRITE_TIME_OUT = 113;
    public static final int MSG_DISCONNECT_TIME_OUT = 114;
    public static final int MSG_SET_NOTIFICATION_STATE_TIME_OUT = 115;
    public static final int MSG_BLUETOOTH_CONNECT_FAILURE = 901;

    public static final int MSG_START_CONNECT_FAILED = 121;
    public static final int MSG_START_READ_FAILED = 122;
    public static final int MSG_START_WRITE_FAILED = 123;
    public static final int MSG_START_DISCONNECT_FAILED = 124;
    public static final int MSG_START_SET_NOTIFICATION_FAILED = 125;

    public static String getMessageDescription(int msg) {
        Field[] messageFields;
        String description = "";
        // getFields returns the public fields, so every constant here is checked. field.get(null)
        // boxes to Integer, and equals compares it with the autoboxed code.
        messageFields = ILBLEMessages.class.getFields();
        // Fields are scanned by reflection, and the last field matching the code wins.
        for(Field field : messageFields) {
            try {
                if(field.get(null).equals(msg))
                    description = field.getName();

            } catch (IllegalAccessException e) {
                // The fields are public, so an access failure is printed and the scan goes on.
                e.printStackTrace();
            }
        }
        // An unknown code returns the empty string; for example, 34 returns
        // MSG_SET_NOTIFICATION_STATE_COMPLETED.
        return description;
    }
}
