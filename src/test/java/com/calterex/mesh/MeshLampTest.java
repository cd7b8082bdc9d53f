/*
 * Robolectric test of one client session with MeshService. A bridge with one lamp is installed,
 * and the service connects, discovers, associates and then commands the lamp. Each step is checked
 * both on the lamp object and in the messages the service sends its handler. The static helpers
 * that build a recording service and search the recorded messages are also used by
 * MeshLibraryCallsTest.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import teldato.hk.ingenium.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeshLampTest {

    /**
     * Copies of every message the service hands its handler, in arrival order.
     */
    private final List<Message> received = new ArrayList<>();

    /**
     * Through MeshService as a client uses it: connect to the bridge it finds, see the lamp
     * discovered, associate it with its short code, then switch it on, dim it and read its state.
     */
    @Test
    public void lampIsDiscoveredAssociatedAndControlled() {
        MeshBridge bridge = MeshBridge.install(RuntimeEnvironment.getApplication(), "00:02:5B:00:00:01");
        UUID uuid = UUID.fromString("6b1d5c3e-0000-4000-8000-00025b000a01");
        MeshLamp lamp = bridge.addLamp(new MeshLamp(MeshLamp.Type.RGBW, uuid, 0x0123456789ABCDEFL));
        final MeshService service = recordingService(received);
        // Each scan record goes straight to processMeshAdvert, so the bridge's adverts can drive
        // connection and discovery.
        service.setLeScanCallback(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                service.processMeshAdvert(device, scanRecord, rssi);
            }
        });
        service.setNetworkPassPhrase("living room");
        service.autoConnect(1, 5000, 0, 0);
        // The advert comes after autoConnect is set up so the scan can find the bridge; settle
        // lets the connection finish before the check.
        bridge.advertise();
        MeshBridge.settle();
        assertEquals(bridge.address, last(MeshService.MESSAGE_LE_CONNECTED).getString(MeshService.EXTRA_DEVICE_ADDRESS));

        // A second advert is needed because discovery messages are expected only once the filter
        // is on.
        service.setDeviceDiscoveryFilterEnabled(true);
        bridge.advertise();
        MeshBridge.settle();
        Bundle discovered = last(MeshService.MESSAGE_DEVICE_DISCOVERED);
        assertEquals(MeshService.getDeviceHashFromUuid(uuid), discovered.getInt(MeshService.EXTRA_UUIDHASH_31));
        assertEquals(uuid, ((ParcelUuid) discovered.getParcelable(MeshService.EXTRA_UUID)).getUuid());

        // The id set here is the one the association message reports and the lamp stores.
        service.setNextDeviceId(0x8001);
        String code = lamp.shortCode();
        // The lamp's short code yields both the device hash and the authorization code.
        service.associateDevice(MeshService.getDeviceHashFromShortcode(code), MeshService.getAuthorizationCode(code), true);
        MeshBridge.settle();
        assertEquals(0x8001, last(MeshService.MESSAGE_DEVICE_ASSOCIATED).getInt(MeshService.EXTRA_DEVICE_ID));
        assertTrue(lamp.associated);
        assertEquals(0x8001, lamp.deviceId);

        PowerModelApi.setState(0x8001, PowerModelApi.PowerState.ON, true);
        LightModelApi.setLevel(0x8001, (byte) 128, false);
        MeshBridge.settle();
        assertEquals(PowerModelApi.PowerState.ON, lamp.power);
        assertEquals(128, lamp.level);
        // Power state ON reads back as byte 1 in the power-state message.
        assertEquals(1, last(MeshService.MESSAGE_POWER_STATE).getByte(MeshService.EXTRA_POWER_STATE));

        int request = LightModelApi.getState(0x8001);
        MeshBridge.settle();
        Bundle state = last(MeshService.MESSAGE_LIGHT_STATE);
        // The id returned by getState ties the light-state reply to this request.
        assertEquals(request, state.getInt(MeshService.EXTRA_MESH_REQUEST_ID));
        assertEquals(0x8001, state.getInt(MeshService.EXTRA_DEVICE_ID));
        assertEquals(1, state.getByte(MeshService.EXTRA_POWER_STATE));
        // The level travels as a signed byte, so 128 comes back as (byte) 128, which is -128.
        assertEquals((byte) 128, state.getByte(MeshService.EXTRA_LEVEL));
    }

    /** MeshService made as a client makes it, each message it sends the client added to received. */
    static MeshService recordingService(final List<Message> received) {
        // create() runs the service's onCreate before the handler is set.
        MeshService service = Robolectric.buildService(MeshService.class).create().get();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message because the looper recycles the original
                // once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        return service;
    }

    /** The data of the last message of that kind received. */
    static Bundle last(List<Message> received, int what) {
        Host.until(() -> count(received, what) > 0);
        // The search runs from the end, so when several messages of one kind arrived, the newest
        // one's data is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).what == what) {
                return received.get(i).getData();
            }
        }
        throw new AssertionError("no message " + what + " among " + received.size());
    }

    /** How many messages of that kind were received. */
    static int count(List<Message> received, int what) {
        int n = 0;
        for (Message message : received) {
            n += message.what == what ? 1 : 0;
        }
        return n;
    }

    private Bundle last(int what) {
        return last(received, what);
    }
}
