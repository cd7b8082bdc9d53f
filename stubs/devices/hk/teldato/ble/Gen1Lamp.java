/*
 * Stand-in for a first-generation Bluetooth lamp, a device this machine lacks. It runs inside
 * Robolectric's Bluetooth shadows at the GATT level, so the app's own ILBLEManagerService (and
 * GenOneBleManager above it) talks to it for real: it advertises a name from R.array.target_devices,
 * offers service fff0 with the write and read characteristics named in the app's resources, decodes
 * each 20-byte frame with the app's frame keys (add, then xor; byte 0 = command in the clear),
 * answers READID and LOGIN through the read characteristic (and, while the app has notifications
 * on for it through its CCC descriptor, notifies that reply too), applies LEDON, LEDOFF and the timer
 * frames to its own state and prints, in plain words, each command and what it did.
 *
 * install(app) is the host setup that tests and the run command share: it gives the phone LE and
 * switches the shadow adapter on; bindService hands over the real ILBLEManagerService
 * (robolectric.bindRealServices).
 */
package hk.teldato.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.calterex.mesh.MeshBridge;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import teldato.hk.ingenium.R;

public class Gen1Lamp {
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final String name;
    private final byte[] password;
    private final byte[] keyAddition = new byte[20];
    private final byte[] keyXor = new byte[20];
    public final BluetoothDevice device;
    private final BluetoothGattService gattService;
    private final BluetoothGattCharacteristic readCharacteristic;
    private final byte[] advert;
    private boolean loggedIn;
    /** Set while the app has notifications (or indications) on for the read characteristic. */
    private boolean notifying;

    /** The lamp's state: power, level (0..99) and timers by alarm id (1..7 on, 8..14 off). */
    public boolean on;
    public int level;
    public final Map<Integer, Timer> timers = new TreeMap<>();
    /** Set to make the lamp refuse every login (as after a reset by another phone), or fail every read. */
    public boolean refusesLogin;
    public boolean failsReads;

    public static class Timer {
        public final int delaySeconds;
        public final int transitSeconds;
        public final int level;

        Timer(int delaySeconds, int transitSeconds, int level) {
            this.delaySeconds = delaySeconds;
            this.transitSeconds = transitSeconds;
            this.level = level;
        }
    }

