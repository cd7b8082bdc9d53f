/*
 * Exercises the app's model classes on SQLite through ActiveAndroid, whose Application the Config
 * annotation installs to open the database. The tests cover saving and lookup, deleting a lamp
 * with its group links, next scene and group ids, round trips of booleans, enums and dates,
 * chained query conditions, rows with NULL columns, and a bulk update. A loaded row maps to the
 * one in-memory instance, and loading it again overwrites unsaved field changes with the stored
 * values.
 */
package teldato.hk.ingenium.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.util.SQLiteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

/** The app's tables on SQLite, through the ActiveAndroid stand-in (opened by its Application). */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.activeandroid.app.Application.class)
public class DatabaseTest {

    private static Device meshLamp(int meshId, int type) {
        // The mesh id is passed for both id arguments of the constructor.
        Device lamp = new Device(meshId, "Lamp", meshId, 0L, 0L);
        lamp.generation = Device.BULB_GENERATION_TWO;
        lamp.isPaired = true;
        lamp.type = type;
        lamp.save();
        return lamp;
    }

    private static Group group(int gId) {
        Group group = new Group();
        group.setgId(gId);
        group.save();
        return group;
    }

    @Test
    public void lampIsSavedAndFoundAgain() {
        Device lamp = Device.newLightBulb("Desk");
        lamp.address = "00:11:22:33:44:55:66";
        lamp.setIsPaired(true);
        lamp.save();
        // Changed after the save, so the lookup below reloads "Desk" from the row.
        lamp.setName("not saved");

        Device found = Device.lightBulbForAddress("00:11:22:33:44:55:66", RuntimeEnvironment.getApplication());
        assertEquals(lamp.getId(), found.getId());
        assertEquals("Desk", found.getName());
        assertEquals(Arrays.asList(found), Device.getBulbsOfGeneration(Device.BULB_GENERATION_ONE));
        // No lamp has the next bulb id, so the lookup returns null.
        assertNull(Device.getLightBulbByBulbId(found.bulbId + 1));
    }

    @Test
    public void deletingLampRemovesItsGroupMembership() {
        Device lamp = meshLamp(0x8001, Device.BulbTypeSTDWhite);
        LightGroup.saveLightGroup(lamp, group(5), 0);

        // Deleting by mesh id removes the lamp's group links but leaves the group.
        Device.deleteBulb(0x8001);

        assertTrue(LightGroup.getAll().isEmpty());
        assertEquals(1, Group.getAll().size());
    }

    @Test
    public void nextSceneIdIsMaxPlusOne() {
        // With no scenes the last id is 0, so the first new scene gets 1 and the second gets 2.
        assertEquals(0, Scene.getLastSceneId());
        Scene.createNewScene();
        assertEquals(2, Scene.createNewScene().getSceneId());
    }

    @Test
    public void rebuiltNextIdsGiveANewGroupAnIdNoGroupHas() {
        group(5);
        group(130);
        teldato.hk.ingenium.database.Config config = teldato.hk.ingenium.database.Config.getConfig();
        config.setSettingNextIds();
        // With groups 5 and 130 stored, the rebuilt counter hands out 258.
        assertEquals(258, config.getNextGroupIndexAndIncrement());
    }

