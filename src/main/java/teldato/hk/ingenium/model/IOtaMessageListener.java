package teldato.hk.ingenium.model;

/**
 * Callbacks from the over-the-air firmware upgrade, covering connection, versions, keys and
 * transfer progress.
 */
public interface IOtaMessageListener {
    /**
     * Notify of an update to the application software version.
     */
    void onApplicationVersionUpdate(String version);

    /**
     * Notify of a change in the connection state,
     */
    void onConnectionStateUpdate(int state);

    /**
     * Notify of a change in the bond state,
     */
    void onBondStateUpdate(int state);

    /**
     * Notify of an update to the bootloader software version.
     */
    void onBootloaderVersionUpdate(String version);

    /**
     * Notify of an update to the software version.
     */
    void onSoftwareVersionUpdate(String version);

    /**
     * Identity root requested by the ROM bootloader.
     */
    void onIdentityRootUpdate(String root);

    /**
     * Encryption root requested by the ROM bootloader.
     */
    void onEncryptionRootUpdate(String root);

    /**
     * Notify of an update to the Bluetooth address.
     */
    void onBtAddressUpdate(String btAddress);

    /**
     * Notify of an update to OTA message.
     */
    void onOtaMessageUpdate(int msgType);

    /**
     * Notify of an OTAU enable.
     */
    void onOtauEnabled(boolean secured);

    /**
     * Notify of an update to the Crystal trim value.
     */
    void onCrystalTrimUpdate(int crystalTrim);
    /**
     * Notify the upgrade is started
     */
    void onOtauStarted();

    /**
     * Receives a raw configuration block read from the device.
     */
    void onCsBlockData(byte[] data);

    /**
     * Notify of an update the progress of upgrade
     */
    void onOtaProgressUpdate(int numerator, int denominator, int progress);

    /**
     * Reports each step change of the upgrade state machine.
     */
    void onOtaStateUpdate(State.OtaState state);

    /**
     * Notify of an update the transfer control status
     */
    void onOtaTransferControlStatus(short negotiated);

    /**
     * Notify of CsrOta version update message
     */
    void onCsrOtaVersionUpdate(String version);
}
