/*
 * Callback reporting a group id and whether its removal succeeded.
 */
package teldato.hk.ingenium.listener;

public interface GroupRemovedListener {
    void onGroupRemoved(int groupId, boolean success);
}
