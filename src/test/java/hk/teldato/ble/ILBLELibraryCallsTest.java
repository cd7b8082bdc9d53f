/*
 * Robolectric tests of the calls ILBLEManagerService offers clients, run against a simulated
 * first-generation lamp from Gen1Lamp. The service is bound through bindService as a client would
 * bind it, and a client is registered with a recording handler. Each step is followed by
 * Gen1Lamp.settle() before the recorded messages are checked. start() scans with the lamp's
 * service UUID as the filter, and connected() adds the lamp's advertising and a connection. The
 * static bind and recorder helpers are also used by ILBLEManagerServiceTest.
 */
package hk.teldato.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.model.LightBulbEncrypt;

/** The service's public calls that GenOneBleManager does not make, against the gen-1 stand-in lamp. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ILBLELibraryCallsTest {
    /**
     * Address of the lamp that every request in these tests names.
     */
    private static final String ADDRESS = "12:34:56:78:12:34";
    /**
     * UUID of the lamp's GATT service, used as the scan filter and in each characteristic request.
     */
    private static final UUID SERVICE = UUID.fromString(Gen1Lamp.SERVICE_UUID);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Messages delivered to the client registered as "uuid", in order.
     */
    private final List<Message> received = new ArrayList<>();
    private hk.teldato.ble.full.ILBLEManagerService service;

    /** Binds the service, registers a recording client with the lamps' service UUID as its filter and scans. */
    private Gen1Lamp start() {
        Gen1Lamp.install(app);
        // The lamp's password {1..6} is what a read-id request returns, at bytes 7..12 of the
        // decrypted reply.
        Gen1Lamp lamp = new Gen1Lamp(ADDRESS, new byte[] {1, 2, 3, 4, 5, 6});
        service = bind(app);
        // The client's key is "uuid"; unregisterClient takes the same key.
        service.registerClient("uuid", recorder(received), SERVICE);
        service.requestStartScan(true);
        Gen1Lamp.settle();
        return lamp;
    }

    /** start(), then the lamp advertises and is connected. */
    private Gen1Lamp connected() {
        Gen1Lamp lamp = start();
        lamp.advertise();
        Gen1Lamp.settle();
        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        return lamp;
    }

    /** Binds the service as a client does; bindService hands over the real service (robolectric.bindRealServices). */
    static hk.teldato.ble.full.ILBLEManagerService bind(Application app) {
        // One-element array, so the anonymous connection can pass the service back.
        final hk.teldato.ble.full.ILBLEManagerService[] bound = new hk.teldato.ble.full.ILBLEManagerService[1];
        app.bindService(new Intent(app, hk.teldato.ble.full.ILBLEManagerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's full binder, which hands out the service object.
                bound[0] = ((ILBLEManagerFullBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Application.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper; without idling it, bound[0] would
        // still be null here.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /** A client's handler that adds each message the service sends to messages. */
    static Handler recorder(final List<Message> messages) {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Copied, since the looper recycles msg once handleMessage returns.
                messages.add(Message.obtain(msg));
                // Returning true marks the message handled.
                return true;
            }
        });
    }

    private Message last(int what) {
        // Checks only the newest message; an empty list throws.
        Message message = received.get(received.size() - 1);
        assertEquals(what, message.what);
        return message;
    }

    @Test
    public void aServiceUuidFilterPicksTheLampsAndAnUnregisteredClientHearsNoMore() {
        Gen1Lamp lamp = start();
        List<Message> other = new ArrayList<>();
        // A second client, filtering on a UUID the lamp does not offer.
        service.registerClient("other", recorder(other), UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
        lamp.advertise();
        Gen1Lamp.settle();
        // Message 11 carries the found device.
        assertEquals(ADDRESS, ((ILBLEDevice) last(11).obj).getAddress());
        // The other client's filter kept the lamp from it.
        assertTrue(other.isEmpty());

        // After unregistering, the second advertisement adds nothing, and a second unregister with
        // the same key throws.
        service.unregisterClient("uuid");
        lamp.advertise();
        Gen1Lamp.settle();
        assertEquals(1, received.size());
        assertThrows(IllegalArgumentException.class, () -> service.unregisterClient("uuid"));
    }

    @Test
    public void queriesDescribeTheAdapterTheLampAndItsGatt() throws Exception {
        Gen1Lamp lamp = start();
        assertTrue(ILBLEManagerService.isBLESupported(app));
        assertTrue(ILBLEManagerService.isBluetoothEnabled());
        lamp.advertise();
        Gen1Lamp.settle();
        // Advertising alone leaves the device DISCOVERED.
        assertEquals(ILBLEDevice.DeviceState.DISCOVERED, service.getDevice(ADDRESS).getDeviceState());
        assertEquals(lamp.name, service.getAllDevices().get(0).getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization keeps the address and name.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(service.getDevice(ADDRESS));
        }
        ILBLEDevice copy = (ILBLEDevice) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(ADDRESS + " " + lamp.name, copy.getAddress() + " " + copy.getName());
        // Four connection slots are free before any connection.
        assertEquals(4, service.getCurrentConnectionSlot());

        service.requestConnectDevice(ADDRESS);
        Gen1Lamp.settle();
        // Message 21 reports the connection; one slot is then taken.
        last(21);
        assertEquals(3, service.getCurrentConnectionSlot());
        // The lamp's service is listed first.
        assertEquals(SERVICE, service.getServicesFromDevice(ADDRESS).get(0).getUuid());
        List<UUID> characteristics = new ArrayList<>();
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristicsOfService(ADDRESS, Gen1Lamp.SERVICE_UUID)) {
            characteristics.add(characteristic.getUuid());
        }
        // The write characteristic comes before the read one.
        assertEquals(Arrays.asList(UUID.fromString(app.getString(R.string.characteristic_write)),
                UUID.fromString(app.getString(R.string.characteristic_read))), characteristics);
        // An unknown service gives null rather than an empty list.
        assertNull(service.getCharacteristicsOfService(ADDRESS, "0000180d-0000-1000-8000-00805f9b34fb"));

        // isBluetoothEnabled follows the adapter's state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(ILBLEManagerService.isBluetoothEnabled());
    }

    /** Notifications asked for on a characteristic without a configuration descriptor fail, and the lamp still takes writes. */
    @Test
    public void notificationsOnACharacteristicWithoutDescriptorFailAndLeaveTheQueueFree() {
        connected();
        // This characteristic has no configuration descriptor, so enabling notifications on it
        // fails.
        String write = app.getString(R.string.characteristic_write);
        service.requestSetNotificationState(ADDRESS, Gen1Lamp.SERVICE_UUID, write, NotificationState.NOTIFICATION_ENABLED);
        Gen1Lamp.settle();
        // The write must still run: the last message, 31, is its completion.
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, write, new byte[20]);
        Gen1Lamp.settle();
        last(31);
    }

    /** With notifications on for the read characteristic, the lamp's reply reaches the client unasked. */
    @Test
    public void notificationsOnTheReadCharacteristicReachTheClientUntilTurnedOff() {
        connected();
        String read = app.getString(R.string.characteristic_read);
        service.requestSetNotificationState(ADDRESS, Gen1Lamp.SERVICE_UUID, read, NotificationState.NOTIFICATION_ENABLED);
        Gen1Lamp.settle();
        // Message 34 reports the notification state set, carrying the read characteristic.
        assertEquals(read, ((ILBLECharacteristic) last(34).obj).uuid);
        assertEquals("MSG_SET_NOTIFICATION_STATE_COMPLETED", ILBLEMessages.getMessageDescription(34));

        LightBulbEncrypt encrypt = new LightBulbEncrypt(app);
        // 20 zero bytes are encrypted, then byte 0 is set to command 0x07.
        ByteBuffer readId = encrypt.encrypt(new byte[20]);
        readId.put(0, (byte) 0x07);
        String write = app.getString(R.string.characteristic_write);
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, write, readId.array());
        Gen1Lamp.settle();
        // The notification (33) arrives before the write's completion (31), which comes last.
        ILBLECharacteristic changed = (ILBLECharacteristic) received.get(received.size() - 2).obj;
        assertEquals(33, received.get(received.size() - 2).what);
        assertEquals(read, changed.uuid);
        // The lamp's password {1..6} sits at bytes 7..12 of the decrypted notified value.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(encrypt.decrypt(changed.value).array(), 7, 13));
        last(31);

        // Turning notifications off is confirmed by message 34.
        service.requestSetNotificationState(ADDRESS, Gen1Lamp.SERVICE_UUID, read, NotificationState.DISABLED);
        Gen1Lamp.settle();
        last(34);
        service.requestWriteCharacteristic(ADDRESS, Gen1Lamp.SERVICE_UUID, write, readId.array());
        Gen1Lamp.settle();
        // The message before the write's completion is still the 34, so no notification came this
        // time.
        assertEquals(34, received.get(received.size() - 2).what);
        last(31);
    }
}
