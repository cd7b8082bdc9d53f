/*
 * Single callback reporting a device id, a boolean state and a short name.
 */
package teldato.hk.ingenium.listener;

public interface GroupListener {
    void groupsUpdated(int deviceId, boolean state, String shortName);
}
