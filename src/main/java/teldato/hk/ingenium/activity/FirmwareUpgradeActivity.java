/*
 * Drives an over-the-air firmware upgrade of one stored bulb over Bluetooth LE, from scanning for
 * it to reporting the result. The start button pauses the app's normal connection and scans for
 * the bulb's address. When the bulb is found, OTAUpdateManager connects with this activity as its
 * listener. Its callbacks then set the flags, the device values and the CS key list that later
 * steps depend on: the build id read selects the key list, the next reads fill in address, trim
 * and roots, and reaching transfer-control state merges those values into the image file and
 * starts sending chunks. Every outcome ends in one result dialog that closes the screen.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import teldato.hk.ingenium.Application;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;
import teldato.hk.ingenium.model.CsKeyXmlParser;
import teldato.hk.ingenium.model.CskeyItem;
import teldato.hk.ingenium.model.DataManager;
import teldato.hk.ingenium.model.IOtaMessageListener;
import teldato.hk.ingenium.model.OTAUpdateManager;
import teldato.hk.ingenium.model.ServiceManager;
import teldato.hk.ingenium.model.State;
import teldato.hk.ingenium.model.State.OtaState;
import teldato.hk.ingenium.model.State.ReadCsBlockState;
import teldato.hk.ingenium.model.UserKeyConfiguration;
import teldato.hk.ingenium.other.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered as the OTAUpdateManager listener in onDeviceScanned, so callbacks may arrive off the
 * UI thread; that is why several handlers hop back with runOnUiThread.
 */
