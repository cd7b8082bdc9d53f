/*
 * Three states for a characteristic's updates: indication, notification, or off.
 */
package hk.teldato.ble;

public enum NotificationState {
    INDICATION_ENABLED,
    NOTIFICATION_ENABLED,
    DISABLED;
}
