package teldato.hk.ingenium.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Over-the-air firmware upgrade of one lamp over GATT, reporting to an IOtaMessageListener. Call
 * initialize before getInstance.
 * <p>
 * The GATT services and characteristics are chosen here, once; the stand-in lamps' bootloader
 * (stubs/devices/com/calterex/mesh/MeshLampBootloader.java) offers the same. The lamp's application
 * offers OTA_SERVICE:
 * <ul>
 * <li>OTA_VERSION (read): the OTA version, one byte; above 4 the application answers CS-block reads;</li>
 * <li>CS_BLOCK (write): the CS key id (ReadCsBlockState.valueOf) and the length to read; the block
 * is then read from DATA_TRANSFER;</li>
 * <li>CHALLENGE (read, write): 16 random bytes; the host answers with them encrypted by AES under
 * HOST_KEY;</li>
 * <li>OTA_MODE (write): 1 restarts the lamp in its bootloader, which drops the connection.</li>
 * </ul>
 * The bootloader offers BOOT_SERVICE: BOOT_VERSION and SOFTWARE_VERSION (read, text), CURRENT_APP
 * (write: the application to run after the upgrade), DATA_TRANSFER (write: the image in chunks;
 * read: data the bootloader holds for the host) and TRANSFER_CONTROL (read, write, notify): 1 ready,
 * 2 in progress, 3 paused, 4 completed, 5 failed, 6 aborted. The host writes 2 to start and 4 after
 * the last chunk; the lamp then checks the image and notifies 4 and restarts from it, or notifies 5
 * and restarts its old application.
 * <p>
 * GATT callbacks are handled on the main thread, one request at a time.
 */
public class OTAUpdateManager {
    private static final String TAG = "OTAUpdateManager";

    /**
     * A user key configuration here replaces the bundled one.
     */
    public static final String USER_KEYS_CONFIGURATION = Environment.getExternalStorageDirectory().getPath()
            + "/csr/userkey.txt";

