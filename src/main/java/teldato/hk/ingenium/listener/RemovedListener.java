/*
 * Callback reporting a device id and whether its removal succeeded.
 */
package teldato.hk.ingenium.listener;

public interface RemovedListener {
    void onDeviceRemoved(int deviceId, boolean success);
}
