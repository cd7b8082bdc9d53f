/*
 * Stand-in for the bootloader and over-the-air upgrade services of a mesh lamp (MeshLamp), part of
 * the same device this machine lacks. The lamp has a Bluetooth address of its own (the last 6 bytes
 * of its UUID), at which it advertises (advertise()) and takes a direct GATT connection inside
 * Robolectric's Bluetooth shadows. Running its application it offers the OTA service: its OTA
 * version (6), its CS keys as blocks (build id 7, its Bluetooth address, crystal trim 0x01FF, and
 * identity and encryption roots made from its UUID), a challenge when validatesHost is set, and the
 * restart into its bootloader. Its bootloader offers the bootloader service: it takes an image in
 * chunks, checks that it carries this lamp's CS keys (at their offsets in res/raw/cskey_db) and a
 * version, keeps it (image) and restarts from it, the lamp then reporting that version; an image it
 * refuses leaves its old application, which it restarts. dropAfter makes it lose the connection once
 * it has that many bytes of an image; it then restarts its old application. The services,
 * characteristics and codes are those OTAUpdateManager chose, the same values here. Each step is
 * printed, e.g. "mesh lamp 00:02:5B:00:0A:03 (RGBW): OTA image 1117 bytes kept, version 1.1".
 *
 * An image, as the stand-in firmware files of stubs/firmware are, is text with the CS keys in
 * bytes 256 to 295 and a line "version=<major>.<minor>".
 */
package com.calterex.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;