    static final UUID OTA_SERVICE = UUID.fromString("5e1a0100-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID OTA_VERSION = UUID.fromString("5e1a0101-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID CS_BLOCK = UUID.fromString("5e1a0102-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID CHALLENGE = UUID.fromString("5e1a0103-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID OTA_MODE = UUID.fromString("5e1a0104-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID BOOT_SERVICE = UUID.fromString("5e1a0200-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID BOOT_VERSION = UUID.fromString("5e1a0201-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID SOFTWARE_VERSION = UUID.fromString("5e1a0202-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID CURRENT_APP = UUID.fromString("5e1a0203-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID TRANSFER_CONTROL = UUID.fromString("5e1a0204-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID DATA_TRANSFER = UUID.fromString("5e1a0205-7c3d-4b8e-a1f0-6d2b9c4e8a10");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The secret the lamps share with the host for the challenge and response.
     */
    static final byte[] HOST_KEY = {0x3c, 0x71, (byte) 0xa9, 0x05, 0x5e, (byte) 0xd2, 0x18, (byte) 0x8b,
            0x47, (byte) 0xe0, 0x2f, (byte) 0x96, 0x6a, 0x13, (byte) 0xc4, 0x7d};
    private static final int TRANSFER_IN_PROGRESS = 2;
    private static final int TRANSFER_COMPLETED = 4;
    private static final int CHUNK_SIZE = 20;
    /**
     * What each CS block read is reported as, by ReadCsBlockState ordinal.
     */
    private static final State.OtaState[] CS_BLOCK_STEPS = {State.OtaState.STATE_OTA_READ_CS_BLOCK,
            State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS, State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM,
            State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT, State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT};

    private static OTAUpdateManager instance;

    private Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private IOtaMessageListener mListener;
    private boolean mHostValidation;
    private boolean mIsMesh;
    /**
     * Set while the lamp restarts in its bootloader, so that its disconnect is followed by a
     * reconnection.
     */
    private boolean mRestarting;
    /**
     * GATT requests waiting for the one in flight to complete.
     */
    private final LinkedList<Runnable> mRequests = new LinkedList<>();
    private boolean mBusy;
    private byte[] mImage;
    private int mSent;

    /**
     * Key definitions for the lamp's build id, and the keys read from the lamp to be written into
     * the image.
     */
    private ArrayList<CskeyItem> cskeyList;
    private ArrayList<CskeyItem> mergedCskeyList = new ArrayList<>();

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new OTAUpdateManager();
            instance.mContext = context.getApplicationContext();
        }
    }

    public static OTAUpdateManager getInstance() {
        return instance;
    }

    public void setHostValidation(boolean enable) {
        mHostValidation = enable;
    }

    /**
     * Ends the connection; initialize makes a new manager.
     */
    public void destroy(Context context) {
        disconnect();
        mListener = null;
        instance = null;
    }

    /**
     * Drops the connection without reporting it; callbacks of the dropped connection are ignored.
     */
    public void disconnect() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mRestarting = false;
        mRequests.clear();
        mBusy = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * A lamp outside the mesh keeps its OTA service behind a bond, whose state is reported once
     * connected; a mesh lamp needs none.
     */
    public void setIsMeshDevice(boolean isMesh) {
        mIsMesh = isMesh;
    }

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        mDevice = device;
        mListener = listener;
        mergedCskeyList.clear();
        State.setReadCsBlockState(null);
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Reads the CS block State names, or, once all are read, goes on to host validation and OTA
     * mode.
     */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            validateHost();
            return;
        }
        int length = 2;
        if (state != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            length = 0;
            for (CskeyItem item : cskeyList) {
                length = item.id == state.valueOf() ? item.length : length;
            }
        }
        if (length == 0) {
            // A key the definitions lack is skipped, reported as that key's read failure (1 to 4).
            mListener.onOtaMessageUpdate(state.ordinal());
            setNextReadCsBlockState();
            readNextCsBlock();
            return;
        }
        mListener.onOtaStateUpdate(CS_BLOCK_STEPS[state.ordinal()]);
        write(OTA_SERVICE, CS_BLOCK, new byte[] {(byte) state.valueOf(), (byte) length});
        readDataTransferCharacteristic();
    }

    /**
     * Moves to the next CS block in the order of ReadCsBlockState; after the last, no block is
     * being read.
     */
    public void setNextReadCsBlockState() {
        State.ReadCsBlockState current = State.getReadCsBlockState();
        State.ReadCsBlockState[] states = State.ReadCsBlockState.values();
        if (current == null || current.ordinal() == states.length - 1) {
            State.setReadCsBlockState(null);
        } else {
            State.setReadCsBlockState(states[current.ordinal() + 1]);
        }
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        return characteristic(BOOT_SERVICE, SOFTWARE_VERSION) != null;
    }

    /**
     * Reads what the lamp holds for the host on its data-transfer characteristic and passes it to
     * onCsBlockData.
     */
    public void readDataTransferCharacteristic() {
        read(mGatt.getService(BOOT_SERVICE) != null ? BOOT_SERVICE : OTA_SERVICE, DATA_TRANSFER);
    }

    public void registerBootloaderTransferControlNotifiocation() {
        request(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(BOOT_SERVICE, TRANSFER_CONTROL);
                BluetoothGattDescriptor descriptor = c != null ? c.getDescriptor(CCC) : null;
                if (descriptor == null) {
                    mListener.onOtaMessageUpdate(8);
                    next();
                    return;
                }
                mGatt.setCharacteristicNotification(c, true);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mGatt.writeDescriptor(descriptor);
            }
        });
    }

    public void readBootloadVersion() {
        read(BOOT_SERVICE, BOOT_VERSION);
    }

    public void readBootloaderSoftwareVersion() {
        read(BOOT_SERVICE, SOFTWARE_VERSION);
    }

    /**
     * False: the keys are read as CS blocks from the lamp's application before it restarts in its
     * bootloader (readNextCsBlock), and a lamp whose OTA version has no CS blocks is refused.
     */
    public boolean getReadCskeyFromBootloader() {
        return false;
    }

    /**
     * The bootloader holds no keys to read (getReadCskeyFromBootloader), so the read of that key
     * is reported as failed.
     */
    public void readCSKeysFromBootloaderService(int requestTag, int cskeyIndex) {
        mListener.onOtaMessageUpdate(cskeyIndex == 1 ? 1 : cskeyIndex == 2 ? 2 : cskeyIndex == 0x11 ? 3 : 4);
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return cskeyList;
    }

    public void setCskeyList(ArrayList<CskeyItem> list) {
        cskeyList = list;
    }

    public void addMergedCskeyItem(CskeyItem item) {
        mergedCskeyList.add(item);
    }

    /**
     * Restarts the lamp in its bootloader; the connection drops and is made again.
     */
    public void enableOTAMode() {
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
        mRestarting = true;
        write(OTA_SERVICE, OTA_MODE, new byte[] {1});
    }

    public void setTransferControlInProgress() {
        write(BOOT_SERVICE, TRANSFER_CONTROL, new byte[] {TRANSFER_IN_PROGRESS});
    }

    public void setApplicationOnChip(int applicationId) {
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
        write(BOOT_SERVICE, CURRENT_APP, new byte[] {(byte) applicationId});
    }

    /**
     * Takes the image to send, with the lamp's own keys to keep in it; returns false if it cannot
     * be sent. The keys written are the merged CS key items, each at its offset; the address, trim
     * and roots are the same keys in the form the listener was given them.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot,
                                String encryptionRoot) {
        mImage = mergeCsKeys(image, mergedCskeyList);
        mSent = 0;
        return mImage != null;
    }

    /**
     * A copy of the image with each key's value written at its offset, or null if a key lies
     * outside the image.
     */
    static byte[] mergeCsKeys(byte[] image, ArrayList<CskeyItem> keys) {
        byte[] merged = image.clone();
        for (CskeyItem key : keys) {
            if (key.offset < 0 || key.offset + key.length > merged.length) {
                Log.w(TAG, "CS key " + key.name + " lies outside the image");
                return null;
            }
            System.arraycopy(key.value, 0, merged, key.offset, key.length);
        }
        return merged;
    }

    /**
     * Sends the next chunk of the image, or, after the last, tells the lamp the transfer is
     * complete. Each chunk written is reported as progress and followed by the next.
     */
    public void sendNextImageChunk() {
        if (mSent < mImage.length) {
            int end = Math.min(mSent + CHUNK_SIZE, mImage.length);
            write(BOOT_SERVICE, DATA_TRANSFER, Arrays.copyOfRange(mImage, mSent, end));
            mSent = end;
        } else {
            write(BOOT_SERVICE, TRANSFER_CONTROL, new byte[] {TRANSFER_COMPLETED});
        }
    }

    /**
     * With host validation on, the lamp's challenge is read and answered before OTA is enabled.
     */
    private void validateHost() {
        if (mHostValidation) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
            read(OTA_SERVICE, CHALLENGE);
        } else {
            mListener.onOtauEnabled(false);
        }
    }

    private void transferControlStatus(int status) {
        mListener.onOtaTransferControlStatus((short) status);
        if (status == TRANSFER_COMPLETED) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
        } else if (status == 5 || status == 6) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
        }
    }

    /**
     * Reports the message, then abandons the upgrade.
     */
    private void fail(int messageId) {
        mRequests.clear();
        mListener.onOtaMessageUpdate(messageId);
        mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = mGatt != null ? mGatt.getService(service) : null;
        return s != null ? s.getCharacteristic(characteristic) : null;
    }

    private void write(final UUID service, final UUID uuid, final byte[] value) {
        request(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(service, uuid);
                if (c == null || !c.setValue(value) || !mGatt.writeCharacteristic(c)) {
                    fail(uuid.equals(CHALLENGE) ? 5 : 7);
                    next();
                }
            }
        });
    }

    private void read(final UUID service, final UUID uuid) {
        request(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = characteristic(service, uuid);
                if (c == null || !mGatt.readCharacteristic(c)) {
                    fail(uuid.equals(CHALLENGE) ? 5 : 10);
                    next();
                }
            }
        });
    }

    private void request(Runnable request) {
        mRequests.add(request);
        if (!mBusy) {
            next();
        }
    }

    private void next() {
        Runnable request = mRequests.poll();
        mBusy = request != null;
        if (request != null) {
            request.run();
        }
    }

    private void connectionStateChanged(BluetoothGatt gatt, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mListener.onConnectionStateUpdate(2);
            gatt.discoverServices();
        } else {
            gatt.close();
            mRequests.clear();
            mBusy = false;
            mGatt = null;
            mListener.onConnectionStateUpdate(3);
            if (mRestarting) {
                mRestarting = false;
                mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_RECONNECT_GATT);
                mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
            }
        }
    }

    private void servicesDiscovered(BluetoothGatt gatt) {
        if (gatt.getService(BOOT_SERVICE) != null) {
            read(BOOT_SERVICE, TRANSFER_CONTROL);
        } else if (gatt.getService(OTA_SERVICE) != null) {
            if (!mIsMesh) {
                int bond = mDevice.getBondState();
                mListener.onBondStateUpdate(bond == BluetoothDevice.BOND_BONDED ? 17 : bond == BluetoothDevice.BOND_BONDING ? 16 : 0);
            }
            read(OTA_SERVICE, OTA_VERSION);
        } else {
            mListener.onConnectionStateUpdate(-1);
            fail(10);
        }
    }

    private void characteristicRead(BluetoothGattCharacteristic c, int status) throws GeneralSecurityException {
        UUID uuid = c.getUuid();
        byte[] value = c.getValue();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(uuid.equals(CHALLENGE) ? 5 : 7);
        } else if (uuid.equals(OTA_VERSION)) {
            if (value[0] > 4) {
                State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
            }
            mListener.onCsrOtaVersionUpdate(String.valueOf(value[0]));
            if (value[0] <= 4) {
                fail(6);
            }
        } else if (uuid.equals(DATA_TRANSFER)) {
            mListener.onCsBlockData(value);
        } else if (uuid.equals(CHALLENGE)) {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HOST_KEY, "AES"));
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
            write(OTA_SERVICE, CHALLENGE, cipher.doFinal(value));
        } else if (uuid.equals(BOOT_VERSION)) {
            mListener.onBootloaderVersionUpdate(new String(value));
        } else if (uuid.equals(SOFTWARE_VERSION)) {
            mListener.onSoftwareVersionUpdate(new String(value));
        } else if (uuid.equals(TRANSFER_CONTROL)) {
            transferControlStatus(value[0]);
        }
    }

    private void characteristicWritten(BluetoothGattCharacteristic c, int status) {
        UUID uuid = c.getUuid();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(uuid.equals(CHALLENGE) ? 5 : 7);
        } else if (uuid.equals(CHALLENGE)) {
            mListener.onOtauEnabled(true);
        } else if (uuid.equals(TRANSFER_CONTROL) && c.getValue()[0] == TRANSFER_IN_PROGRESS) {
            mListener.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
        } else if (uuid.equals(DATA_TRANSFER)) {
            mListener.onOtaProgressUpdate(mSent * 100 / mImage.length, mImage.length, mSent);
            sendNextImageChunk();
        }
    }

    /**
     * Moves each callback to the main thread; those of a connection already dropped are ignored.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        private void post(final BluetoothGatt gatt, final Runnable event) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt && mListener != null) {
                        event.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    connectionStateChanged(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    servicesDiscovered(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            final BluetoothGattCharacteristic read = copy(characteristic);
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    try {
                        characteristicRead(read, status);
                    } catch (GeneralSecurityException e) {
                        fail(5);
                    }
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            final BluetoothGattCharacteristic written = copy(characteristic);
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    characteristicWritten(written, status);
                    next();
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        mListener.onOtaMessageUpdate(8);
                    }
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final BluetoothGattCharacteristic changed = copy(characteristic);
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    if (changed.getUuid().equals(TRANSFER_CONTROL)) {
                        transferControlStatus(changed.getValue()[0]);
                    }
                }
            });
        }

        /**
         * The value as it is now, as the characteristic may change before the main thread gets to it.
         */
        private BluetoothGattCharacteristic copy(BluetoothGattCharacteristic c) {
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
            copy.setValue(c.getValue() != null ? c.getValue().clone() : new byte[0]);
            return copy;
        }
    };
}