    @Test
    public void booleansEnumsAndDatesRoundTrip() {
        Device lamp = meshLamp(0x8001, Device.BulbTypeDTW);
        lamp.dimmingCurve = Device.DimmingCurve.DIMMING_CURVE_3;
        lamp.isUpgrading = true;
        lamp.save();
        Gen1Timer late = Gen1Timer.newGen1Timer(lamp);
        late.date = new Date(1000000000000L);
        late.status = Gen1Timer.Status.On;
        late.save();
        Gen1Timer early = Gen1Timer.newGen1Timer(lamp);
        // Saved after late but dated earlier. The timers list comes back as early, late, so it is
        // ordered by date and not by creation.
        early.date = new Date(999999999999L);
        early.save();

        // unsaved changes give way to the stored values on the next load
        lamp.dimmingCurve = null;
        lamp.isUpgrading = false;
        late.date = null;
        late.status = null;
        // Returns the same instance, now refreshed from its row.
        assertSame(lamp, Device.getBulb(0x8001));
        assertEquals(Device.DimmingCurve.DIMMING_CURVE_3, lamp.dimmingCurve);
        assertTrue(lamp.isUpgrading);
        assertEquals(1, SQLiteUtils.intQuery("SELECT isUpgrading FROM Device", null));
        assertEquals(Arrays.asList(early, late), lamp.getGen1Timers());
        assertEquals(new Date(1000000000000L), late.date);
        assertEquals(Gen1Timer.Status.On, late.status);
    }

    @Test
    public void chainedConditionsAllApply() {
        Device a = meshLamp(0x8001, Device.BulbTypeSTDWhite);
        Device b = meshLamp(0x8002, Device.BulbTypeRGBW);
        meshLamp(0x8003, Device.BulbTypeDimmer);
        Group g1 = group(1);
        Group g2 = group(2);
        new LightGroup(b, g2, 1).save();
        new LightGroup(a, g1, 0).save();
        new LightGroup(a, g2, 1).save();

        // Both conditions must hold: b's link also has index 1 and a's other link has index 0, so
        // only a's link to g2 matches.
        LightGroup link = LightGroup.getGroupFromLightAndIndex(0x8001, 1);
        assertSame(a, link.getDevice());
        assertEquals(1, link.getGroupIndex());
        // Excluding RGBW and Dimmer leaves only the STDWhite lamp a.
        assertEquals(Arrays.asList(a), Device.getBulbsOfGenerationExceptTypes(2, Device.BulbTypeRGBW, Device.BulbTypeDimmer));
    }

    @Test
    public void storedRowLoadsAsOneInstanceWithInitialValuesForNullColumns() {
        // a row saved by an earlier run, with NULL in most columns
        ActiveAndroid.getDatabase().execSQL("INSERT INTO Device (bulbId, meshDeviceId) VALUES (7, 32769)");
        Device lamp = Device.getBulb(0x8001);
        Group group = group(3);
        LightGroup.saveLightGroup(lamp, group, 0);

        // A NULL curve loads as DIMMING_CURVE_1.
        assertEquals(Device.DimmingCurve.DIMMING_CURVE_1, lamp.dimmingCurve);
        assertSame(lamp, Device.getLightBulbByBulbId(7));
        assertSame(lamp, LightGroup.getBulbListInGroup(3).get(0));
        assertEquals(Arrays.asList(group), lamp.getGroups());
        // Two unsaved Devices are not equal.
        assertNotEquals(new Device(), new Device());
    }

    @Test
    public void updateBindsBooleansAsNumbers() {
        Device ready = meshLamp(0x8001, Device.BulbTypeSTDWhite);
        ready.updateAvailable = true;
        ready.firmwareVersion = "1.2";
        ready.save();
        Device busy = meshLamp(0x8002, Device.BulbTypeSTDWhite);
        busy.updateAvailable = true;
        busy.isUpgrading = true;
        busy.firmwareVersion = "1.1";
        busy.save();

        // Only the lamp that is not upgrading has its update flag cleared and its firmware version
        // reset. The SQL count shows the flag was written as the number 0.
        Device.deleteDeviceFirmwareVersion();

        assertEquals(1, SQLiteUtils.intQuery("SELECT COUNT(*) FROM Device WHERE updateAvailable = 0", null));
        // Reloading writes the new column values into the existing instances, so ready's fields
        // change in memory.
        Device.getAll();
        assertFalse(ready.updateAvailable);
        assertEquals(Device.FIRMWARE_VERSION_NOT_SET, ready.firmwareVersion);
        assertTrue(busy.updateAvailable);
        assertEquals("1.1", busy.firmwareVersion);
    }
}