public class MeshLampBootloader {
    private static final UUID OTA_SERVICE = UUID.fromString("5e1a0100-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID OTA_VERSION = UUID.fromString("5e1a0101-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID CS_BLOCK = UUID.fromString("5e1a0102-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID CHALLENGE = UUID.fromString("5e1a0103-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID OTA_MODE = UUID.fromString("5e1a0104-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID BOOT_SERVICE = UUID.fromString("5e1a0200-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID BOOT_VERSION = UUID.fromString("5e1a0201-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID SOFTWARE_VERSION = UUID.fromString("5e1a0202-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID CURRENT_APP = UUID.fromString("5e1a0203-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID TRANSFER_CONTROL = UUID.fromString("5e1a0204-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID DATA_TRANSFER = UUID.fromString("5e1a0205-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] HOST_KEY = {0x3c, 0x71, (byte) 0xa9, 0x05, 0x5e, (byte) 0xd2, 0x18, (byte) 0x8b,
            0x47, (byte) 0xe0, 0x2f, (byte) 0x96, 0x6a, 0x13, (byte) 0xc4, 0x7d};
    /** CS key id, and its offset in an image (res/raw/cskey_db). */
    private static final int[][] KEY_OFFSETS = {{1, 256}, {2, 262}, {0x11, 264}, {0x12, 280}};
    private static final Pattern VERSION = Pattern.compile("version=(\\d+)\\.(\\d+)");
    private static final int GATT_FAILURE = 0x101;

    public final String address;
    public final BluetoothDevice device;
    /** Set: the lamp asks a host for the answer to its challenge before it restarts in its bootloader. */
    public volatile boolean validatesHost;
    /** The number of image bytes after which the connection is lost; -1 never. */
    public volatile int dropAfter = -1;
    /** The image last received and kept. */
    public volatile byte[] image;

    private final MeshLamp lamp;
    private final Map<Integer, byte[]> csKeys = new HashMap<>();
    private boolean inBootloader;
    private boolean hostValidated;
    private byte[] challenge = new byte[16];
    private ByteArrayOutputStream received = new ByteArrayOutputStream();

    MeshLampBootloader(MeshLamp lamp) {
        this.lamp = lamp;
        byte[] uuid = ByteBuffer.allocate(16).putLong(lamp.uuid.getMostSignificantBits())
                .putLong(lamp.uuid.getLeastSignificantBits()).array();
        StringBuilder text = new StringBuilder();
        byte[] btAddress = new byte[6];
        for (int i = 0; i < 6; i++) {
            text.append(String.format(i > 0 ? ":%02X" : "%02X", uuid[10 + i]));
            btAddress[i] = uuid[15 - i];
        }
        address = text.toString();
        byte[] encryptionRoot = new byte[16];
        for (int i = 0; i < 16; i++) {
            encryptionRoot[i] = (byte) (uuid[i] ^ 0x5A);
        }
        csKeys.put(0, new byte[] {7, 0});
        csKeys.put(1, btAddress);
        csKeys.put(2, new byte[] {(byte) 0xFF, 0x01});
        csKeys.put(0x11, uuid);
        csKeys.put(0x12, encryptionRoot);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(lamp.type.shortName);
        MeshBridge.takeConnections(device, gatt -> {
            new OtaCallback(gatt).connect(inBootloader ? bootloaderService() : otaService(), address);
            say("connected, running its " + (inBootloader ? "bootloader" : "application"));
        });
    }

    /** The lamp's CS key of the given id (0 build id, 1 Bluetooth address, 2 crystal trim, 0x11 and 0x12 roots). */
    public byte[] csKey(int id) {
        return csKeys.get(id).clone();
    }

    /** Sends the lamp's own advert (flags and its name) to every LE scan running now. */
    public void advertise() {
        byte[] name = lamp.type.shortName.getBytes(StandardCharsets.US_ASCII);
        byte[] advert = Arrays.copyOf(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, 5 + name.length);
        System.arraycopy(name, 0, advert, 5, name.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, advert);
        }
    }

    private BluetoothGattService otaService() {
        new SecureRandom().nextBytes(challenge);
        hostValidated = false;
        BluetoothGattService service = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(OTA_VERSION, new byte[] {6}));
        service.addCharacteristic(characteristic(CS_BLOCK, null));
        service.addCharacteristic(characteristic(CHALLENGE, challenge));
        service.addCharacteristic(characteristic(OTA_MODE, null));
        service.addCharacteristic(characteristic(DATA_TRANSFER, new byte[0]));
        return service;
    }

    private BluetoothGattService bootloaderService() {
        BluetoothGattService service = new BluetoothGattService(BOOT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(BOOT_VERSION, "2".getBytes(StandardCharsets.US_ASCII)));
        service.addCharacteristic(characteristic(SOFTWARE_VERSION, "bootloader 2.1".getBytes(StandardCharsets.US_ASCII)));
        service.addCharacteristic(characteristic(CURRENT_APP, null));
        service.addCharacteristic(characteristic(DATA_TRANSFER, new byte[0]));
        BluetoothGattCharacteristic control = characteristic(TRANSFER_CONTROL, new byte[] {1});
        control.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(control);
        return service;
    }

    /** Writable and notifying; readable when it has a value to read. */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | (value != null ? BluetoothGattCharacteristic.PROPERTY_READ : 0),
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /** Checks the received image and keeps it; returns null if kept, otherwise why not. */
    private String keep(byte[] data) {
        for (int[] key : KEY_OFFSETS) {
            byte[] value = csKeys.get(key[0]);
            if (data.length < key[1] + value.length
                    || !Arrays.equals(value, Arrays.copyOfRange(data, key[1], key[1] + value.length))) {
                return String.format("CS key 0x%02X of the image is not this lamp's", key[0]);
            }
        }
        Matcher version = VERSION.matcher(new String(data, StandardCharsets.ISO_8859_1));
        if (!version.find()) {
            return "the image names no version";
        }
        image = data;
        lamp.firmwareMajor = Integer.parseInt(version.group(1));
        lamp.firmwareMinor = Integer.parseInt(version.group(2));
        return null;
    }

    private void say(String what) {
        System.out.println("mesh lamp " + address + " (" + lamp.type.shortName + "): OTA " + what);
    }

    /** Sits between the GATT and the app's callback: it sees each write before the app hears of it. */
    private class OtaCallback extends MeshBridge.AppCallbackWrapper {
        OtaCallback(BluetoothGatt gatt) {
            super(gatt);
        }

        /** Restarts: the connection drops and the lamp runs its bootloader, or its application. */
        private void restart(boolean bootloader) {
            inBootloader = bootloader;
            say("restarts in its " + (bootloader ? "bootloader" : "application, version " + lamp.firmwareMajor + "." + lamp.firmwareMinor));
            shadowOf(gatt).notifyDisconnection(address);
        }

        private void notifyApp(BluetoothGattCharacteristic control, int status) {
            BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(TRANSFER_CONTROL,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            changed.setValue(new byte[] {(byte) status});
            control.setValue(new byte[] {(byte) status});
            app.onCharacteristicChanged(gatt, changed);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != BluetoothGatt.STATE_CONNECTED) {
                say("disconnected");
                if (inBootloader && received.size() > 0) {
                    received.reset();
                    inBootloader = false;
                    say("image incomplete: restarts its application, version " + lamp.firmwareMajor + "." + lamp.firmwareMinor);
                }
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (uuid.equals(BOOT_VERSION) || uuid.equals(SOFTWARE_VERSION)) {
                say("read " + (uuid.equals(BOOT_VERSION) ? "bootloader" : "software") + " version: " + new String(value, StandardCharsets.US_ASCII));
            } else if (!uuid.equals(DATA_TRANSFER)) {
                say("read " + (uuid.equals(OTA_VERSION) ? "OTA version" : uuid.equals(CHALLENGE) ? "challenge" : "transfer control") + ": " + toHex(value));
            }
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            say("transfer control notifications on");
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            BluetoothGattService service = characteristic.getService();
            if (uuid.equals(CS_BLOCK)) {
                byte[] key = csKeys.get((int) value[0]);
                byte[] block = key != null ? Arrays.copyOf(key, Math.min(key.length, value[1])) : new byte[0];
                service.getCharacteristic(DATA_TRANSFER).setValue(block);
                say(String.format("CS block 0x%02X: %s", value[0], toHex(block)));
            } else if (uuid.equals(CHALLENGE)) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HOST_KEY, "AES"));
                    hostValidated = Arrays.equals(cipher.doFinal(challenge), value);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                say("challenge answered " + (hostValidated ? "rightly" : "wrongly"));
                status = hostValidated ? status : GATT_FAILURE;
            } else if (uuid.equals(OTA_MODE) && validatesHost && !hostValidated) {
                say("bootloader refused: the host has not answered the challenge");
                status = GATT_FAILURE;
            } else if (uuid.equals(OTA_MODE)) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                restart(true);
                return;
            } else if (uuid.equals(CURRENT_APP)) {
                say("application to run next: " + value[0]);
            } else if (uuid.equals(TRANSFER_CONTROL) && value[0] == 2) {
                received.reset();
                say("transfer started");
            } else if (uuid.equals(DATA_TRANSFER)) {
                received.write(value, 0, value.length);
                if (dropAfter >= 0 && received.size() >= dropAfter) {
                    say("connection lost after " + received.size() + " bytes");
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    shadowOf(gatt).notifyDisconnection(address);
                    return;
                }
            } else if (uuid.equals(TRANSFER_CONTROL) && value[0] == 4) {
                String refused = keep(received.toByteArray());
                say(refused == null ? "image " + received.size() + " bytes kept, version " + lamp.firmwareMajor + "." + lamp.firmwareMinor
                        : "image refused: " + refused);
                received.reset();
                app.onCharacteristicWrite(gatt, characteristic, status);
                notifyApp(characteristic, refused == null ? 4 : 5);
                restart(false);
                return;
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes != null ? bytes : new byte[0]) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
