package teldato.hk.ingenium.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

/**
 * Over-the-air firmware upgrade of one lamp over GATT, reporting to an IOtaMessageListener. Call
 * initialize before getInstance.
 */
public class OTAUpdateManager {
    /**
     * A user key configuration here replaces the bundled one.
     */
    public static final String USER_KEYS_CONFIGURATION = Environment.getExternalStorageDirectory().getPath()
            + "/csr/userkey.txt";

    private static OTAUpdateManager instance;

    /**
     * Key definitions for the lamp's build id, and the keys read from the lamp to be written into
     * the image.
     */
    private ArrayList<CskeyItem> cskeyList;
    private ArrayList<CskeyItem> mergedCskeyList = new ArrayList<>();

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new OTAUpdateManager();
        }
    }

    public static OTAUpdateManager getInstance() {
        return instance;
    }

    public void setHostValidation(boolean enable) {
    }

    public void destroy(Context context) {
    }

    public void disconnect() {
    }

    public void setIsMeshDevice(boolean isMesh) {
    }

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
    }

    public void readNextCsBlock() {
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
        return false;
    }

    public void readDataTransferCharacteristic() {
    }

    public void registerBootloaderTransferControlNotifiocation() {
    }

    public void readBootloadVersion() {
    }

    public void readBootloaderSoftwareVersion() {
    }

    public boolean getReadCskeyFromBootloader() {
        return false;
    }

    public void readCSKeysFromBootloaderService(int requestTag, int cskeyIndex) {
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

    public void enableOTAMode() {
    }

    public void setTransferControlInProgress() {
    }

    public void setApplicationOnChip(int applicationId) {
    }

    /**
     * Takes the image to send, with the lamp's own keys to keep in it; returns false if it cannot
     * be sent.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot,
                                String encryptionRoot) {
        return false;
    }

    public void sendNextImageChunk() {
    }
}
