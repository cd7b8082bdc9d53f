/*
 * Callbacks for device association: the outcome, progress, a new UUID with its type, id and hash,
 * and appearance bytes keyed by that hash.
 */
package teldato.hk.ingenium.listener;

import java.util.UUID;

public interface AssociationListener {
    void deviceAssociated(boolean success, String deviceName);
    void associationProgress(int progress, String deviceName);
    void newUuid(UUID deviceUuid, int deviceType, int deviceId, int uuidHash);
    void newAppearance(int uuidHash, byte[] appearance, String deviceName);
}
