/*
 * Robolectric tests of ILBLEManagerService's pairing flow and its handling of connects the lamp
 * never answers, failed and queued connects, writes that cannot start, Bluetooth switched off and
 * on, and service destruction. They reuse bind and recorder from ILBLELibraryCallsTest and build
 * frames with the app's LightBulbEncrypt. silence() makes the lamp ignore connects. age() pushes
 * the running operation's start time back and then sends a scan request, so the service's timeout
 * handling runs without real waiting. Messages are checked by their what code through last().
 */
package hk.teldato.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Message;

import java.lang.reflect.Field;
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
    /**
     * The lamp's password: a read-id reply returns it, and the login sends it back.
     */
    private static final byte[] PASSWORD = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private final Application app = RuntimeEnvironment.getApplication();
    private final LightBulbEncrypt encrypt = new LightBulbEncrypt(app);
    /**
     * Messages delivered to the recording client, in order.
     */
    private final List<Message> received = new ArrayList<>();
    private hk.teldato.ble.full.ILBLEManagerService service;

    /** Pairing as a client does it: scan, connect, READID, LOGIN with that password, then LEDON. */
    @Test
    public void pairsAndSwitchesOnALampThroughGatt() {
        Gen1Lamp lamp = start();
        // Message 11 carries the lamp found by the scan.
        assertEquals(ADDRESS, ((ILBLEDevice) last(11).obj).getAddress());

        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        last(21);

        // Command 0x07 with 20 zero bytes; the decrypted reply holds the password at bytes 7..12.
        byte[] reply = request(frame(0x07, new byte[20]));
        assertArrayEquals(PASSWORD, Arrays.copyOfRange(encrypt.decrypt(reply).array(), 7, 13));

        byte[] login = new byte[20];
        // The password goes at bytes 1..6 of the 20-byte login.
        System.arraycopy(PASSWORD, 0, login, 1, 6);
        reply = request(frame(0x08, login));
        // Byte 1 of the decrypted login reply must be 1.
        assertEquals(1, encrypt.decrypt(reply).array()[1]);

        // Command 0x01 with this payload switches the lamp on at level 80.
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_write),
                frame(0x01, new byte[] {1, 0, 0, 0, 80, 80, 0}));
        Gen1Lamp.settle();
        assertEquals(0x01, ((ILBLECharacteristic) last(31).obj).value[0]);
        assertTrue(lamp.on);
        assertEquals(80, lamp.level);
    }

    /** Binds the service, registers a client as GenOneBleManager does, scans and hears the lamp at ADDRESS. */
    private Gen1Lamp start() {
        Gen1Lamp.install(app);
        Gen1Lamp lamp = new Gen1Lamp(ADDRESS, PASSWORD);
        service = ILBLELibraryCallsTest.bind(app);
        // The filter is the list from the app's target_devices string array.
        service.registerClient("test", ILBLELibraryCallsTest.recorder(received), Arrays.asList(app.getResources().getStringArray(R.array.target_devices)));
        service.requestStartScan(true);
        Gen1Lamp.settle();
        lamp.advertise();
        Gen1Lamp.settle();
        return lamp;
    }

    /** The lamp at ADDRESS stops answering connects: its GATT is made but never comes up. */
    private static void silence(Gen1Lamp lamp) {
        // An interceptor that does nothing: the GATT is created, but no connection is ever
        // reported.
        shadowOf(lamp.device).setGattConnectionInterceptor(gatt -> { });
    }

    /** Makes the operation in progress older than its 10 s timeout, then sends the service an event. */
    private void age() throws Exception {
        // currentOperation is a private field of ILBLEManagerService, reached by reflection.
        Field field = ILBLEManagerService.class.getDeclaredField("currentOperation");
        field.setAccessible(true);
        ILBLEOperation operation = (ILBLEOperation) field.get(service);
        // A start time of 0 is the epoch, so the operation counts as older than any timeout; the
        // field is null when nothing is running.
        if (operation != null) operation.startTime.setTime(0);
        // Any request sends the service an event; a scan request is used here.
        service.requestStartScan(true);
        Gen1Lamp.settle();
    }

    /** A connect the lamp never answers, timed out; returns the GATT the service made for it. */
    private BluetoothGatt timedOutConnect(Gen1Lamp lamp) throws Exception {
        silence(lamp);
        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        // mGattMap is read through the ILBLEManagerService type.
        BluetoothGatt gatt = ((ILBLEManagerService) service).mGattMap.get(ADDRESS);
        age();
        // Message 111 reports the timed-out connect.
        last(111);
        return gatt;
    }

    /** A lamp at ADDRESS, new to the service, advertises and connects. */
    private void connectsAgain() {
        // A new Gen1Lamp at the same address.
        new Gen1Lamp(ADDRESS, PASSWORD).advertise();
        Gen1Lamp.settle();
        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        // Message 21: the connection came up.
        last(21);
    }

    @Test
    public void theDisconnectOfATimedOutConnectFreesItsSlot() throws Exception {
        BluetoothGatt gatt = timedOutConnect(start());
        // A disconnect with success status for the timed-out GATT makes the service close it and
        // give its slot back, leaving all four free.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Gen1Lamp.settle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(4, service.getCurrentConnectionSlot());
    }

    @Test
    public void aTimedOutConnectEndedWithAFailureLetsTheLampConnectLater() throws Exception {
        BluetoothGatt gatt = timedOutConnect(start());
        // Status 133 here, instead of success.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        Gen1Lamp.settle();
        connectsAgain();
    }

    @Test
    public void aWriteThatCannotStartIsNotReportedAgainAsTimedOut() throws Exception {
        start();
        // The lamp was only scanned, not connected, so this write cannot start.
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_write), new byte[20]);
        Gen1Lamp.settle();
        // Message 123 reports that; after aging, 123 is still the newest, so no timeout report
        // follows it.
        last(123);
        age();
        last(123);
    }

    @Test
    public void aDisconnectDropsAConnectStillWaitingInTheQueue() {
        Gen1Lamp lamp = start();
        Gen1Lamp other = new Gen1Lamp("12:34:56:78:12:35", PASSWORD);
        other.advertise();
        // The first connect is never answered and holds a slot, so the second waits in the queue.
        silence(lamp);
        service.requestConnectDevice(ADDRESS);
        service.requestConnectDevice(other.address);
        Gen1Lamp.settle();
        // Disconnecting the waiting device drops its connect, reported as 101; the unanswered
        // connect still holds one slot, leaving three.
        service.requestDisconnectDevice(other.address);
        Gen1Lamp.settle();
        last(101);
        assertEquals(3, service.getCurrentConnectionSlot());
    }

    @Test
    public void bluetoothOffDuringAConnectLeavesTheQueueFreeForTheNextConnect() {
        silence(start());
        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        // Bluetooth goes off, then on, during the unanswered connect.
        bluetooth(false);
        bluetooth(true);
        // A scan request after Bluetooth returns; then a fresh lamp must connect.
        service.requestStartScan(true);
        Gen1Lamp.settle();
        connectsAgain();
    }

    @Test
    public void aDestroyedServiceClosesItsGattsAndEndsItsEventThread() throws Exception {
        start();
        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        // The GATT and the service's event thread are read before onDestroy.
        BluetoothGatt gatt = ((ILBLEManagerService) service).mGattMap.get(ADDRESS);
        Thread thread = ((ILBLEManagerService) service).handlerThread;
        service.onDestroy();
        // Waits at most 5 s for the thread to end.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** The phone's Bluetooth switched off or on, as the system tells it. */
    private void bluetooth(boolean on) {
        // Sets the shadow adapter's state and broadcasts the matching state change, then settles
        // so the service handles it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Gen1Lamp.settle();
    }

    /** A frame as GenOneBleManager builds it: the app's encryption, then the command in byte 0. */
    private byte[] frame(int command, byte[] plain) {
        // The plaintext is encrypted first, then byte 0 is overwritten with the command.
        ByteBuffer frame = encrypt.encrypt(plain);
        frame.put(0, (byte) command);
        return frame.array();
    }

    /** Writes the frame, then (on the write completion) reads the reply, as GenOneBleManager does. */
    private byte[] request(byte[] frame) {
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_write), frame);
        Gen1Lamp.settle();
        // The write's completion (31) echoes the command byte.
        assertEquals(frame[0], ((ILBLECharacteristic) last(31).obj).value[0]);
        // The read is asked for only after the write has completed.
        service.requestReadCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_read));
        Gen1Lamp.settle();
        byte[] reply = ((ILBLECharacteristic) last(32).obj).value;
        // The reply starts with the same command byte.
        assertEquals(frame[0], reply[0]);
        return reply;
    }

    private Message last(int what) {
        Message message = received.get(received.size() - 1);
        assertEquals(what, message.what);
        return message;
    }
}
