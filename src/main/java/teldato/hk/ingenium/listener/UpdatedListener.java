/*
 * Callback with no arguments, signalling that a device was updated.
 */
package teldato.hk.ingenium.listener;

public interface UpdatedListener {
    void onDeviceUpdated();
}