    /**
     * Gives the phone Bluetooth LE and switches the shadow Bluetooth adapter (and so LE) on.
     * bindService hands over the app's real services (robolectric.bindRealServices, set for every
     * run in the pom).
     */
    public static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Runs the service's event thread and the main looper until neither has work left, so that
     * requests, GATT callbacks and client messages have all been handled.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("eventQueueThread")) {
                    shadowOf(looper).idle();
                }
            }
            if (main.isIdle()) {
                return;
            }
            main.idle();
        }
    }

    /**
     * A lamp at the given address ("12:34:56:78:12:34") that gives out and accepts the given
     * 6-byte password.
     */
    public Gen1Lamp(String address, byte[] password) {
        Context context = RuntimeEnvironment.getApplication();
        this.address = address;
        this.password = password.clone();
        name = context.getResources().getStringArray(R.array.target_devices)[0];
        int[] addition = context.getResources().getIntArray(R.array.encryption_key_addition);
        int[] xor = context.getResources().getIntArray(R.array.encryption_key_xor);
        for (int i = 0; i < 20; i++) {
            keyAddition[i] = (byte) addition[i];
            keyXor[i] = (byte) xor[i];
        }

        gattService = new BluetoothGattService(UUID.fromString(SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString(context.getString(R.string.characteristic_write)),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        readCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString(context.getString(R.string.characteristic_read)),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.setValue(new byte[20]);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(readCharacteristic);

        // flags, 16-bit service fff0, complete local name
        byte[] nameBytes = name.getBytes();
        advert = new byte[9 + nameBytes.length];
        System.arraycopy(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF, (byte) (nameBytes.length + 1), 0x09}, 0, advert, 0, 9);
        System.arraycopy(nameBytes, 0, advert, 9, nameBytes.length);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(gatt -> new LampCallback(gatt).connect(gattService, address));
    }

    /** Sends one advert to every scan that is running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, advert);
        }
    }

    /** A change made at the lamp itself (its own button); the frame protocol has no report of it. */
    public void changeLocally(boolean on, int level) {
        this.on = on;
        this.level = level;
        say("changed at the lamp: " + (on ? "on, level " + level : "off"));
    }

    /** Sits between the GATT and the app's callback: it answers each written frame before the app hears of the write. */
    private class LampCallback extends MeshBridge.AppCallbackWrapper {
        LampCallback(BluetoothGatt gatt) {
            super(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            loggedIn = false;
            notifying = false;
            say(newState == BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected");
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] reply = readCharacteristic.getValue();
            receive(characteristic.getValue());
            if (notifying && readCharacteristic.getValue() != reply) {
                say("notifies its reply");
                app.onCharacteristicChanged(gatt, readCharacteristic);
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            say("notifications " + (notifying ? "on" : "off"));
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, failsReads ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status);
        }
    }

    private void receive(byte[] frame) {
        byte command = frame[0];
        byte[] p = decrypt(frame);
        if (command == 0x07) {
            byte[] reply = new byte[20];
            for (int i = 0; i < 6; i++) {
                reply[1 + i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
            }
            System.arraycopy(password, 0, reply, 7, 6);
            readCharacteristic.setValue(encrypt(command, reply));
            say("READID: gave id and password");
        } else if (command == 0x08) {
            loggedIn = !refusesLogin && Arrays.equals(Arrays.copyOfRange(p, 1, 7), password);
            byte[] reply = new byte[20];
            reply[1] = loggedIn ? (byte) 0x01 : (byte) -1;
            readCharacteristic.setValue(encrypt(command, reply));
            say("LOGIN " + (loggedIn ? "accepted" : refusesLogin ? "refused" : "refused: wrong password"));
        } else if (!loggedIn) {
            say(String.format("command 0x%02X ignored: not logged in", command));
        } else if (command == 0x01) {
            on = true;
            level = p[5] & 0xff;
            say("LEDON level " + level);
        } else if (command == 0x00) {
            on = false;
            say("LEDOFF");
        } else if (command == 0x0D) {
            int alarm = p[1] & 0xff;
            Timer timer = new Timer((p[2] & 0xff) * 3600 + (p[3] & 0xff) * 60 + (p[4] & 0xff), (p[5] & 0xff) * 10, p[9] & 0xff);
            timers.put(alarm, timer);
            say("timer " + alarm + " set: fires in " + timer.delaySeconds + " s, transit " + timer.transitSeconds + " s, level " + timer.level);
        } else if (command == 0x1D) {
            int alarm = p[1] & 0xff;
            timers.remove(alarm);
            say("timer " + alarm + " cancelled");
        } else {
            say(String.format("command 0x%02X ignored: unknown", command));
        }
    }

    /** ((frame xor K_xor) - K_add) mod 2^160; byte 0, which carries the command, is not valid. */
    private byte[] decrypt(byte[] frame) {
        byte[] p = new byte[20];
        int borrow = 0;
        for (int i = 19; i >= 0; i--) {
            int v = ((frame[i] ^ keyXor[i]) & 0xff) - (keyAddition[i] & 0xff) - borrow;
            borrow = v < 0 ? 1 : 0;
            p[i] = (byte) v;
        }
        return p;
    }

    /** ((p + K_add) mod 2^160) xor K_xor, then byte 0 := command. */
    private byte[] encrypt(byte command, byte[] p) {
        byte[] c = new byte[20];
        int carry = 0;
        for (int i = 19; i >= 0; i--) {
            int v = (p[i] & 0xff) + (keyAddition[i] & 0xff) + carry;
            carry = v >> 8;
            c[i] = (byte) (v ^ keyXor[i]);
        }
        c[0] = command;
        return c;
    }

    private void say(String what) {
        System.out.println("gen-1 lamp " + address + ": " + what);
    }
}