public class FirmwareUpgradeActivity extends MegamanBaseActivity implements
		IOtaMessageListener {

	public static final String TAG = "FirmwareUpgradeActivity";
	
	/**
	 * Only REQUEST_CHOOSE_IMAGE_FILE is ever handled in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_SCAN_DEVICES = 2;
	private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;
	
	/**
	 * Error types passed to showOtaFinishedDialog; MESSAGE_UNKNOWN is used only with success,
	 * where no message text is shown.
	 */
	private static final int MESSAGE_UNKNOWN = -1;
	/**
	 * Exclusive upper bound for a CS build id; LoadCskeysFromXmlFileTask accepts only ids from 1
	 * to 99.
	 */
	private static final int MAX_CS_KEY_NUMBER = 100;
	/**
	 * Zero means no build id has been read on the current connection, so the next build id is
	 * always accepted.
	 */
	private static final int DEFAULT_CS_VERSION = 0;
	private static final int OTA_ERROR_INTERNAL = 1;
	private static final int OTA_ERROR_SCAN_TIME_OUT = 2;
	private static final int OTA_ERROR_DISCONNECTED = 3;

	@Bind(R.id.firmware_upgrade_list)
	ListView firmwareList;
	@Bind(R.id.firmware_upgrade_start_btn)
	Button startBtn;
	
	/**
	 * Fills the four-row info list and is created only when a bulb id was passed in.
	 */
	FirmwareUpgradeAdapter adapter;
	Device bulb;
	private FirmwareInfo selectedFirmwareInfo;

	/**
	 * True from the transfer-control state until a result dialog, while the image is being sent; a
	 * disconnect or abort in this window counts as a failure.
	 */
	private boolean isUpgrading = false;
	/**
	 * True from the moment the target is found until transfer control starts; this covers the
	 * connect and the key-reading phase.
	 */
	private boolean isInitializing = false;
	/**
	 * Set when the device is told to change mode, so that the single disconnect that follows is
	 * consumed without being reported as a failure.
	 */
	private boolean allowDisconnect = false;

	/**
	 * Static, so the set is shared by every instance of this screen; it is cleared at the start of
	 * each scan, so one bulb is acted on at most once per scan.
	 */
	private static HashSet<String> mScanAddresses = new HashSet<String>();
	private static Handler mHandler = new Handler();

	private BluetoothAdapter mBtAdapter = null;
	private BluetoothLeScanner mBtScanner = null;
	BluetoothDevice deviceToConnect = null;
	ProgressDialog mProgressDialog;

	protected long mScanPeriodMillis = 15000; // default is 15s
	private String mBtAddress;
	/**
	 * -1 marks the trim as not read yet; startDownloading refuses to merge the image while it is
	 * still -1.
	 */
	private int mCrystalTrim = -1;
	private String mIdentityRoot;
	private String mEncryptionRoot;
	/**
	 * Starts as the bundled firmware file for the bulb's type and is replaced if the user picks a
	 * file in chooseFile.
	 */
	private String mFilePath = null;
    private UserKeyConfiguration mUserConfig;

	/**
	 * Build id of the CS block last accepted in onCsBlockData; reset to zero on every
	 * connection-state change it handles.
	 */
	private int mCSVersion;

	private int mMessageLine = 0;

	@Bind(R.id.data_value)
	TextView mDataField;
	@Bind(R.id.textview_scrollview)
	ScrollView mScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_upgrade);
		
		// Keeps the display on for the whole transfer; the flag is cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ButterKnife.bind(this);
		
		// Must run after ButterKnife.bind, because initData sets the adapter on the bound list
		// view.
		initData();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so the key configuration file can change between visits; the
		// external file wins, and the raw resource is the fallback.
		mUserConfig = new UserKeyConfiguration();

		File file = new File(OTAUpdateManager.USER_KEYS_CONFIGURATION);
		if (file.exists()) {
			mUserConfig.load(OTAUpdateManager.USER_KEYS_CONFIGURATION);
		} else {
			mUserConfig.load(getResources().openRawResource(R.raw.userkey));
		}

		loadUserKeyConfiguration();
	}

	private void loadUserKeyConfiguration() {
		// Confirmation methods 2 and 4 switch host validation on, and every other value switches
		// it off.
		if (mUserConfig.getConfirmationMethod() == 2
				|| mUserConfig.getConfirmationMethod() == 4) {
			OTAUpdateManager.getInstance().setHostValidation(true);
		} else {
			OTAUpdateManager.getInstance().setHostValidation(false);
		}
	}
	
	private void initData(){
		// -1 is the default when the extra is missing; then no bulb, adapter or firmware path is
		// set up.
		int bulbId = getIntent().getIntExtra("bulbId", -1);
		if(bulbId != -1){
			bulb = Device.getLightBulbByBulbId(bulbId);
			adapter = new FirmwareUpgradeAdapter(this, bulb);
			firmwareList.setAdapter(adapter);
			
			DataManager dm = DataManager.getInstance();
			FirmwareInfo info = FirmwareInfo.getFirmwareInfo(dm.convertTypeIntToString(bulb.getType()));
			// A type the server never listed has no record: an unsaved one, with no file and
			// version "0", stands in.
			if (info == null) {
				info = new FirmwareInfo(dm.convertTypeIntToString(bulb.getType()));
			}
			String filename = info.filename;
			selectedFirmwareInfo = info;
			// For example, a type whose firmware filename is "a.img" gives the path "<firmware
			// dir>/a.img"; startDownloading later checks that the file exists.
			mFilePath = Utils.getFirmwareFileDir(this) + "/" + filename;
			Log.d(TAG, mFilePath);
		}
		
		final BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	    mBtAdapter = btManager.getAdapter();
	    
	    // Sets up the singleton before the first getInstance call in onResume or a button press.
	    OTAUpdateManager.initialize(this);
	}
	
	private void initViews(){
		startBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drops the app's normal connection first so the OTA manager can connect to the
				// bulb itself; onDestroy reconnects it.
				ServiceManager.getInstance().disconnect();
				scanDevice(true);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Stops a scan still running with its timeout, tears down the OTA manager and restores
		// the normal connection that the start button dropped.
		scanDevice(false);
		OTAUpdateManager.getInstance().destroy(this);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ServiceManager.getInstance().connect();
		super.onDestroy();
	}
	
	
	private void scanDevice(boolean enable){
		if(enable){
			// Starts the timeout first, so a scan that never finds the bulb still ends in a
			// failure dialog after mScanPeriodMillis.
			mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
			
			OTAUpdateManager.getInstance().disconnect();
			clearScanResults();
			showProgressDialog(true);
			Log.d(TAG, "start scan for target : " + bulb.address);
			// Each advertisement is reported to mLeScanCallback until scanDevice(false) or the
			// timeout stops the scan.
			mBtAdapter.startLeScan(mLeScanCallback);
		}else{
			// Cancels the pending timeout, so a found bulb or a cancelled scan does not later
			// produce a scan-timeout failure.
			mHandler.removeCallbacks(scanTimeout);
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Opens the file picker limited to ".img" files and starting in the csr folder of external
	 * storage; the chosen path arrives in onActivityResult.
	 */
	public void chooseFile(View view) {
		Intent i = new Intent(view.getContext(), ChooseImageFileDialog.class);
		// Set filter for Image File "img" only
		i.putExtra("FILTERTYPE_FILTER", ".img");
		// Set initial directory for selection dialog
		i.putExtra("CURRENT_PATH", Environment
				.getExternalStorageDirectory().getPath() + "/csr/");
		startActivityForResult(i, REQUEST_CHOOSE_IMAGE_FILE);
	}
	/**
	 * Fires only if the scan was not stopped earlier; it stops scanning and reports a scan
	 * timeout, which closes the screen.
	 */
	private Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			mBtAdapter.stopLeScan(mLeScanCallback);
			 showOtaFinishedDialog(false, OTA_ERROR_SCAN_TIME_OUT);
		}
	};
	
	private void clearScanResults() {
		mScanAddresses.clear();
	}
	
	/**
	 * Scan results are moved to the UI thread, so mScanAddresses and the bulb checks are only
	 * touched there.
	 */
	private LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each address is handled once per scan, even though a device keeps
					// advertising.
					if (mScanAddresses.contains(device.getAddress())) {
						return;
					}
					// Devices without a name are skipped and not recorded, so they are checked
					// again if a later advertisement carries a name.
					if (device.getName() != null) {
						String macAddress = device.getAddress();
						Log.d(TAG, "Scanned mac address: " +  macAddress );
						mScanAddresses.add(macAddress);
						if (bulb.address != null){
							if(bulb.address.equalsIgnoreCase(macAddress)){
								onDeviceScanned(macAddress);
							}
						}
					}
				}
			});
		}
	};
	
	/**
	 * Stops the scan, sets isInitializing, marks the bulb as upgrading in the database and
	 * connects the OTA manager; the progress dialog then shows the initializing message.
	 */
	private void onDeviceScanned(String macAddress){
		scanDevice(false);
		deviceToConnect = mBtAdapter.getRemoteDevice(macAddress);
		if (deviceToConnect != null) {
			isInitializing = true;
			updateBulbIsUpgrading(true);
			OTAUpdateManager.getInstance().setIsMeshDevice(bulb.isMesh());
			// Passing this registers the activity for all the OTA callbacks that follow.
			OTAUpdateManager.getInstance().connect(deviceToConnect, this);
			showProgressDialog(getString(R.string.ota_initializing));
		}
	}
	
	private void showProgressDialog(final String message) {
		// Changes only the text of a dialog that is already showing, and does so on the UI thread
		// whichever thread calls it; if no dialog is visible the call does nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.d(TAG, message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setMessage(message);
				}
			});
		}
	}
	
	private void showProgressDialog(boolean visible) {
		if (visible) {
			// A new dialog is built on every call with true; its only button cancels the scan.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(R.string.upgrade_dialog_title);
			mProgressDialog.setMessage(getResources().getString(
					R.string.ota_scan_for_peripherial));
		
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling clears isUpgrading but not isInitializing.
							scanDevice(false);
							isUpgrading = false;
							dialog.dismiss();
						}
					});
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.show();
		} else {
			 if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
			 mProgressDialog.dismiss();
			 }
		}
	}
	
	@Override
	public void onBtAddressUpdate(final String btAddress) {
		// The address is kept for startDownloading, which needs it together with the crystal trim
		// before it merges the image.
		mBtAddress = btAddress;
		showMessageLog(getResources().getString(R.string.ble_read_btaddress)
				+ getResources().getString(R.string.ble_ota_success));
	}

	@Override
	public void onCrystalTrimUpdate(final int value) {
		mCrystalTrim = value;
		showMessageLog(getResources().getString(R.string.ble_read_xlst)
				+ getResources().getString(R.string.ble_ota_success));
	}

	@Override
	public void onIdentityRootUpdate(final String value) {
		mIdentityRoot = value;
		// The key itself is not written to the log
		showMessageLog(getResources().getString(
				R.string.ble_identity_root_value));
	}

	@Override
	public void onEncryptionRootUpdate(final String value) {
		mEncryptionRoot = value;
		// The key itself is not written to the log
		showMessageLog(getResources().getString(
				R.string.ble_encryption_root_value));
	}

	@Override
	public void onBootloaderVersionUpdate(String version) {

	}

	@Override
	public void onCsrOtaVersionUpdate(String version) {
		showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));
		try{
			// The version must parse as an integer; for example "5" starts reading CS blocks, "4"
			// does not, and a non-numeric value only prints the stack trace.
			int otaVersion = Integer.parseInt(version);
			if (otaVersion >4){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
			            OTAUpdateManager.getInstance().readNextCsBlock();
					}
				});
			}
		} catch (NumberFormatException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onSoftwareVersionUpdate(final String version) {
		showMessageLog(getResources().getString(
				R.string.btloader_software_version)
				+ version);
	}

	@Override
	public void onApplicationVersionUpdate(String version) {
		showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));

	}
	
	
	/**
	 * Maps an OTA message id to a log line; ids with no case, such as 9 or 11, produce no log.
	 */
	@Override
	public void onOtaMessageUpdate(int errorMessageId) {
		String errorMessage = null;
		switch (errorMessageId) {
			case 1:
				errorMessage = getString(R.string.error_message_id_readcskey_btaddress);
				break;
			case 2:
				errorMessage = getString(R.string.error_message_id_readcskey_xlst);
				break;
			case 3:
				errorMessage = getString(R.string.error_message_id_readcskey_idroot);
				break;
			case 4:
				errorMessage = getString(R.string.error_message_id_readcskey_encroot);
				break;
			case 5:
				errorMessage = getString(R.string.error_message_id_challenge_response);
				break;
			
			case 6:
				errorMessage = getString(R.string.error_message_id_enable_ota);
				break;
			case 7:
				errorMessage = getString(R.string.error_message_id_write_to_target);
				// Only a write failure during the transfer also ends the upgrade; the other ids
				// are logged only.
				if (isUpgrading) {
					showOtaFinishedDialog(false,OTA_ERROR_INTERNAL);
				}
				break;
			
			case 8:
				errorMessage = getString(R.string.error_message_id_bl_transfercontrol_notification);
				break;	
			case 12:
				errorMessage = getString(R.string.error_message_id_set_application_id);
				break;
			
			case 10:
				errorMessage = getString(R.string.error_message_id_null_service);
				break;	
				
		}
		
		// All these messages go only to logcat through showMessageLog.
		if (errorMessage != null) {
			showMessageLog(errorMessage);
			Log.d(TAG, "onOtaMessageUpdate : errorMessage : " + errorMessage);
		} 
	}
	@Override
	public void onConnectionStateUpdate(final int stateCode) {
		// Code 2 is handled as connected and code 3 as disconnected; every handled code resets the
		// build id, so the next connection accepts any build id.
		if (stateCode == 2) {
			showMessageLog(getResources().getString(
					R.string.gatt_connected_desc));
			mCSVersion = DEFAULT_CS_VERSION;
		} else if (stateCode == 3) {
			// The disconnect expected after the mode change uses up allowDisconnect; any other
			// disconnect during initializing or upgrading ends in a failure dialog.
			if(allowDisconnect){
				allowDisconnect = false;
			}else if (isUpgrading || isInitializing) {
				showOtaFinishedDialog(false, OTA_ERROR_DISCONNECTED);
			}
			showMessageLog(getResources().getString(R.string.menu_disconnect));
			mCSVersion = DEFAULT_CS_VERSION;
		} else if (stateCode == -1) {
			showMessageLog(getResources().getString(
					R.string.ble_not_support_ota_feature));
			mCSVersion = DEFAULT_CS_VERSION;
		}
	}

	@Override
	public void onBondStateUpdate(int bondState) {
		// 17 and 16 choose between the two specific bond messages; any other value logs the
		// not-bonded message.
		if (bondState == 17) {
			showMessageLog(getResources().getString(
					R.string.ble_bonded_state_desc));
		} else if (bondState == 16) {
			showMessageLog(getResources()
					.getString(R.string.ble_bonding_desc));
		} else {
			showMessageLog(getResources().getString(
					R.string.ble_nobond_desc));
		}
	}

	@Override
	public void onOtaProgressUpdate(int progress, int total, int sentNumber) {
		// Only the percentage is shown; for example, progress 42 gives the upgrading text followed
		// by "42%".
		showProgressDialog(getResources().getString(R.string.ota_upgrading)
				+ String.format("%d", progress) + "%");
	}

	@Override
	public void onOtaStateUpdate(final OtaState state) {
		switch (state) {
		case STATE_OTA_INIT_READ_BT_ADDRESS:
			showMessageLog(getResources().getString(
					R.string.ble_read_btaddress));
			break;
		case STATE_OTA_INIT_READ_XTAL_TRIM:
			showMessageLog(getResources().getString(R.string.ble_read_xlst));
			break;
		case STATE_OTA_SET_MODE:
			showMessageLog(getResources().getString(
					R.string.ble_boot_loader_mode));
			// Switching mode drops the link, so the next disconnect is marked as expected.
			allowDisconnect = true;
			break;
		case STATE_OTA_INIT_READ_IDENTITY_ROOT:
			showMessageLog(getResources().getString(
					R.string.ble_read_identity_root));
			break;
		case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
			showMessageLog(getResources().getString(
					R.string.ble_read_encryption_root));
			showMessageLog(getResources().getString(R.string.ota_started));
			break;

		case STATE_OTA_SET_CURRENT_APP:
			showMessageLog(getResources().getString(
					R.string.ble_set_onchip_application_desc));
			break;
		case STATE_OTA_SET_TRANSFER_CTRL:
			// The key-reading phase is over here, so the flags change from initializing to
			// upgrading before the image is merged and sent.
			isUpgrading = true;
			isInitializing = false;
			showMessageLog(getResources().getString(
					R.string.ble_downloading_desc));
			startDownloading();
			break;
		case STATE_OTA_SET_TRANSFER_COMPLETE:
			showMessageLog(getResources().getString(
					R.string.ble_download_complete_desc));
			// Success is reported only while upgrading, so a completion seen after a failure
			// dialog opens no second dialog.
			if(isUpgrading){
				showOtaFinishedDialog(true, MESSAGE_UNKNOWN);
			}
			break;
		case STATE_OTA_PAUSE_DATA_TRANSFER:
			showMessageLog(getResources().getString(
					R.string.ble_download_paused_desc));
			break;
		case STATE_OTA_ABORT_DATA_TRANSFER:
			showMessageLog(getResources().getString(
					R.string.ble_download_cancelled_desc));
			// An abort during either phase ends in an internal-error dialog.
			if(isUpgrading || isInitializing){
				showOtaFinishedDialog(false, OTA_ERROR_INTERNAL);
			}
			break;

		case STATE_OTA_INIT_READ_CHALLENGE:
			showMessageLog(getResources().getString(
					R.string.ble_read_challenge_key));
			break;
		case STATE_OTA_WRITE_RESPONSE:
			showMessageLog(getResources().getString(
					R.string.ble_respond_challenge_key));
			break;
		case STATE_OTA_READ_CS_BLOCK:
			showMessageLog(this.getResources().getString(
					R.string.ble_read_cs_block));
			break;
		case STATE_OTA_RECONNECT_GATT:
			showMessageLog(getResources().getString(R.string.reconnect_gatt));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onOtaTransferControlStatus(short status){
		// Transfer-control status values reported by the bootloader; each is either handled here
		// or logged.
		switch(status) {
			// Status 0 only triggers a data-transfer read, and only when the bootloader software
			// version is supported.
			case 0: {
				OTAUpdateManager otaUpdateManager = OTAUpdateManager.getInstance();
				if(otaUpdateManager.getBootloaderSoftwareVersionSupported()){
					otaUpdateManager.readDataTransferCharacteristic();
				}
				break;
			}
			// Status 1 registers for notifications and reads the bootloader versions, then reads
			// four CS keys when that is enabled and calls onOtauStarted; each key read is followed
			// by a data-transfer read that fetches its value.
			case 1: {
				OTAUpdateManager otaUpdateManager = OTAUpdateManager.getInstance();
				if(otaUpdateManager.getBootloaderSoftwareVersionSupported()){
					otaUpdateManager.registerBootloaderTransferControlNotifiocation();
					otaUpdateManager.readBootloadVersion();
					otaUpdateManager.readBootloaderSoftwareVersion();
					if(otaUpdateManager.getReadCskeyFromBootloader() == true){
						otaUpdateManager.readCSKeysFromBootloaderService(21, 1);
						otaUpdateManager.readDataTransferCharacteristic();
						otaUpdateManager.readCSKeysFromBootloaderService(22, 2);
						otaUpdateManager.readDataTransferCharacteristic();
						otaUpdateManager.readCSKeysFromBootloaderService(23, 0x11);
						otaUpdateManager.readDataTransferCharacteristic();
						otaUpdateManager.readCSKeysFromBootloaderService(24, 0x12);
						otaUpdateManager.readDataTransferCharacteristic();
					}
					// Sets the application id and moves transfer control to in-progress, both on
					// the UI thread.
					onOtauStarted();
				}
				break;
			}
			case 3: {
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_paused));
				break;
			}
			case 4: {
			    showMessageLog(getResources().getString(R.string.bl_contransfer_control_completed));
				break;
			}
			case 5: {
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_failed));
				break;
			}
			case 6: {
				// An abort during initializing or upgrading is a failure; it is logged either way.
				if(isUpgrading || isInitializing){
					showOtaFinishedDialog(false, OTA_ERROR_INTERNAL);
				}
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_aborted));
				break;
			}
			case 15: {
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_inprogress));
				break;
			}
			default: {
				showMessageLog(getResources().getString(R.string.bl_contransfer_control_unknown));
				break;
			}
		}
	}

	/**
	 * Runs when transfer control starts; a missing image file or an unread address or trim stops
	 * here with only a log line, and the transfer does not start.
	 */
	private void startDownloading(){
		if (this.mFilePath != null) {
			File dfuImageFile = new File(mFilePath);
			if (!dfuImageFile.exists()) {
				Log.d(TAG, "file not exists");
				return;
			}
			
			// Both values are written into the image by MergeCsKeysToImage, so neither may be
			// missing.
			if (mBtAddress == null || mCrystalTrim == -1) {
				showMessageLog(getResources().getString(
						R.string.null_btaddress_xlst));
			} else {
				new MergeCsKeysToImage().execute(mFilePath);
			}
		}
	}

	@Override
	public void onCsBlockData(byte[] data) {
		// Blocks shorter than two bytes are dropped, because the build id and trim cases read
		// data[0] and data[1].
		if (data == null || data.length == 0 || data.length == 1) {
			return;
		}
		// The block's meaning comes from the read state kept in State, not from the data.
		ReadCsBlockState readCsBlockState = State.getReadCsBlockState();
		if (readCsBlockState == null) {
			return;
		}

		// A build id newer than the one already read is ignored
		if (readCsBlockState == ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
			// The two bytes are little-endian; for example {0x07, 0x00} gives 7. With mCSVersion
			// at 7, a later 5 is accepted and replaces it, while 9 returns here.
			int csVersion = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
			if (mCSVersion >= csVersion || mCSVersion == DEFAULT_CS_VERSION) {
				mCSVersion = csVersion;
			} else {
				return;
			}
		}

		switch (readCsBlockState) {
		case READ_CS_BLOCK_BUILD_ID: {
			// Returns without the read chain at the end, because the task advances to the next
			// block only after the key list for this build id is loaded.
			new LoadCskeysFromXmlFileTask().execute(mCSVersion);
			return;
		}
		case READ_CS_BLOCK_BT_ADDRESS: {
			String btAddress = "";
			// Bytes are written in reverse order as uppercase hex with colons; for example {0x11,
			// 0x22, 0x33} gives "33:22:11:", and the substring drops the trailing colon.
			for (int i = data.length - 1; i >= 0; i--) {
				btAddress += String.format("%02X:", data[i]);
			}

			mBtAddress = btAddress.substring(0, btAddress.length() - 1);
			setMergedCskeyValue(
					ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(),
					data);
			break;
		}
		case READ_CS_BLOCK_XLST:
			// The trim is little-endian, just like the build id above.
			mCrystalTrim = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
			setMergedCskeyValue(ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(),
					data);
			break;
		case READ_CS_BLOCK_IDENTITY_ROOT: {
			String identityRoot = "";
			// The root keeps byte order and uses lowercase hex; for example {0x0a, 0xff} gives
			// "0aff".
			for (byte b : data) {
				identityRoot += String.format("%02x", b);
			}

			mIdentityRoot = identityRoot;
			setMergedCskeyValue(
					ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(),
					data);
			break;
		}
		case READ_CS_BLOCK_ENCRYPTION_ROOT: {
			String encRoot = "";
			for (byte b : data) {
				encRoot += String.format("%02x", b);
			}
			mEncryptionRoot = encRoot;
			setMergedCskeyValue(
					ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(),
					data);
			break;
		}

		default:
			showMessageLog(getResources().getString(
					R.string.invalid_csblock_id));
			break;
		}

		// After each non-build-id block, the next state is selected and read on the UI thread, so
		// the blocks are read one after another.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OTAUpdateManager.getInstance().setNextReadCsBlockState();
				OTAUpdateManager.getInstance().readNextCsBlock();
			}
		});
	}
	
	/**
	 * Copies the raw block into a fresh copy of the key list entry with the same id and hands it
	 * to the manager for merging; if no key list is loaded or no id matches, nothing is added.
	 */
	private void setMergedCskeyValue(int id, byte[] data) {
		CskeyItem cskey = null;
		ArrayList<CskeyItem> cskeyList = OTAUpdateManager.getInstance()
				.getCskeyList();
		if (cskeyList == null) {
			return;
		}
		try {
			for (CskeyItem item : cskeyList) {
				// The first matching id wins; later duplicates are ignored.
				if (item.id == id) {
					cskey = new CskeyItem(item.name, item.id, item.offset,
							item.length);
					// A failure while copying is caught below and logged, and the item is not
					// added.
					System.arraycopy(data, 0, cskey.value, 0, data.length);

					OTAUpdateManager.getInstance().addMergedCskeyItem(cskey);
					break;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Reading CS Block throw exception!");
		}
	}
	
	@Override
	public void onOtauEnabled(boolean isControlPointInd) {
		// OTA mode is entered as soon as the manager reports OTA is enabled.
		OTAUpdateManager.getInstance().enableOTAMode();
		showMessageLog(this.getResources().getString(R.string.ota_started));
	}

	@Override
	public void onOtauStarted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The application id is set before transfer control moves to in-progress.
				setApplicationId();
				OTAUpdateManager.getInstance().setTransferControlInProgress();
			}
		});
	}

	private void setApplicationId() {
		// Upgrade behaviours 1 and 4 both select application 1, and any other behaviour leaves the
		// on-chip application unchanged.
		if (mUserConfig.getUpgradeBehaviour() == 1) {
            OTAUpdateManager.getInstance().setApplicationOnChip(1);
        } else if (mUserConfig.getUpgradeBehaviour() == 4){
            OTAUpdateManager.getInstance().setApplicationOnChip(1);
        }
	}
	
	private void showMessageLog(String log){
		if(log != null){
			Log.d(FirmwareUpgradeActivity.TAG, log);
		}
	}
	
	/**
	 * Single exit for success and failure; the OK button finishes the activity.
	 */
	private void showOtaFinishedDialog(boolean isSuccess, int errorType) {
		isUpgrading = false;
		isInitializing = false;

		// Both flags are cleared before disconnecting, so a disconnect report that arrives
		// afterwards finds them false and opens no second dialog.
		OTAUpdateManager.getInstance().disconnect();
		showProgressDialog(false);

		// Only success clears the bulb's upgrading flag and sends an analytics hit with the
		// selected firmware version and filename.
		if (isSuccess == true) {
			updateBulbIsUpgrading(false);
			
			Tracker t = ((Application) getApplication()).getDefaultTracker();
			t.send(new HitBuilders.ScreenViewBuilder()
			.setCustomDimension(1, selectedFirmwareInfo.version)
			.setCustomDimension(2, selectedFirmwareInfo.filename)
			.setCustomMetric(2, 1.0F)
			.build());
		}

		// Success shows a title with no message; failure adds the text for the error type.
		int messageError = R.string.ota_upgrade_success;
		String content = null;
		if (!isSuccess) {
			messageError = R.string.ota_upgrade_failed;
			content = messageFromErrorType(errorType);
		}		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(messageError);
		builder.setMessage(content);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Returns null for any type not listed, including MESSAGE_UNKNOWN, which leaves the dialog
	 * with only its title.
	 */
	private String messageFromErrorType(int errorType) {
		String errorMsg = null;
		switch (errorType) {
			case OTA_ERROR_DISCONNECTED:
				errorMsg = getString(R.string.ota_upgrade_failed_disconnected);
				break;
			case OTA_ERROR_INTERNAL:
				errorMsg = getString(R.string.ota_upgrade_failed_message);
				break;
			case OTA_ERROR_SCAN_TIME_OUT:
				errorMsg = getString(R.string.ota_scan_device_timeout);
				break;
		}
		return errorMsg;
	}
	
	private void showScanTimeoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ota_scan_device_timeout);
		builder.setMessage(null);
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * The flag is saved to the database immediately, so it lasts even if the screen closes.
	 */
	private void updateBulbIsUpgrading(boolean isUpgrading){
		bulb.isUpgrading = isUpgrading;
		bulb.save();
	}


	/**
	 * Loads the CS key definitions for a build id off the UI thread, then continues the CS block
	 * read chain.
	 */
	private class LoadCskeysFromXmlFileTask extends
			AsyncTask<Integer, Integer, Boolean> {
		private String mXmlFilepath;

		@Override
		protected Boolean doInBackground(Integer... values) {
			Log.w("OTAUpdateActivity", "Cskey build id is:" + values[0]);
			// Build ids of zero or below, and those of MAX_CS_KEY_NUMBER or more, are rejected
			// before any file is opened.
			if ((values[0] <= 0) || (values[0] >= MAX_CS_KEY_NUMBER)) {
				Log.e("OTAUpdateActivity", "Cskey build id is not right," + values[0]);
				return false;
			}

			boolean result = true;
			File xmlFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);
			InputStream in = null;
			try {
				CsKeyXmlParser csKXmlParser = new CsKeyXmlParser();
				ArrayList<CskeyItem> csKeyList;
				mXmlFilepath = getResources().getString(
						R.string.default_cskey_db_xml);
				// An external XML file is parsed for the given build id, while the bundled
				// resource is parsed with 0; mXmlFilepath records which source was used, for the
				// log.
				if (xmlFile.exists()) {
					in = new FileInputStream(xmlFile);
					csKeyList = (ArrayList<CskeyItem>) csKXmlParser.parse(in,
							values[0]);
					mXmlFilepath = xmlFile.getPath();
				} else {
					in = getResources().openRawResource(R.raw.cskey_db);
					csKeyList = (ArrayList<CskeyItem>) csKXmlParser.parse(in,
							0);
				}
				in.close();
				in = null;
				// An empty or null list counts as a failure and leaves the manager's current list
				// unchanged.
				if ((csKeyList != null) && (csKeyList.size() > 0)) {
					OTAUpdateManager.getInstance().setCskeyList(csKeyList);
				} else {
					result = false;
				}
			} catch (FileNotFoundException e) {
				result = false;
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				result = false;
				if (in != null) {
					try {
						in.close();
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				if (in != null) {
					try {
						in.close();
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the chain stops here, and no further CS blocks are read.
			if (result) {
				showMessageLog(getResources().getString(
						R.string.loading_cskey_db_xml)
						+ ":" + mXmlFilepath);
				OTAUpdateManager.getInstance().setNextReadCsBlockState();
				OTAUpdateManager.getInstance().readNextCsBlock();
			} else {
				Log.w("OtaUpdateActivity",
						getResources().getString(
								R.string.cskey_db_xml_io_error));
			}
		}
	}
	
	/**
	 * Reads the whole image into memory and passes it with the device's address, trim and roots to
	 * the manager, which merges them; the first chunk is sent only on success.
	 */
	private class MergeCsKeysToImage extends
		AsyncTask<String, Integer, Boolean> {
		
		@Override
	    protected Boolean doInBackground(String... params) {
			
			File dfuImageFile = new File(params[0]);
		   
			boolean result = true;
			// The buffer is sized from the file length, so the image must fit in an int-sized
			// array.
			byte[] datas = new byte[(int) dfuImageFile.length()];
			BufferedInputStream buf;
			
			try {
				buf = new BufferedInputStream(
						new FileInputStream(dfuImageFile));
				buf.read(datas, 0, datas.length);
				// The manager's return value decides whether sending starts in onPostExecute.
				result = OTAUpdateManager.getInstance().setImageData(datas, mBtAddress,
						mCrystalTrim, mIdentityRoot, mEncryptionRoot);
				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Sending the first chunk starts the transfer; the manager's progress callbacks then
			// update the dialog.
			if(result) {
				OTAUpdateManager.getInstance().sendNextImageChunk();
			} else {
				showMessageLog(getResources().getString(
						R.string.merging_image_cs_key_exception));
			}
	    }
	}

	/**
	 * Fixed four-row list: bulb name, current version, new version, and a static notice row.
	 */
	class FirmwareUpgradeAdapter extends BaseAdapter{
		Context context;
		Device bulb;
		LayoutInflater inflater;
		
		public FirmwareUpgradeAdapter(Context ctx, Device bulb){
			this.context = ctx;
			this.bulb = bulb;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Always four rows, matching the cases in getViewByPositionMap.
			return 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < 3 ? 0 : 1;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getViewByPositionMap(position, parent, holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			switch(position){
				case 0:
					holder.infoKey.setText(R.string.upgrade_info_lamp);
					holder.infoValue.setText(bulb.getName());
					break;
				case 1:
					holder.infoKey.setText(R.string.upgrade_info_current_version);
					holder.infoValue.setText(bulb.firmwareVersion);
					break;
				case 2:
					holder.infoKey.setText(R.string.upgrade_info_new_version);
					String newVersion = DataManager.getInstance().getNewFirmwareVersion(bulb.getType());
					// A new version of "0" is shown as "N/A".
					holder.infoValue.setText(newVersion.equals("0")? "N/A" : newVersion);
					break;
			}
			
			return convertView;
		}
		
		private View getViewByPositionMap(int position, ViewGroup parent, ViewHolder holder) {
			View itemView = null;
			// Rows 0 to 2 use the key/value layout and fill the holder; row 3 uses the notice
			// layout and leaves the holder's views null, which is why getView has no case for it.
			if (position < 3) {
				itemView = inflater.inflate(R.layout.list_firmware_upgrade_info, parent, false);
				holder.infoKey = (TextView) itemView.findViewById(R.id.info_key);
				holder.infoValue = (TextView) itemView.findViewById(R.id.info_value);
			} else if (position == 3) {
				itemView = inflater.inflate(R.layout.list_firmware_upgrade_important, parent, false);
			}
			return itemView;
		}
		
		class ViewHolder {
			TextView infoKey;
			TextView infoValue;
		}

	}

	/**
	 * Only a successful file pick is used; it replaces mFilePath, so the next transfer merges the
	 * chosen image.
	 */
	@Override
	public synchronized  void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CHOOSE_IMAGE_FILE:
				if (resultCode == Activity.RESULT_OK) {
					String chosenImageFilePath = data.getStringExtra("RETURN_PATH_RESULT");
					this.mFilePath = chosenImageFilePath;
				}

				break;
		}
	}
}
