package hk.teldato.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.model.LightBulbEncrypt;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ILBLEManagerServiceTest {
    private static final String ADDRESS = "12:34:56:78:12:34";
    private static final byte[] PASSWORD = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private final Application app = RuntimeEnvironment.getApplication();
    private final LightBulbEncrypt encrypt = new LightBulbEncrypt(app);
    private final List<Message> received = new ArrayList<>();
    private hk.teldato.ble.full.ILBLEManagerService service;

    /** Pairing as a client does it: scan, connect, READID, LOGIN with that password, then LEDON. */
    @Test
    public void pairsAndSwitchesOnALampThroughGatt() {
        Gen1Lamp.install(app);
        Gen1Lamp lamp = new Gen1Lamp(ADDRESS, PASSWORD);
        service = ILBLELibraryCallsTest.bind(app);
        service.registerClient("test", ILBLELibraryCallsTest.recorder(received), Arrays.asList(app.getResources().getStringArray(R.array.target_devices)));
        service.requestStartScan(true);
        Gen1Lamp.settle();

        lamp.advertise();
        Gen1Lamp.settle();
        assertEquals(ADDRESS, ((ILBLEDevice) last(11).obj).getAddress());

        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        last(21);

        byte[] reply = request(frame(0x07, new byte[20]));
        assertArrayEquals(PASSWORD, Arrays.copyOfRange(encrypt.decrypt(reply).array(), 7, 13));

        byte[] login = new byte[20];
        System.arraycopy(PASSWORD, 0, login, 1, 6);
        reply = request(frame(0x08, login));
        assertEquals(1, encrypt.decrypt(reply).array()[1]);

        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_write),
                frame(0x01, new byte[] {1, 0, 0, 0, 80, 80, 0}));
        Gen1Lamp.settle();
        assertEquals(0x01, ((ILBLECharacteristic) last(31).obj).value[0]);
        assertTrue(lamp.on);
        assertEquals(80, lamp.level);
    }

    /** A frame as GenOneBleManager builds it: the app's encryption, then the command in byte 0. */
    private byte[] frame(int command, byte[] plain) {
        ByteBuffer frame = encrypt.encrypt(plain);
        frame.put(0, (byte) command);
        return frame.array();
    }

    /** Writes the frame, then (on the write completion) reads the reply, as GenOneBleManager does. */
    private byte[] request(byte[] frame) {
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_write), frame);
        Gen1Lamp.settle();
        assertEquals(frame[0], ((ILBLECharacteristic) last(31).obj).value[0]);
        service.requestReadCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_read));
        Gen1Lamp.settle();
        byte[] reply = ((ILBLECharacteristic) last(32).obj).value;
        assertEquals(frame[0], reply[0]);
        return reply;
    }

    private Message last(int what) {
        Message message = received.get(received.size() - 1);
        assertEquals(what, message.what);
        return message;
    }
}
