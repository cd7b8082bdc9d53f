/*
 * Host of the README's libraries example, not a test of the app: Robolectric stands in for the phone.
 * A caller of the two Bluetooth libraries inside the app binds each service (com.calterex.mesh's
 * MeshService and hk.teldato.ble.full.ILBLEManagerService), connects to the stand-ins (a mesh bridge
 * with two mesh lamps, one of them with temperature sensors, and a gen-1 lamp) and makes the public
 * calls that the app itself does not make, printing each call and each reply; then scans with
 * hk.teldato.bluetooth, the app's Bluetooth classes for tests without a phone.
 */
package teldato.hk.ingenium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.calterex.mesh.MeshBridge;
import com.calterex.mesh.MeshLamp;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PingModelApi;
import com.calterex.mesh.SensorModelApi;
import com.calterex.mesh.sensor.DesiredAirTemperature;
import com.calterex.mesh.sensor.InternalAirTemperature;
import com.calterex.mesh.sensor.SensorValue;

import hk.teldato.ble.Gen1Lamp;
import hk.teldato.ble.ILBLECharacteristic;
import hk.teldato.ble.ILBLEManagerFullBinder;
import hk.teldato.ble.ILBLEMessages;
import hk.teldato.ble.NotificationState;
import hk.teldato.ble.full.ILBLEManagerService;
import teldato.hk.ingenium.model.LightBulbEncrypt;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the libraries alone, without the app's own Application
public class LibrariesExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Bridge adverts (16-bit service UUID 0xFEF1) that processMeshAdvert took. */
    private int heard;

    @Test
    public void run() {
        mesh();
        gen1();
        testDevices();
    }

    private void mesh() {
        MeshBridge bridge = MeshBridge.install(app, "00:02:5B:00:00:01");
        MeshLamp lamp = bridge.addLamp(new MeshLamp(MeshLamp.Type.RGBW,
                UUID.fromString("6b1d5c3e-0000-4000-8000-00025b000a01"), 0x0123456789ABCDEFL).withTemperatureSensors());
        bridge.addLamp(new MeshLamp(MeshLamp.Type.STDW, UUID.fromString("6b1d5c3e-0000-4000-8000-00025b000a02")));
        final MeshService mesh = ((MeshService.LocalBinder) bind(MeshService.class)).getService();
        mesh.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("   <- " + name(MeshService.class, "MESSAGE_", msg.what) + " " + text(msg.getData()));
            }
        });
        mesh.setLeScanCallback(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                heard += mesh.processMeshAdvert(device, scanRecord, rssi) && scanRecord[1] != 0x16 ? 1 : 0;
            }
        });
        mesh.setNetworkPassPhrase("example");
        say("MeshService.autoConnect(1, 5000, 0, 0)");
        mesh.autoConnect(1, 5000, 0, 0);
        bridge.advertise();
        MeshBridge.settle();

        String code = lamp.shortCode();
        int hash = MeshService.getDeviceHashFromShortcode(code);
        say("getDeviceHashFromShortcode(\"" + code + "\") = " + hash + ", getAuthorizationCode = 0x"
                + Long.toHexString(MeshService.getAuthorizationCode(code)) + ", getDeviceHashFromUuid(" + lamp.uuid + ") = "
                + MeshService.getDeviceHashFromUuid(lamp.uuid));
        say("setDeviceDiscoveryFilterEnabled(true), then the lamps advertise");
        mesh.setDeviceDiscoveryFilterEnabled(true);
        bridge.advertise();
        MeshBridge.settle();
        mesh.setDeviceDiscoveryFilterEnabled(false);
        say("setAttentionPreAssociation(" + hash + ", true, 3000)");
        mesh.setAttentionPreAssociation(hash, true, 3000);
        MeshBridge.settle();
        say("associateDevice(" + hash + ", code, true) as device 0x8001");
        mesh.setNextDeviceId(0x8001);
        mesh.associateDevice(hash, MeshService.getAuthorizationCode(code), true);
        MeshBridge.settle();

        say("PingModelApi.ping(0x8001, {1, 2, 3, 4}, 3)");
        PingModelApi.ping(0x8001, new byte[] {1, 2, 3, 4}, (byte) 3);
        MeshBridge.settle();
        say("SensorModelApi.getTypes(0x8001, NO_TYPE)");
        SensorModelApi.getTypes(0x8001, SensorValue.SensorType.NO_TYPE);
        MeshBridge.settle();
        say("SensorModelApi.setValue(0x8001, internal 295.15 K, desired 293.15 K, acknowledged)");
        SensorModelApi.setValue(0x8001, new InternalAirTemperature(295.15f), new DesiredAirTemperature(293.15f), true);
        MeshBridge.settle();
        say("SensorModelApi.setValue(0x8001, desired 290 K, not acknowledged), then getValue(0x8001, DESIRED, INTERNAL)");
        SensorModelApi.setValue(0x8001, new DesiredAirTemperature(290f), null, false);
        SensorModelApi.getValue(0x8001, SensorValue.SensorType.DESIRED_AIR_TEMPERATURE, SensorValue.SensorType.INTERNAL_AIR_TEMPERATURE);
        MeshBridge.settle();
        say("SensorModelApi.setState(0x8001, INTERNAL, 30), then getState(0x8001, INTERNAL)");
        SensorModelApi.setState(0x8001, SensorValue.SensorType.INTERNAL_AIR_TEMPERATURE, 30);
        MeshBridge.settle();
        SensorModelApi.getState(0x8001, SensorValue.SensorType.INTERNAL_AIR_TEMPERATURE);
        MeshBridge.settle();

        mesh.setTTL(7);
        mesh.setControllerAddress(0x7001);
        say("setTTL(7), setControllerAddress(0x7001): getTTL() = " + mesh.getTTL() + ", getControllerAddress() = 0x"
                + Integer.toHexString(mesh.getControllerAddress() & 0xffff) + "; ping(0x8001, {5}, 3)");
        PingModelApi.ping(0x8001, new byte[] {5}, (byte) 3);
        MeshBridge.settle();
        say("setMeshListeningMode(false, true): mesh packets from adverts only; ping(0x8001, {6}, 3)");
        mesh.setMeshListeningMode(false, true);
        PingModelApi.ping(0x8001, new byte[] {6}, (byte) 3);
        MeshBridge.settle();
        mesh.setMeshListeningMode(true, true);
        say("setContinuousLeScanEnabled(true), the bridge advertises, setContinuousLeScanEnabled(false), it advertises again");
        int before = heard;
        mesh.setContinuousLeScanEnabled(true);
        bridge.advertise();
        MeshBridge.settle();
        mesh.setContinuousLeScanEnabled(false);
        bridge.advertise();
        MeshBridge.settle();
        say("the scan callback heard " + (heard - before) + " advert of the bridge");

        say("setRetryCount(2), setResendInterval(1000); ping(0x8009, {7}, 3) to a lamp that is not there; 4 s pass");
        mesh.setRetryCount(2);
        mesh.setResendInterval(1000);
        PingModelApi.ping(0x8009, new byte[] {7}, (byte) 3);
        for (int i = 0; i < 8; i++) {
            MeshBridge.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        MeshBridge.settle();
        int ping = PingModelApi.ping(0x8009, new byte[] {8}, (byte) 3);
        MeshBridge.settle();
        say("ping(0x8009, {8}, 3), then cancelTransaction(" + ping + ") and killTransaction(" + ping + ")");
        mesh.cancelTransaction(ping);
        MeshBridge.settle();
        mesh.killTransaction(ping);
        MeshBridge.settle();
        say("disconnectBridge(\"" + bridge.address + "\")");
        mesh.disconnectBridge(bridge.address);
        MeshBridge.settle();
        // The settings live in the package's singletons: later runs in this JVM get the defaults back.
        mesh.setTTL(MeshService.MAX_TTL);
        mesh.setControllerAddress(0x8000);
        mesh.setRetryCount(19);
        mesh.setResendInterval(500);
    }

    private void gen1() {
        Gen1Lamp.install(app);
        Gen1Lamp lamp = new Gen1Lamp("12:34:56:78:12:34", new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        ILBLEManagerService ble = ((ILBLEManagerFullBinder) bind(ILBLEManagerService.class)).getService();
        say("ILBLEManagerService.isBLESupported(app) = " + ILBLEManagerService.isBLESupported(app)
                + ", isBluetoothEnabled() = " + ILBLEManagerService.isBluetoothEnabled());
        say("registerClient(\"example\", handler, " + Gen1Lamp.SERVICE_UUID + "), requestStartScan(true), the lamp advertises");
        ble.registerClient("example", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object obj = msg.obj instanceof ILBLECharacteristic ? ((ILBLECharacteristic) msg.obj).uuid + " "
                        + Arrays.toString(((ILBLECharacteristic) msg.obj).value) : msg.obj;
                System.out.println("   <- " + msg.what + " " + ILBLEMessages.getMessageDescription(msg.what) + " " + obj);
            }
        }, UUID.fromString(Gen1Lamp.SERVICE_UUID));
        ble.requestStartScan(true);
        Gen1Lamp.settle();
        lamp.advertise();
        Gen1Lamp.settle();
        say("getDevice(\"" + lamp.address + "\") = " + ble.getDevice(lamp.address) + ", getAllDevices() has "
                + ble.getAllDevices().size());
        ble.requestConnectDevice(lamp.address);
        Gen1Lamp.settle();
        StringBuilder services = new StringBuilder();
        for (BluetoothGattService service : ble.getServicesFromDevice(lamp.address)) {
            services.append(service.getUuid()).append(" ");
        }
        StringBuilder characteristics = new StringBuilder();
        for (BluetoothGattCharacteristic characteristic : ble.getCharacteristicsOfService(lamp.address, Gen1Lamp.SERVICE_UUID)) {
            characteristics.append(characteristic.getUuid()).append(" ");
        }
        say("connected: getCurrentConnectionSlot() = " + ble.getCurrentConnectionSlot() + ", getServicesFromDevice: "
                + services + "getCharacteristicsOfService: " + characteristics);
        String read = app.getString(R.string.characteristic_read);
        say("requestSetNotificationState(" + lamp.address + ", fff0, " + read + ", NOTIFICATION_ENABLED), then a READID frame is written");
        ble.requestSetNotificationState(lamp.address, Gen1Lamp.SERVICE_UUID, read, NotificationState.NOTIFICATION_ENABLED);
        Gen1Lamp.settle();
        ByteBuffer readId = new LightBulbEncrypt(app).encrypt(new byte[20]);
        readId.put(0, (byte) 0x07);
        ble.requestWriteCharacteristic(lamp.address, Gen1Lamp.SERVICE_UUID, app.getString(R.string.characteristic_write), readId.array());
        Gen1Lamp.settle();
        say("unregisterClient(\"example\")");
        ble.unregisterClient("example");
    }

    /** hk.teldato.bluetooth, the Bluetooth classes for tests without a phone: its LE scan reports its test device. */
    private void testDevices() {
        say("hk.teldato.bluetooth.BluetoothAdapter.getDefaultAdapter().startLeScan(callback)");
        hk.teldato.bluetooth.BluetoothAdapter.getDefaultAdapter().startLeScan(new hk.teldato.bluetooth.BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(hk.teldato.bluetooth.BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("   <- onLeScan " + device.getAddress() + " " + device.getName() + ", rssi " + rssi
                        + ", advert of " + scanRecord.length + " bytes");
            }
        });
    }

    /** Binds the service as any caller does; bindService hands over the real service (robolectric.bindRealServices). */
    private IBinder bind(Class<?> service) {
        final IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(app, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private static void say(String call) {
        System.out.println("-> " + call);
    }

    private static String name(Class<?> type, String prefix, int value) {
        for (Field field : type.getFields()) {
            try {
                if (field.getName().startsWith(prefix) && field.getType() == int.class && field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.valueOf(value);
    }

    private static String text(Bundle data) {
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(data.keySet())) {
            Object value = data.get(key);
            if (value instanceof InternalAirTemperature) {
                value = "internal " + ((InternalAirTemperature) value).getKelvinValue() + " K";
            } else if (value instanceof DesiredAirTemperature) {
                value = "desired " + ((DesiredAirTemperature) value).getKelvinValue() + " K";
            } else if (value instanceof byte[]) {
                value = Arrays.toString((byte[]) value);
            } else if (value instanceof Integer && (key.contains("DEVICEID") || key.equals(MeshService.EXTRA_PING_DATA))) {
                value = String.format(key.contains("DEVICEID") ? "0x%04X" : "0x%08X", value);
            }
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value);
        }
        return text.append('}').toString();
    }
}
