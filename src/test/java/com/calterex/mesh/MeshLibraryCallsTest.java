/*
 * Robolectric tests of MeshService calls beyond the main flow. They cover ping, sensor types,
 * values and states, attention before association, discovery and continuous scanning, listening
 * modes, controller address and TTL, resend timing and cancelling. Each test begins with start(),
 * which connects a bridge, associates one lamp as 0x8001 and returns a second lamp left
 * unassociated. Replies are read from recorded handler messages through MeshLampTest's helpers.
 * The transport settings are reset after each test because they outlive the service.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.calterex.mesh.sensor.DesiredAirTemperature;
import com.calterex.mesh.sensor.InternalAirTemperature;
import com.calterex.mesh.sensor.SensorValue.SensorType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The package's public calls that the app does not make, against the bridge and lamp stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeshLibraryCallsTest {
    private final List<Message> received = new ArrayList<>();
    /**
     * Characteristic writes seen since countWrites; it stays 0 until that is called.
     */
    private final AtomicInteger writes = new AtomicInteger();
    /**
     * Adverts that processMeshAdvert took, split into bridge and mesh adverts by the record's
     * second byte.
     */
    private int bridgeAdverts;
    private int meshAdverts;
    private MeshBridge bridge;
    private MeshService service;

    /**
     * A connected bridge, a lamp with the temperature sensors associated as 0x8001 and another not
     * associated, which is returned; the scan callback passes every record to processMeshAdvert and
     * counts the bridge adverts and the mesh adverts it takes.
     */
    private MeshLamp start() {
        bridge = MeshBridge.install(RuntimeEnvironment.getApplication(), "00:02:5B:00:00:01");
        MeshLamp lamp = bridge.addLamp(new MeshLamp(MeshLamp.Type.RGBW, UUID.randomUUID()).withTemperatureSensors());
        MeshLamp fresh = bridge.addLamp(new MeshLamp(MeshLamp.Type.STDW, UUID.randomUUID()));
        service = MeshLampTest.recordingService(received);
        service.setLeScanCallback(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                boolean taken = service.processMeshAdvert(device, scanRecord, rssi);
                // Byte 1 of a scan record is the first AD structure's type. 0x16 (Service Data) is
                // counted as a mesh advert, and any other taken record as a bridge advert.
                bridgeAdverts += taken && scanRecord[1] != 0x16 ? 1 : 0;
                meshAdverts += taken && scanRecord[1] == 0x16 ? 1 : 0;
            }
        });
        service.setNetworkPassPhrase("library calls");
        // connectBridge is given the device directly, so no advert is needed before settle.
        service.connectBridge(bridge.device);
        MeshBridge.settle();
        service.setNextDeviceId(0x8001);
        // With the next device id set just before, the lamp associates as 0x8001, the address
        // every test uses.
        service.associateDevice(lamp.uuidHash, 0, false);
        MeshBridge.settle();
        assertTrue(lamp.associated);
        return fresh;
    }

    /** The transport settings live in singletons that later tests share: give them back their defaults. */
    @After
    public void restoreDefaults() {
        // The check covers a test that failed before start() created the service.
        if (service != null) {
            // These are the values the tests rely on as defaults; leaving another one set would
            // carry into later tests.
            service.setTTL(MeshService.MAX_TTL);
            service.setRetryCount(19);
            service.setResendInterval(500);
            service.setControllerAddress(0x8000);
        }
    }

    private Bundle last(int what) {
        return MeshLampTest.last(received, what);
    }

    private int count(int what) {
        return MeshLampTest.count(received, what);
    }

    /** Moves the clock on and lets the mesh threads do what falls due. */
    private static void advance(long ms) {
        // idleFor runs the main-looper tasks due within ms, which is what fires the resends
        // counted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        MeshBridge.settle();
    }

    /** Counts the bridge's GATT writes from now on; a ping frame (23 bytes) takes two. */
    private void countWrites() {
        // This takes the first GATT connection on the bridge's device, so it must be called after
        // start() has connected.
        BluetoothGatt gatt = shadowOf(bridge.device).getBluetoothGatts().get(0);
        final BluetoothGattCallback bridgeSide = shadowOf(gatt).getGattCallback();
        // Each write completion is counted, then passed to the original callback so the sending
        // side still sees it.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                writes.incrementAndGet();
                bridgeSide.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }

    @Test
    public void pingIsAnsweredWithTheLampsDataTtlAndRssi() {
        start();
        // The payload bytes 1, 2, 3, 4 come back packed as the int 0x01020304.
        int request = PingModelApi.ping(0x8001, new byte[] {1, 2, 3, 4}, (byte) 3);
        MeshBridge.settle();
        Bundle reply = last(MeshService.MESSAGE_PING_RESPONSE);
        assertEquals(request, reply.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(0x8001, reply.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(0x01020304, reply.getInt(MeshService.EXTRA_PING_DATA));
        assertEquals((byte) service.getTTL(), reply.getByte(MeshService.EXTRA_PING_TTL_AT_RX));
        assertEquals(-50, reply.getByte(MeshService.EXTRA_PING_RSSI_AT_RX));
    }

    @Test
    public void sensorsKeepWhatIsSetAndAnswerWhatIsAsked() {
        start();
        // With NO_TYPE the lamp built withTemperatureSensors lists both its types, internal then
        // desired air temperature, as ordinals.
        int request = SensorModelApi.getTypes(0x8001, SensorType.NO_TYPE);
        MeshBridge.settle();
        Bundle types = last(MeshService.MESSAGE_SENSOR_TYPES);
        assertEquals(request, types.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(Arrays.asList(SensorType.INTERNAL_AIR_TEMPERATURE.ordinal(), SensorType.DESIRED_AIR_TEMPERATURE.ordinal()),
                types.getIntegerArrayList(MeshService.EXTRA_TYPES));

        request = SensorModelApi.setValue(0x8001, new InternalAirTemperature(295.15f), new DesiredAirTemperature(293.15f), true);
        MeshBridge.settle();
        Bundle value = last(MeshService.MESSAGE_SENSOR_VALUE);
        assertEquals(request, value.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(0x8001, value.getInt(MeshService.EXTRA_DEVICE_ID));
        // 295.15 K comes back as exactly 295.1, and 293.15 as 293.1 (delta 0).
        assertEquals(295.1, ((InternalAirTemperature) value.getParcelable(MeshService.EXTRA_SENSOR_VALUE1)).getKelvinValue(), 0);
        assertEquals(293.1, ((DesiredAirTemperature) value.getParcelable(MeshService.EXTRA_SENSOR_VALUE2)).getKelvinValue(), 0);

        // Unacknowledged, setValue returns 0 instead of a request id; the getValue that follows
        // shows the value was still stored.
        assertEquals(0, SensorModelApi.setValue(0x8001, new DesiredAirTemperature(290f), null, false));
        MeshBridge.settle();
        request = SensorModelApi.getValue(0x8001, SensorType.DESIRED_AIR_TEMPERATURE, null);
        MeshBridge.settle();
        value = last(MeshService.MESSAGE_SENSOR_VALUE);
        assertEquals(request, value.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(290.0, ((DesiredAirTemperature) value.getParcelable(MeshService.EXTRA_SENSOR_VALUE1)).getKelvinValue(), 0);

        // The 30 given here is what getState reports as the repeat interval.
        SensorModelApi.setState(0x8001, SensorType.INTERNAL_AIR_TEMPERATURE, 30);
        MeshBridge.settle();
        request = SensorModelApi.getState(0x8001, SensorType.INTERNAL_AIR_TEMPERATURE);
        MeshBridge.settle();
        Bundle state = last(MeshService.MESSAGE_SENSOR_STATE);
        assertEquals(request, state.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(0x8001, state.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(SensorType.INTERNAL_AIR_TEMPERATURE.ordinal(), state.getInt(MeshService.EXTRA_TYPE));
        assertEquals(30, state.getInt(MeshService.EXTRA_REPEAT_INTERVAL));
    }

    @Test
    public void attentionDiscoveryAndContinuousScanning() {
        MeshLamp fresh = start();
        // Attention can be set on the unassociated lamp through its UUID hash alone.
        service.setAttentionPreAssociation(fresh.uuidHash, true, 3000);
        MeshBridge.settle();
        assertTrue(fresh.attention);

        bridge.advertise();
        MeshBridge.settle();
        // With the discovery filter off, an advert produces no discovery message.
        assertEquals(0, count(MeshService.MESSAGE_DEVICE_DISCOVERED));
        service.setDeviceDiscoveryFilterEnabled(true);
        bridge.advertise();
        MeshBridge.settle();
        assertEquals(fresh.uuidHash, last(MeshService.MESSAGE_DEVICE_DISCOVERED).getInt(MeshService.EXTRA_UUIDHASH_31));
        service.setDeviceDiscoveryFilterEnabled(false);

        // With continuous scanning on, one more bridge advert is taken; after it is turned off,
        // the next advert is not.
        int before = bridgeAdverts;
        service.setContinuousLeScanEnabled(true);
        bridge.advertise();
        MeshBridge.settle();
        assertEquals(before + 1, bridgeAdverts);
        service.setContinuousLeScanEnabled(false);
        bridge.advertise();
        MeshBridge.settle();
        assertEquals(before + 1, bridgeAdverts);
    }

    /** Notifications off: the answer comes from the lamp's advert; scanning off: from the bridge's notification. */
    @Test
    public void meshPacketsComeFromAdvertsOrNotificationsAsTheListeningModeSays() {
        start();
        service.setMeshListeningMode(false, true);
        MeshBridge.settle();
        int request = PingModelApi.ping(0x8001, new byte[] {1}, (byte) 3);
        MeshBridge.settle();
        assertEquals(request, last(MeshService.MESSAGE_PING_RESPONSE).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        // A positive count shows the reply arrived as a mesh advert.
        assertTrue(meshAdverts > 0);

        service.setMeshListeningMode(true, false);
        MeshBridge.settle();
        // Mesh adverts are counted before the second ping; none more may be taken while scanning
        // is off.
        int taken = meshAdverts;
        request = PingModelApi.ping(0x8001, new byte[] {2}, (byte) 3);
        MeshBridge.settle();
        assertEquals(request, last(MeshService.MESSAGE_PING_RESPONSE).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(taken, meshAdverts);
    }

    @Test
    public void controllerAddressTtlAndDisconnectingABridgeByAddress() {
        start();
        service.setControllerAddress(0x7001);
        service.setTTL(7);
        assertEquals(0x7001, service.getControllerAddress());
        assertEquals(7, service.getTTL());
        PingModelApi.ping(0x8001, new byte[] {1}, (byte) 3);
        MeshBridge.settle();
        // The TTL at receipt follows the 7 set here rather than the default.
        assertEquals(7, last(MeshService.MESSAGE_PING_RESPONSE).getByte(MeshService.EXTRA_PING_TTL_AT_RX));

        service.disconnectBridge(bridge.address);
        MeshBridge.settle();
        Bundle disconnected = last(MeshService.MESSAGE_LE_DISCONNECTED);
        assertEquals(bridge.address, disconnected.getString(MeshService.EXTRA_DEVICE_ADDRESS));
        // No connections remain once the only bridge is gone.
        assertEquals(0, disconnected.getInt(MeshService.EXTRA_NUM_CONNECTIONS));
    }

    /** Retry count 2 at an interval of 1 s: three transmissions a second apart, then MESSAGE_TIMEOUT. */
    @Test
    public void aRequestToAnAbsentLampIsResentEachIntervalThenTimesOut() {
        start();
        // countWrites comes after start so the connection and association writes are not counted.
        countWrites();
        service.setRetryCount(2);
        service.setResendInterval(1000);
        int request = PingModelApi.ping(0x8009, new byte[] {1}, (byte) 3);
        MeshBridge.settle();
        // A ping frame takes two writes, so 2 is the first transmission.
        assertEquals(2, writes.get());
        // Nothing is resent before the 1000 ms interval ends: still 2 writes at 900 ms, 4 at 1000
        // ms.
        advance(900);
        assertEquals(2, writes.get());
        advance(100);
        assertEquals(4, writes.get());
        advance(1000);
        assertEquals(6, writes.get());
        // Three transmissions are the first plus retry count 2; the timeout follows one interval
        // after the last.
        assertEquals(0, count(MeshService.MESSAGE_TIMEOUT));
        advance(1000);
        assertEquals(6, writes.get());
        Bundle timeout = last(MeshService.MESSAGE_TIMEOUT);
        assertEquals(request, timeout.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(0x8009, timeout.getInt(MeshService.EXTRA_DEVICE_ID));
        // The timeout names the reply type the request was waiting for.
        assertEquals(MeshService.MESSAGE_PING_RESPONSE, timeout.getInt(MeshService.EXTRA_EXPECTED_MESSAGE));
    }

    /**
     * An unforced cancel ends only a request whose state is ready (a data stream), not one waiting
     * for its answer (a ping); a kill ends either: nothing more is sent and nothing times out.
     */
    @Test
    public void anUnforcedCancelEndsOnlyAReadyRequestAndAKillEndsAny() {
        start();
        countWrites();
        int ping = PingModelApi.ping(0x8009, new byte[] {1}, (byte) 3);
        MeshBridge.settle();
        // The ping is still waiting for its answer, so this cancel is refused. The next 500 ms,
        // the interval restored as default after each test, bring a resend from 2 writes to 4.
        service.cancelTransaction(ping);
        MeshBridge.settle();
        assertEquals(ping, last(MeshService.MESSAGE_TRANSACTION_NOT_CANCELLED).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        advance(500);
        assertEquals(4, writes.get());
        // killTransaction ends the ping even though it is still waiting.
        service.killTransaction(ping);
        MeshBridge.settle();
        assertEquals(ping, last(MeshService.MESSAGE_TRANSACTION_CANCELLED).getInt(MeshService.EXTRA_MESH_REQUEST_ID));

        // A data send is ready once sent, so the unforced cancel ends it.
        int data = DataModelApi.sendData(0x8009, new byte[] {1});
        MeshBridge.settle();
        service.cancelTransaction(data);
        MeshBridge.settle();
        assertEquals(data, last(MeshService.MESSAGE_TRANSACTION_CANCELLED).getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        int sent = writes.get();
        // Thirty steps of 600 ms (18 s) span many resend intervals; neither ended request may
        // write or time out in that time.
        for (int i = 0; i < 30; i++) {
            advance(600);
        }
        assertEquals(sent, writes.get());
        assertEquals(0, count(MeshService.MESSAGE_TIMEOUT));
    }
}
