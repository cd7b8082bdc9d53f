/*
 * Declares the bulb, group, scene, pairing and timer operations that take the database Device,
 * Group, Scene and Timer types. Every method has an empty body and returns void, so calling any of
 * them on this class has no effect and gives no result or error.
 */
package teldato.hk.ingenium.model;

import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.Timer;

import java.util.ArrayList;

public class BaseBulbManager {
    public void turnOnBulb(Device bulb) {
    }

    public void turnOffBulb(Device bulb) {
    }

    public void changeBulbBrightness(Device bulb, float brightness) {
    }

    public void resetBulb(Device bulb) {

    }

    public void turnOnGroup(Group group) {

    }

    public void turnOffGroup(Group group) {

    }

    public void addBulbToGroup(Device bulb, Group group) {

    }

    public void removeBulbFromGroup(Device bulb, Group group) {

    }

    public void applyScene(Scene scene) {

    }

    public void changeGroupBrightness(Group group, float brightness) {

    }

    public void getGroupModelNumIds(Device bulb) {

    }

    public void pairBulb(Device bulb) {

    }
    /**
     * setTimer takes a bulb with a whole list of timers, while setGroupTimer takes a group and
     * only a single slot number.
     */
    public void setTimer(Device bulb, ArrayList<Timer> timers) {

    }
    public void setGroupTimer(Group group, int slotNum) {
    }
}
