/*
 * Robolectric tests of rules kept by MeshService, LeBearer, the dispatchers and MaspHandler, run
 * against a simulated bridge that MeshBridge installs near the app. Each test calls start() for a
 * fresh bridge and a service whose outgoing messages land in received, and most then call
 * connected() to get the GATT the service opened. MeshBridge.settle() follows each step the
 * service must act on before results are checked. Several tests put a wrapper callback on the GATT
 * that forwards to the bearer's own callback, so the test decides which events reach the bearer
 * and when. Others reach private state of the handlers by reflection.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the bearer, the dispatchers and association that the app's jobs rely on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeshRulesTest {
    /**
     * Service on the bridge's GATT that holds both data characteristics looked up in the
     * descriptor test.
     */
    private static final UUID SERVICE = UUID.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the CCC descriptor found on each data characteristic.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Messages the recording service sends, in order; JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<Message> received = new ArrayList<>();
    private MeshBridge bridge;
    private MeshService service;

    /** A bridge near (not yet connected) and a bound service whose messages are recorded. */
    private void start() {
        // The bridge is only placed near the app here; connected() opens the GATT to its device.
        bridge = MeshBridge.install(RuntimeEnvironment.getApplication(), "00:02:5B:00:00:01");
        service = MeshLampTest.recordingService(received);
        // Set before any connection or association is asked for.
        service.setNetworkPassPhrase("rules");
    }

    /**
     * Connects to the bridge, settles and takes the newest GATT in the device's shadow list, so
     * one left from an earlier attempt is passed over.
     */
    private BluetoothGatt connected() {
        service.connectBridge(bridge.device);
        MeshBridge.settle();
        return shadowOf(bridge.device).getBluetoothGatts().get(shadowOf(bridge.device).getBluetoothGatts().size() - 1);
    }

    /** A lamp near the connected bridge, associated as device id 0x8001. */
    private MeshLamp associatedLamp(long authCode) {
        // addLamp puts the lamp in the bridge's reach and returns it, so the association below can
        // find it.
        MeshLamp lamp = bridge.addLamp(new MeshLamp(MeshLamp.Type.STDW, UUID.randomUUID(), authCode));
        // Fixes the id the association hands out, so requests to 0x8001 reach this lamp.
        service.setNextDeviceId(0x8001);
        // The last flag is true only for a nonzero code; for example, authCode 0 asks for an
        // association without authorization.
        service.associateDevice(lamp.uuidHash, authCode, authCode != 0);
        MeshBridge.settle();
        // One settle must be enough for the association to finish.
        assertTrue(lamp.associated);
        return lamp;
    }

    private int count(int what) {
        return MeshLampTest.count(received, what);
    }

    private Bundle last(int what) {
        return MeshLampTest.last(received, what);
    }

    @Test
    public void aRefusedConnectionLeavesTheBearerFreeForTheNext() {
        start();
        // With the adapter off, this connection is refused.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.connectBridge(bridge.device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // connected() must still succeed once the adapter is back on.
        connected();
        // Only one connection report: the refused attempt produced none and did not block this
        // one.
        assertEquals(1, count(MeshService.MESSAGE_LE_CONNECTED));
    }

    @Test
    public void disconnectingEndsAPendingConnectionAndALaterConnectionReportsItsDrop() {
        start();
        // A bridge that is slow to list its services: its connection is still pending.
        BluetoothDevice slow = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:02:5B:00:00:09");
        // connectBridge creates a GATT for the slow device, the first in its shadow's list.
        service.connectBridge(slow);
        BluetoothGatt pending = shadowOf(slow).getBluetoothGatts().get(0);
        final BluetoothGattCallback bearer = shadowOf(pending).getGattCallback();
        // Only connection state changes are forwarded, so the bearer hears the link come up but
        // gets no further callback from this GATT.
        shadowOf(pending).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                bearer.onConnectionStateChange(gatt, status, newState);
            }
        });
        shadowOf(pending).notifyConnection(slow.getAddress());
        // Disconnecting now must close the pending GATT and report completion exactly once.
        service.disconnectBridge();
        MeshBridge.settle();
        assertTrue(shadowOf(pending).isClosed());
        assertEquals(1, count(MeshService.MESSAGE_LE_DISCONNECT_COMPLETE));

        // A later connection to the normal bridge goes ahead, and when its GATT reports a drop the
        // client hears it with the bridge's address.
        BluetoothGatt gatt = connected();
        assertEquals(1, count(MeshService.MESSAGE_LE_CONNECTED));
        shadowOf(gatt).notifyDisconnection(bridge.address);
        MeshBridge.settle();
        assertEquals(bridge.address, last(MeshService.MESSAGE_LE_DISCONNECTED).getString(MeshService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void aBridgeReportingItsDataCharacteristicOffHasItsOtherOneTurnedOffToo() {
        start();
        BluetoothGatt gatt = connected();
        BluetoothGattDescriptor data = gatt.getService(SERVICE)
                .getCharacteristic(UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00")).getDescriptor(CCC);
        // The descriptor reaches the bearer's callback holding the disable value, as if the bridge
        // had written it.
        data.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, data, BluetoothGatt.GATT_SUCCESS);
        // The other data characteristic (8003) must now hold the disable value in its descriptor
        // as well.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, gatt.getService(SERVICE)
                .getCharacteristic(UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00")).getDescriptor(CCC).getValue());
    }

    /** Writes are held back by the bridge: each part goes out only once the one before has completed. */
    @Test
    public void aPacketIsWrittenOnlyAfterTheOneBeforeItHasBeen() {
        start();
        BluetoothGatt gatt = connected();
        final BluetoothGattCallback bearer = shadowOf(gatt).getGattCallback();
        // Copy of each written value, in the order of writing.
        final List<byte[]> writes = new ArrayList<>();
        // Completions held back by the test; each poll().run() delivers one to the bearer.
        final Queue<Runnable> completions = new LinkedList<>();
        // One-element array, so the test can change the status that queued completions report.
        final int[] outcome = {BluetoothGatt.GATT_SUCCESS};
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                // Cloned, so a later change to the characteristic's value cannot alter what was
                // recorded.
                writes.add(characteristic.getValue().clone());
                completions.add(new Runnable() {
                    @Override
                    public void run() {
                        bearer.onCharacteristicWrite(gatt, characteristic, outcome[0]);
                    }
                });
            }
        });
        // 30 bytes go out in two parts, bytes 0..19 then 20..29, as the asserts below show.
        byte[] twoParts = new byte[30];
        Arrays.fill(twoParts, (byte) 1);
        // Recorded writes end up as: 0 the first part, 1 the second part, 2 {2}, 3 and 4 {3}
        // (written twice), 5 {4}.
        LeBearer.sendPacket(twoParts);
        // The second packet is queued behind both parts of the first.
        LeBearer.sendPacket(new byte[] {2});
        assertEquals(1, writes.size());
        // Completing the first part releases the second part.
        completions.poll().run();
        assertArrayEquals(Arrays.copyOfRange(twoParts, 20, 30), writes.get(1));
        // Completing the second part releases packet {2}.
        completions.poll().run();
        assertArrayEquals(new byte[] {2}, writes.get(2));
        // With {2} complete nothing is waiting, so {3} below is written at once.
        completions.poll().run();
        LeBearer.sendPacket(new byte[] {3});
        assertArrayEquals(new byte[] {3}, writes.get(3));

        // A part whose write failed is written again, and the packets after it still go out.
        outcome[0] = BluetoothGatt.GATT_FAILURE;
        // The failed completion of {3} makes the bearer write {3} again.
        completions.poll().run();
        assertArrayEquals(new byte[] {3}, writes.get(4));
        outcome[0] = BluetoothGatt.GATT_SUCCESS;
        // The retry succeeds, so {4} goes out directly.
        completions.poll().run();
        LeBearer.sendPacket(new byte[] {4});
        assertArrayEquals(new byte[] {4}, writes.get(5));
    }

    /** Disconnecting while an automatic connection scans ends its scan cycles. */
    @Test
    public void disconnectingEndsTheScanCyclesOfAnAutomaticConnection() {
        start();
        // A scan callback that ignores results.
        service.setLeScanCallback((device, rssi, scanRecord) -> { });
        service.autoConnect(1, 1000, 0, 0);
        service.disconnectBridge();
        // Runs five seconds of main-looper time, long enough for scheduled scan cycles to have
        // started had the disconnect not ended them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No LE scan callback is left registered with the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /**
     * Sends the given frame payload sealed under the network key, as a bridge would pass it on.
     */
    private static void receive(byte[] payload) {
        // Frame = payload, 8-byte tag, one byte left zero; for example, a 3-byte payload gives a
        // 12-byte frame with the tag at bytes 3..10.
        byte[] frame = Arrays.copyOf(payload, payload.length + 9);
        // The tag is computed over the payload bytes as passed in.
        System.arraycopy(MeshSecurity.computeAuthTag("NETKEY", payload), 0, frame, payload.length, 8);
        LeBearer.receivePacket(frame, 0);
    }

    /**
     * A too short MCP packet is dropped; a request waiting while all ten request threads are busy
     * goes out for its own device when one ends, after one for a machine still busy.
     */
    @Test
    public void shortPacketsAreDroppedAndQueuedRequestsAreServedForTheirOwnDevice() throws Exception {
        start();
        connected();
        // The associated lamp gets id 0x8001 with no authorization code.
        associatedLamp(0);
        // Payloads of 3 and 6 bytes; the rest of the test needs the dispatcher to keep serving
        // requests after them.
        receive(new byte[] {1, 2, 3});
        receive(new byte[] {1, 2, 3, 4, 5, 6});
        MeshBridge.settle();

        // Private map of the dispatcher's running request threads, read from the McpHandler
        // instance.
        Field field = MeshDispatcher.class.getDeclaredField("activeThreads");
        field.setAccessible(true);
        Map<?, ?> active = (Map<?, ?>) field.get(McpHandler.getInstance());
        List<Integer> requests = new ArrayList<>();
        // The first request to 0x0200; it is still running when the later one for the same device
        // waits.
        requests.add(DataModelApi.sendData(0x0200, new byte[] {1}));
        // Each getState to a device from 0x0101 upward takes a thread; settling after each lets
        // the map grow until it holds ten.
        for (int id = 0x0101; active.size() < 10; id++) {
            requests.add(PowerModelApi.getState(id));
            MeshBridge.settle();
        }
        // A second request to 0x0200 waits while 0x0200 is still busy.
        requests.add(DataModelApi.sendData(0x0200, new byte[] {2}));
        // A request for the associated lamp waits behind it.
        int request = PowerModelApi.getState(0x8001);
        MeshBridge.settle();
        // No reply yet, because all ten threads are taken.
        assertEquals(0, count(MeshService.MESSAGE_POWER_STATE));

        // Ending the getState for 0x0101 frees one thread.
        service.killTransaction(requests.get(1));
        MeshBridge.settle();
        // The freed thread goes to the 0x8001 request, not the 0x0200 one queued before it, and
        // the lamp's reply carries that request's id.
        assertEquals(request, last(MeshService.MESSAGE_POWER_STATE).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        // Each recorded request is ended in turn before the test finishes.
        for (int id : requests) {
            service.killTransaction(id);
            MeshBridge.settle();
        }
    }

    /** A refused association and one that timed out both leave the next one free. */
    @Test
    public void afterAFailedAssociationTheNextOneGoesAhead() throws Exception {
        start();
        connected();
        // This lamp is not added to the bridge yet, so nothing answers for it.
        MeshLamp absent = new MeshLamp(MeshLamp.Type.RGBW, UUID.randomUUID(), 0x1234L);
        Field field = MaspHandler.class.getDeclaredField("pendingAuthCodes");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Integer, Long> pending = (Map<Integer, Long>) field.get(MaspHandler.getInstance());
        // An entry for the hash makes an association for it look already pending, so the next
        // associateDevice throws.
        pending.put(absent.uuidHash, 1L);
        assertThrows(AssociationFailedException.class, () -> service.associateDevice(absent.uuidHash, 0x1234L, true));
        // Cleared so the following association can start.
        pending.remove(absent.uuidHash);

        service.associateDevice(absent.uuidHash, 0x1234L, true);
        // 25 rounds of 600 ms give 15 s of main-looper time for the association to time out.
        for (int i = 0; i < 25; i++) {
            MeshBridge.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        MeshBridge.settle();
        // The timeout message names the hash of the lamp that never answered.
        assertEquals(absent.uuidHash, last(MeshService.MESSAGE_TIMEOUT).getInt(MeshService.EXTRA_UUIDHASH_31));

        // Now the lamp is in reach, and the next association for the same hash completes.
        bridge.addLamp(absent);
        service.associateDevice(absent.uuidHash, 0x1234L, true);
        MeshBridge.settle();
        assertTrue(absent.associated);
    }

    /** An association asked for while another device's still runs waits for it, then goes ahead. */
    @Test
    public void anAssociationWaitsForOneRunningForAnotherDevice() throws Exception {
        start();
        connected();
        // An association for a random lamp that is not on the bridge, left running.
        MaspHandler.getInstance().requestAssociation(new MeshLamp(MeshLamp.Type.RGBW, UUID.randomUUID(), 0).uuidHash, 0, false);
        MeshBridge.settle();
        // A lamp that is on the bridge.
        MeshLamp lamp = bridge.addLamp(new MeshLamp(MeshLamp.Type.STDW, UUID.randomUUID(), 0));
        service.associateDevice(lamp.uuidHash, 0, false);
        // Up to 25 rounds of 600 ms (15 s) for the first association to end and this one to
        // complete.
        for (int i = 0; i < 25 && !lamp.associated; i++) {
            MeshBridge.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertTrue(lamp.associated);
    }
}
