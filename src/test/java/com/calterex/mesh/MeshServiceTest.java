/*
 * Robolectric tests of MeshService's outward rules: how a light-level frame is sealed and laid
 * out, the 16-bit range of device ids, the 31-bit hash of a device UUID, and the split of a short
 * code into hash and authorization code. Only the first test runs a service and a shadow GATT, and
 * it polls that GATT for the written frame. The others call the static helpers directly.
 */
package com.calterex.mesh;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the app's own Application is not needed here
public class MeshServiceTest {

    /** A light level set goes out over the bridge GATT sealed with the NETKEY tag and cipher. */
    @Test
    public void lightLevelIsSentSealedUnderNetkey() throws Exception {
        // The adapter must be on before connectBridge.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeshService service = Robolectric.buildService(MeshService.class).create().get();
        // Set before any frame is sent.
        service.setNetworkPassPhrase("pass phrase");
        BluetoothDevice bridge = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        service.connectBridge(bridge);

        // The bridge's mesh service: both data characteristics, each with a CCC descriptor.
        BluetoothGattService mesh = new BluetoothGattService(
                UUID.fromString("0000FEF1-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Both characteristics are writable and notify, and each carries the CCC descriptor.
        for (String part : new String[] {"8004", "8003"}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                    UUID.fromString("C4EDC000-9DAF-11E3-" + part + "-00025B000B00"), PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE));
            mesh.addCharacteristic(ch);
        }
        // The GATT that connectBridge created; the service is made discoverable before the
        // connection is reported, so discovery finds it.
        BluetoothGatt gatt = shadowOf(bridge).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(mesh);
        shadowOf(gatt).notifyConnection(bridge.getAddress());

        LightModelApi.setLevel(0x1234, (byte) 0x7f, false);
        byte[] frame = null;
        // Polls every 10 ms for at most 300 tries (about 3 s) until a 19-byte frame is the latest
        // write; shorter writes are passed over.
        for (int i = 0; i < 300 && (frame == null || frame.length != 19); i++) {
            Thread.sleep(10);
            frame = shadowOf(gatt).getLatestWrittenBytes();
        }
        // Frame = 10-byte MCP packet, 8-byte tag, TTL.
        byte[] packet = Arrays.copyOf(frame, 10);
        // The tag covers the packet as sent, before it is decrypted.
        assertArrayEquals(MeshSecurity.computeAuthTag("NETKEY", packet), Arrays.copyOfRange(frame, 10, 18));
        // The last byte of the frame is 0xff.
        assertEquals((byte) 0xff, frame[18]);
        // Decrypts the packet in place; the bytes checked below are read from the same array.
        McpHandler.getInstance().decryptIncoming(packet);
        // src 0x8000, dst 0x1234 (little-endian), opcode 0x8A, unacked level form 0, level.
        assertArrayEquals(new byte[] {0x00, (byte) 0x80, 0x34, 0x12, (byte) 0x8a, 0, 0x7f},
                Arrays.copyOfRange(packet, 3, 10));
    }

    @Test
    public void deviceIdsOutsideSixteenBitsAreRefused() {
        // Both ends of the 16-bit range pass without an exception.
        MeshService.checkDeviceId(0);
        MeshService.checkDeviceId(0xffff);
        // 0x10000 (65536) is one past the range and -1 is below it; each is refused through a
        // public model call.
        assertThrows(IllegalArgumentException.class,
                () -> PowerModelApi.setState(0x10000, PowerModelApi.PowerState.ON, false));
        assertThrows(IllegalArgumentException.class, () -> PingModelApi.ping(-1, new byte[] {1}, (byte) 1));
        assertThrows(IllegalArgumentException.class, () -> SensorModelApi.getTypes(0x10000, null));
    }

    /** The hash is the last 31 bits of SHA-256 over the UUID's bytes in reverse order. */
    @Test
    public void uuidHashIsTheDigestOfTheReversedUuid() throws Exception {
        UUID uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
        // For this UUID the bytes run 00 11 22 .. ff; reversed, they run ff ee .. 00.
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        byte[] reversed = new byte[16];
        for (int i = 0; i < 16; i++) {
            reversed[i] = bytes[15 - i];
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(reversed);
        // Bytes 28..31 of the 32-byte digest are read big-endian, with the top bit cleared to keep
        // 31 bits.
        assertEquals(ByteBuffer.wrap(digest, 28, 4).getInt() & 0x7fffffff, MeshService.getDeviceHashFromUuid(uuid));
    }

    /** Symbol 6 ('n' = 16) gives hash bit 0, symbol 18 ('b' = 1) the code's low bit, 'N' (15) makes the sum 32. */
    @Test
    public void shortCodeSplitsIntoHashAndCodeAndNeedsItsChecksum() {
        // Hyphens are not counted: symbol 6 is the 'n' in the second group, and symbols 18 and 19
        // are the 'b' and 'N' in the last group.
        assertEquals(1, MeshService.getDeviceHashFromShortcode("BBBB-BBnB-BBBB-BBBB-BBbN"));
        assertEquals(1L, MeshService.getAuthorizationCode("BBBB-BBnB-BBBB-BBBB-BBbN"));
        // With 'B' or '0' as the last symbol in place of 'N', the code is refused.
        assertThrows(IllegalArgumentException.class, () -> MeshService.getAuthorizationCode("BBBB-BBnB-BBBB-BBBB-BBbB"));
        assertThrows(IllegalArgumentException.class, () -> MeshService.getAuthorizationCode("BBBB-BBnB-BBBB-BBBB-BBb0"));
    }
}
