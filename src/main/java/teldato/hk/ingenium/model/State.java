package teldato.hk.ingenium.model;

/**
 * States of the over-the-air upgrade, and the CS block being read, which tells what the bytes in
 * IOtaMessageListener.onCsBlockData mean.
 */
public class State {
    private static ReadCsBlockState readCsBlockState;

    /**
     * Returns null while no CS block is being read.
     */
    public static ReadCsBlockState getReadCsBlockState() {
        return readCsBlockState;
    }

    public static void setReadCsBlockState(ReadCsBlockState state) {
        readCsBlockState = state;
    }

    public enum OtaState {
        STATE_OTA_INIT_READ_BT_ADDRESS,
        STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_SET_MODE,
        STATE_OTA_INIT_READ_IDENTITY_ROOT,
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT,
        STATE_OTA_SET_CURRENT_APP,
        STATE_OTA_SET_TRANSFER_CTRL,
        STATE_OTA_SET_TRANSFER_COMPLETE,
        STATE_OTA_PAUSE_DATA_TRANSFER,
        STATE_OTA_ABORT_DATA_TRANSFER,
        STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_WRITE_RESPONSE,
        STATE_OTA_READ_CS_BLOCK,
        STATE_OTA_RECONNECT_GATT
    }

    /**
     * CS blocks in the order they are read. Each carries the id of its CS key, which matches
     * CskeyItem.id: 1 Bluetooth address, 2 crystal trim, 0x11 identity root, 0x12 encryption root.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(0x11),
        READ_CS_BLOCK_ENCRYPTION_ROOT(0x12);

        private final int id;

        ReadCsBlockState(int id) {
            this.id = id;
        }

        public int valueOf() {
            return id;
        }
    }
}
