package teldato.hk.ingenium.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.ble.Gen1Lamp;
import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;

/** Rules of the gen-1 model code that the lamp jobs rely on. */
@RunWith(RobolectricTestRunner.class)
public class GenOneBleManagerTest {

    /** About one random frame in thirty needs a borrow carried across bytes. */
    @Test
    public void decryptUndoesEncryptForEveryFrame() {
        LightBulbEncrypt encrypt = new LightBulbEncrypt(RuntimeEnvironment.getApplication());
        Random random = new Random(1);
        byte[] frame = new byte[20];
        for (int i = 0; i < 2000; i++) {
            random.nextBytes(frame);
            assertArrayEquals(frame, encrypt.decrypt(encrypt.encrypt(frame).array()).array());
        }
    }

    /** A new manager whose first write is a password reset still names the write characteristic. */
    @Test
    public void aPasswordResetAsTheFirstWriteGoesOut() throws Exception {
        Device bulb = new GenOneLamps(1).bulbs[0];
        GenOneLamps.launch();
        GenOneBleManager.getInstance().resetPassword(bulb);
        Gen1Lamp.settle();
        assertEquals("010203040500", bulb.password);
    }

    /** A lamp whose row says connected but that this run never saw (as after a restart) is left as it is. */
    @Test
    public void disconnectingALampThisRunNeverSawDoesNothing() throws Exception {
        GenOneLamps.launch();
        Device bulb = Device.newLightBulb("Gen-1 lamp");
        bulb.address = "12:34:56:78:12:39";
        bulb.setState(Device.STATE_CONNECTED);
        bulb.save();
        GenOneBleManager.getInstance().disconnectLightBulb(bulb);
        assertEquals(Device.STATE_CONNECTED, bulb.getState());
    }

    @Test
    public void aLampWithNoFirmwareVersionIsNotMarkedForUpdate() {
        Device bulb = Device.newLightBulb("Gen-1 lamp");
        bulb.setIsPaired(true);
        bulb.save();
        FirmwareInfo info = new FirmwareInfo(FirmwareInfo.TYPE_STDW);
        info.version = "2.0";
        info.status = 1;
        info.save();
        DataManager.getInstance().markBulbsAsNeededToUpdate();
        assertFalse(Device.getLightBulbByBulbId(bulb.bulbId).updateAvailable);
    }
}
