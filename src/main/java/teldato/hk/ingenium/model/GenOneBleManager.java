/*
 * Drives first-generation bulbs through a bound BLE manager service: it binds the service,
 * receives its callbacks on a main-thread Handler, and turns them into bulb states saved on
 * Device. Pairing is a chain of encrypted writes and reads. On connect, a bulb with no stored
 * password is sent a read-ID request, and the decrypted reply yields a six-byte password. A login
 * with that password moves the bulb to state 3, after which LED and timer commands are sent.
 * Pending requests are kept per address so notify, retry and read callbacks can be matched to
 * them. startup must bind the service before any command, since nearly every method calls manager.
 */
package teldato.hk.ingenium.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hk.teldato.ble.ILBLECharacteristic;
import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEManagerFullBinder;
import hk.teldato.ble.ILBLEMessages;
import hk.teldato.ble.full.ILBLEManagerService;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Gen1Timer;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.MutableDateTime;

/**
 * Single shared instance. Its state (pending-request maps, connected list, timer counters) is read
 * and written from the callback handler on the main looper and from public calls.
 */
public class GenOneBleManager extends BaseBulbManager {
    private static final String TAG = "GenOneBleManager";
    Context context;
    private static GenOneBleManager instance;
    /**
     * Set when a pairing request found the connection limit reached and disconnected the first
     * connected bulb; the next failed or lost connection message then starts pairing
     * bulbsToPair.get(0).
     */
    private boolean waitingForDisconnect;
    /**
     * Counts timer acknowledgements still expected for the current applySettingsToBulbs batch;
     * onTimerSend decrements it and reports the batch when it reaches zero.
     */
    private int sendTimerAcksWaiting;
    /**
     * Stays true for the rest of a batch once any timer command is reported failed, so the final
     * report is a failure even if later commands succeed.
     */
    private boolean hasFailedTimerCmd;
    /**
     * Characteristic UUIDs are cached lazily from string resources by getWriteUUID and
     * getReadUUID.
     */
    private String writeUUID;
    private String readUUID;
    /**
     * Bulbs whose pairing is in progress. A successful login or onPairFailed removes a bulb, and
     * the connection-failure branch checks membership to tell a pairing bulb from the bulb
     * disconnected to make room.
     */
    public ArrayList<Device> bulbsToPair = new ArrayList<>();

    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    /**
     * Upper bound used both for live connections and for how many bulbs connectGroup connects and
     * addBulbToGroup accepts.
     */
    public static final int maxConnectionCount = 3;

    /**
     * Response status byte at index 1 of a decrypted login or reset-password reply; only 0x01
     * counts as success.
     */
    public static final byte RESULT_SUCCESS = 0x01;
    public static final byte RESULT_FAILED = -1;
    /**
     * Command bytes go in byte 0 of every written frame, which encryptData sets after encryption,
     * and are read back from byte 0 of notify and read values.
     */
    public static final byte COMMAND_READID = 0x07;
    public static final byte COMMAND_LOGIN = 0x08;
    public static final byte COMMAND_RESETPASSWORD = 0x09;
    public static final byte COMMAND_LEDOFF = 0x00;
    public static final byte COMMAND_LEDON = 0x01;
    public static final byte COMMAND_DISCONNECT = 0x0F;

    /**
     * Percentages reported to the pairing progress callback after the connection step and after
     * the read-ID step.
     */
    private static final int PAIR_PROGRESS_CONNECTED = 33;
    private static final int PAIR_PROGRESS_READ_ID = 66;

    private ILBLEManagerService manager;

    /**
     * Every manager callback arrives here on the main looper. Each branch tests msg.what on its
     * own, so one message may run more than one branch. The branches drive the connect, read-ID
     * and login chain and update bulb states.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        // Message codes in this set are all handled as a failed or lost connection by the shared
        // branch below.
        private Set<Integer> connectionFailedMessages = Sets.newHashSet(ILBLEMessages.MSG_DISCONNECTING, ILBLEMessages.MSG_DISCONNECTED,
                ILBLEMessages.MSG_DISCONNECT_FAIL, ILBLEMessages.MSG_DISCONNECT_TIME_OUT, ILBLEMessages.MSG_CONNECT_FAIL,
                ILBLEMessages.MSG_CONNECT_TIME_OUT, ILBLEMessages.MSG_CONNECT_FULL);

		@Override
		public boolean handleMessage(Message msg) {
            // Caches the latest ILBLEDevice per address so ConnectionManager can later query its
            // connection state.
            if(msg.obj != null && (msg.obj instanceof ILBLEDevice)) {
                updateILBLEDeviceMap((ILBLEDevice)msg.obj);
            }
            //on bluetooth enabled, restart scanning procedure
            if(msg.what == ILBLEMessages.MSG_BT_ENABLED){
                manager.requestStartScan(true);
            }
            //on bluetooth disabled, show hint for user
            if(msg.what == ILBLEMessages.MSG_BT_DISABLED){
                postToast("Bluetooth disabled");
                connectionManager.reset();
            }
			// Message 11 is passed to onLightBulbScanned. Because that hook returns false, a bulb
			// in state 0 always moves to state 1 here.
			if(msg.what == ILBLEMessages.MSG_DEVICE_SCANNED){
                ILBLEDevice device = (ILBLEDevice)msg.obj;
                Device bulb = lightBulbForILBLEDevice(device);
                if(!connectionManager.onLightBulbScanned(bulb) && bulb.getState() == Device.STATE_UNKNOWN){
                    updateStateAndNotify(bulb, Device.STATE_SCANNED);
                }
			}
            if(msg.what == ILBLEMessages.MSG_DEVICE_OUT_OF_RANGE){
                Log.d(TAG, "device out of range");
                ILBLEDevice device = (ILBLEDevice)msg.obj;
                Device bulb = lightBulbForILBLEDevice(device);
                // onLightBulbOutOfRange also returns false, so the bulb always drops to state 0.
                if(!connectionManager.onLightBulbOutOfRange(bulb)){
                    updateStateAndNotify(bulb, Device.STATE_UNKNOWN);
                }
            }
            if(msg.what == ILBLEMessages.MSG_CONNECTING){
                Log.d(TAG, "device connecting");
                ILBLEDevice device = (ILBLEDevice)msg.obj;
                Device bulb = lightBulbForILBLEDevice(device);
                updateStateAndNotify(bulb, Device.STATE_CONNECTING);
            }
            // On connect the bulb joins connectedBulbs once, with no duplicates, and the handshake
            // starts. A known bulb logs in with its saved password. A new bulb reports progress
            // and first reads its ID, whose reply supplies the password.
            if(msg.what == ILBLEMessages.MSG_CONNECTED){
                Log.d(TAG, "device connected");
                ILBLEDevice device = (ILBLEDevice)msg.obj;
                Device bulb = lightBulbForILBLEDevice(device);
                if(!connectedBulbs.contains(bulb)){
                    connectedBulbs.add(bulb);
                }
                bulb.save();
                if(bulb.hasPassword()){
                    login(bulb, bulb.getPassword());
                }
                else{
                    MegamanBleManager.getInstance().postPairingProgress(bulb.bulbId, PAIR_PROGRESS_CONNECTED, manager);
                    readID(lightBulbForILBLEDevice(device));
                }
            }
			// The bulb is dropped from connectedBulbs in all cases. During pairing, a bulb being
			// paired is reported as failed. Otherwise, if waitingForDisconnect was set, this
			// disconnect is the room that was made, so the first queued bulb is connected.
			if(connectionFailedMessages.contains(msg.what) && msg.obj != null) {
                Log.d(TAG, "connectionFailedMessages: " + ILBLEMessages.getMessageDescription(msg.what));
				ILBLEDevice device = (ILBLEDevice) msg.obj;
				Device bulb = lightBulbForILBLEDevice(device);
                connectedBulbs.remove(bulb);
                if (MegamanBleManager.getInstance().isPairingBulbs) {
                    if(bulbsToPair.contains(bulb)) {
                        onPairFailed(bulb, ILBLEMessages.getMessageDescription(msg.what));
                    }
                    else if(waitingForDisconnect){
                        connectLightBulb(bulbsToPair.get(0));
                        waitingForDisconnect = false;
                    }
                }
                // onLightBulbConnectionFailed returns false, so the bulb always goes to state 0
                // and its pending read-ID, login and reset requests are dropped. Later replies for
                // this address are then ignored.
                if (!connectionManager.onLightBulbConnectionFailed(bulb, msg.what)) {
                    updateStateAndNotify(bulb, Device.STATE_UNKNOWN);
                    readIDDevices.remove(device.getAddress());
                    loginDevices.remove(device.getAddress());
                    resetPasswordDevices.remove(device.getAddress());
                }
            }
            // a request is pending for this bulb: read its response
            if(msg.what == ILBLEMessages.MSG_READ_TIME_OUT){
                ILBLECharacteristic notifyCharacteristic = (ILBLECharacteristic) msg.obj;
                Device notifyBulb = Device.lightBulbForAddress(notifyCharacteristic.deviceAddress, context);
                // A read is requested only for a bulb with a pending read-ID, login or reset
                // request, so unrelated notifications start no read.
                if(readIDDevices.keySet().contains(notifyBulb.address) || loginDevices.keySet().contains(notifyBulb.address) || resetPasswordDevices.keySet().contains(notifyBulb.address)) {
                    readResponse(notifyBulb);
                }
            }
            // resend the pending request data; a timer command here counts as failed
            if(msg.what == ILBLEMessages.MSG_WRITE_TIME_OUT){
                ILBLECharacteristic notifyCharacteristic = (ILBLECharacteristic) msg.obj;
                Device notifyBulb = Device.lightBulbForAddress(notifyCharacteristic.deviceAddress, context);
                // Lookup order is read-ID, then login, then reset. At most one pending frame is
                // written again, unchanged.
                byte[] data = readIDDevices.get(notifyBulb.address);
                if(data == null) data = loginDevices.get(notifyBulb.address);
                if(data == null) data = resetPasswordDevices.get(notifyBulb.address);
                if(data != null) manager.requestWriteCharacteristic(notifyBulb.address, SERVICE_UUID, getWriteUUID(), data);
                // A timer command here is counted as a failed acknowledgement, so the batch
                // counter still reaches zero.
                if(notifyCharacteristic.value.length > 0) {
                    byte command = notifyCharacteristic.value[0];
                    // 13: set timer, 29: cancel timer
                    if(command == 13 || command == 29) {
                        onTimerSend(false);
                    }
                    timerDevices.remove(notifyBulb.address);
                }
            }
            // A failed write or read of a pending read-ID or login ends that pairing as failed and
            // drops the connection.
            if(msg.what == ILBLEMessages.MSG_READ_FAIL || msg.what == ILBLEMessages.MSG_WRITE_FAIL
                    || msg.what == ILBLEMessages.MSG_START_READ_FAILED || msg.what == ILBLEMessages.MSG_START_WRITE_FAILED) {
                Device bulb = Device.lightBulbForAddress(((ILBLECharacteristic) msg.obj).deviceAddress, context);
                if(readIDDevices.remove(bulb.address) != null || loginDevices.remove(bulb.address) != null) {
                    if(bulbsToPair.contains(bulb)) {
                        onPairFailed(bulb, ILBLEMessages.getMessageDescription(msg.what));
                    }
                    disconnectLightBulb(bulb);
                }
            }
            // Message 31 carries the bulb's notification, whose first byte names the command it
            // answers. For a pending read-ID, login or reset, the reply is fetched with a read,
            // which arrives as message 32. Set-timer (13) and cancel-timer (29) need no read and
            // count as success at once.
            if(msg.what == ILBLEMessages.MSG_WRITE_COMPLETED){
                ILBLECharacteristic changedCharacteristic = (ILBLECharacteristic) msg.obj;
                Device bulb = Device.lightBulbForAddress(changedCharacteristic.deviceAddress, context);
                byte command = changedCharacteristic.value[0];
                if(command == COMMAND_READID && readIDDevices.keySet().contains(bulb.address)) {
                    readResponse(bulb);
                }
                else if(command == COMMAND_LOGIN && loginDevices.keySet().contains(bulb.address)) {
                    readResponse(bulb);
                }
                else if(command == COMMAND_RESETPASSWORD && resetPasswordDevices.keySet().contains(bulb.address)) {
                    readResponse(bulb);
                }
                else if(command == 13 || command == 29) {
                    onTimerSend(true);
                    if(timerDevices.contains(bulb.address)) {
                        timerDevices.remove(bulb.address);
                    }
                }
            }
            // Message 32 carries the value read back. It is dispatched by command byte, but only
            // if that request is still pending for the address, so a stale reply after a
            // connection failure does nothing.
            if(msg.what == ILBLEMessages.MSG_READ_COMPLETED){
                ILBLECharacteristic readCharacteristic = (ILBLECharacteristic) msg.obj;
                Device bulb = Device.lightBulbForAddress(readCharacteristic.deviceAddress, context);
                byte command = readCharacteristic.value[0];
                if(command == COMMAND_READID && readIDDevices.keySet().contains(bulb.address)) {
                    onReadID(bulb, readCharacteristic.value);
                }
                if(command == COMMAND_LOGIN && loginDevices.keySet().contains(bulb.address)) {
                    onLogin(bulb, readCharacteristic.value);
                }
                if(command == COMMAND_RESETPASSWORD && resetPasswordDevices.keySet().contains(bulb.address)) {
                    onResetPassword(bulb, readCharacteristic.value);
                }
            }
			// Always returns true, so the Handler treats every message as consumed.
			return true;
		};

        private void updateILBLEDeviceMap(ILBLEDevice device){
            ilbleDeviceMap.put(device.getAddress(), device);
        }
	});
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ILBLEManagerFullBinder binder = (ILBLEManagerFullBinder)iBinder;
            bindILBLEManager(binder.getService());
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };
    /**
     * Its hooks all return false or only log, so the handler always applies its own default
     * handling.
     */
    private ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Lookup table for byteArrayToHexString: index 0 to 15 gives the hex digit.
     */
    protected final static char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private Map<String, ILBLEDevice> ilbleDeviceMap = Maps.newHashMap();
    /**
     * Holds the password sent in a login until the login reply arrives, when it is stored on the
     * bulb or discarded.
     */
    private Map<String, byte[]> passwordMap = Maps.newHashMap();
    /**
     * Holds a newly generated password until the bulb confirms the reset; only then does it
     * replace the bulb's password.
     */
    private Map<String, byte[]> unupdatedPasswordMap = Maps.newHashMap();
    // data of the pending request written to each device address
    private Map<String, byte[]> readIDDevices = Maps.newHashMap();
    /**
     * Same layout as readIDDevices: the encrypted frame last written for a login or reset. Kept so
     * a retry can write it again, and its presence marks the request as pending.
     */
    private Map<String, byte[]> loginDevices = Maps.newHashMap();
    private Map<String, byte[]> resetPasswordDevices = Maps.newHashMap();

    /**
     * Bulbs reported connected by message 21. Its size is checked against maxConnectionCount
     * before a new connection.
     */
    private ArrayList<Device> connectedBulbs = new ArrayList<>();
    /**
     * Addresses with a timer command awaiting acknowledgement; entries are removed on success (31)
     * or failure (113).
     */
    private ArrayList<String> timerDevices = new ArrayList<>();

	/**
	 * Created lazily on first call and shared by every caller afterwards.
	 */
	public static GenOneBleManager getInstance(){
		if(instance == null){
			instance = new GenOneBleManager();
		}
		return instance;
	}
	
	/**
	 * Binds only while no service is held. The instance is set later, asynchronously, in
	 * onServiceConnected, so commands sent before that point find manager null. The context is
	 * kept for resources, encryption and Device lookups.
	 */
	public void startup(Context context){
        this.context = context;
        if (manager==null){
            //connect to manger
            Intent intent = new Intent(context, ILBLEManagerService.class);
            //BIND_AUTO_CREATE will start the service if the service has not started
            context.getApplicationContext().bindService(intent, mServiceConnection, context.BIND_AUTO_CREATE);
        }
	}

    public void pauseScanning() {
        manager.requestStopScan();
    }

    public void restartScanning() {
        manager.requestStartScan(true);
    }

    /**
     * Registers callbackHandler to receive messages for the target device names from resources,
     * then starts scanning at once.
     */
    public void bindILBLEManager(ILBLEManagerService manager){
        this.manager = manager;
        manager.registerClient("MegamanLED", callbackHandler, Lists.newArrayList(context.getResources().getStringArray(R.array.target_devices)));
        manager.requestStartScan(true);
    }

    /**
     * reset runs first because it sends disconnect requests through manager, which is cleared
     * afterwards.
     */
    public void unbindILBLEManager(Context context){
        // reset connection manager to disconnect connecting or connected devices.
        connectionManager.reset();
        if(manager != null){
            manager.requestStopScan();
            manager = null;
            context.getApplicationContext().unbindService(mServiceConnection);
        }
    }

    /**
     * The reply counts only while the bulb is in state 2, set when connecting; any other state
     * fails pairing. The decrypted reply carries six bytes at indices 1 to 6 and the password at
     * indices 7 to 12. Example: a reply of 13 or more bytes gives passW = readID[7..12]. That
     * password is used for the login that follows.
     */
    private void onReadID(Device bulb, byte[] readCharacteristic){
        if(bulb.getState() != Device.STATE_CONNECTING){
            Log.d(TAG, String.format("onReadID : state wrong %d", bulb.getState()));
            onPairFailed(bulb, "onReadId: state wrong");
            return;
        }
        Log.d(TAG, "onReadID");
        // The pending entry is cleared first, so a later retry or notify for this address no
        // longer matches a read-ID request.
        readIDDevices.remove(bulb.address);
        LightBulbEncrypt encrypt = LightBulbEncrypt.getInstance(context);
        ByteBuffer decrypted = encrypt.decrypt(readCharacteristic);
        byte[] device = new byte[6];
        //decode read_data
        byte[] readID = decrypted.array();
        int i;
        for(i=0;i<device.length;i++){
            device[i] = readID[i+1];
        }
        //generate required passW
        byte[] passW = new byte[6];
        for(i=0;i<device.length;i++){
            passW[i] = readID[i+7];
        }
        MegamanBleManager.getInstance().postPairingProgress(bulb.bulbId, PAIR_PROGRESS_READ_ID, manager);
        login(bulb, passW);
    }

    /**
     * Builds a 20-byte frame: index 0 is left for the command byte that encryptData writes,
     * indices 1 to 6 hold the password and index 7 is zero. The password is stored in passwordMap
     * so onLogin can save it on the bulb if the login succeeds. Assumes a six-byte password; a
     * longer one would overwrite index 7 onward before it is zeroed.
     */
    private void login(Device bulb, byte[] passW) {
        passwordMap.put(bulb.address, passW);
        byte[] passW_data = new byte[20];
        for (int i = 0; i < passW.length; i++) {
            passW_data[i + 1] = passW[i];
        }
        passW_data[7] = 0;
        byte[] data = encryptData(COMMAND_LOGIN, passW_data);
        loginDevices.put(bulb.address, data);
        manager.requestWriteCharacteristic(bulb.address, SERVICE_UUID, getWriteUUID(), data);
    }

    /**
     * Reads the status at index 1 of the decrypted reply. Success saves the password and moves the
     * bulb to state 3, the state LED and timer commands require. Failure clears the password, sets
     * state 4 and disconnects. Because updateStateAndNotify never leaves state 4, the bulb keeps
     * that state afterwards. Pairing results are reported only while pairing is active.
     */
    private void onLogin(Device bulb, byte[] readCharacteristic) {
        if(bulb.getState() != Device.STATE_CONNECTING){
            Log.d(TAG, "onLogin : state wrong");
            onPairFailed(bulb, "onLogin : state wrong");
            return;
        }
        loginDevices.remove(bulb.address);
        LightBulbEncrypt encrypt = LightBulbEncrypt.getInstance(context);
        ByteBuffer decrypted = encrypt.decrypt(readCharacteristic);
        byte[] read_data = decrypted.array();
        byte isSuccess = read_data[1];
        Log.d(TAG, "onLogin: " + bulb.address + " isSuccess: " + isSuccess);
        if (isSuccess == RESULT_SUCCESS) {
            bulb.setPassword(passwordMap.remove(bulb.address));
            updateStateAndNotify(bulb, Device.STATE_CONNECTED);
            connectionManager.onLightBulbConnected(bulb);

        } else {
            bulb.setPassword(null);
            passwordMap.remove(bulb.address);
            updateStateAndNotify(bulb, Device.STATE_ACCESS_DENIED);
            connectionManager.disconnectLightBulbs(Lists.newArrayList(bulb));
        }
        if (MegamanBleManager.getInstance().isPairingBulbs) {
            if (isSuccess == RESULT_SUCCESS) {
                bulbsToPair.remove(bulb);
                MegamanBleManager.getInstance().onPaired(bulb.bulbId, true, "", manager);
            }
            else {
                onPairFailed(bulb, "Access Denied");
            }
        }
    }

    /**
     * time is split into hours, minutes and seconds. Example: time 3725 gives hour 1, minute 2,
     * second 5, and transit 300 is sent as 30. Warmchannel fills two bytes. The address goes into
     * timerDevices so the acknowledgement can be matched. Nothing is sent unless the bulb is in
     * state 3.
     */
    public void setWakeUpMode(Device bulb, int alarmID, int time, int transit, int onTime,
                              int offTime, int warmchannel) {
        Log.d("testGen1Timer", "setWakeUpMode - bulb : " + bulb.getName() + ", slot : " + alarmID);
        if(bulb.getState() == Device.STATE_CONNECTED){
            int hour = time / 3600;
            int minute = time / 60 % 60;
            int second = time % 60;
            byte[] data = {13, (byte) alarmID, (byte) hour, (byte) minute, (byte) second, (byte) (transit/10), 0x00,
                    0x00, 0x00, (byte) warmchannel, (byte) warmchannel, (byte) onTime, (byte) offTime};
            Log.d("LightbulbManager", Arrays.toString(data));
            byte[] reData = encryptData((byte) 13, data);
            timerDevices.add(bulb.address);
            sendTimerAcksWaiting++;
            manager.requestWriteCharacteristic(bulb.address, SERVICE_UUID, getWriteUUID(), reData);
        }
    }

    /**
     * Sends command 29 with the slot only. Like setWakeUpMode it is skipped unless the bulb is in
     * state 3, and it is then expected to produce one acknowledgement.
     */
    public void cancelWakeUpMode(Device bulb, int alarmID) {
        Log.d("testGen1Timer", "cancelWakeUpMode - bulb : " + bulb.getName() + ", slot : " + alarmID);
        if(bulb.getState() == Device.STATE_CONNECTED){
            byte[] data = {29, (byte) alarmID};
            Log.d("LightbulbManager", Arrays.toString(data));
            byte[] reData = encryptData((byte) 29, data);
            timerDevices.add(bulb.address);
            sendTimerAcksWaiting++;
            manager.requestWriteCharacteristic(bulb.address, SERVICE_UUID, getWriteUUID(), reData);
        }
    }

    /**
     * Removing the bulb from bulbsToPair first means a later failure message for it is no longer
     * handled as a pairing failure.
     */
    private void onPairFailed(Device bulb, String message) {
        bulbsToPair.remove(bulb);
        MegamanBleManager.getInstance().onPaired(bulb.bulbId, false, message, manager);
    }

    @Override
    public void pairBulb(Device bulb) {
        bulbsToPair.add(bulb);
        connectLightBulb(bulb);
    }

    /**
     * Reports the reset as successful right after asking for a disconnect, without waiting for the
     * bulb's reply.
     */
    @Override
    public void resetBulb(Device bulb) {
        disconnectLightBulb(bulb);
        MegamanBleManager.getInstance().onBulbReset(bulb, true, manager);
    }
    
    /**
     * With no timers or no bulbs, success is reported at once. Otherwise every set or cancel
     * command sent expects one acknowledgement, and the count is held one higher until all are
     * sent. A bulb that does not own the first timer has its timers replaced by copies of this
     * list before its own timers are sent.
     */
    public void applySettingsToBulbs(List<Gen1Timer> timers, List<Device> bulbs) {
        if(timers.size() == 0 || bulbs.size() == 0) {
            Log.d(TAG, "no timer cmd needs to send");
            allTimerSent(true);
            return;
        }

        sendTimerAcksWaiting = 1;
        hasFailedTimerCmd = false;

        for(Device bulb : bulbs) {
            if (!(timers.get(0).device.equals(bulb))) {
                // Bulb has Different Settings.
                bulb.overwriteWithGen1Timers(timers);
            }

            List<Gen1Timer> gen1Timers = bulb.getGen1Timers();
            for(Gen1Timer timer : gen1Timers) {
                sendTimerSettings(timer);
            }
        }
        onTimerSend(true);
    }

    /**
     * The on timer fires the transition duration early: 5 minutes for Fast, otherwise 10. Example:
     * an on time of 07:00 with Fast, at 06:00, gives the fire time 06:55 and mtime 3300 s, with
     * transit 300 s. Slot n uses alarm ID n+1 for on and n+8 for off, so slot 0 uses IDs 1 and 8.
     * Each timer sends one command for on and one for off. Nothing is sent unless the bulb is in
     * state 3.
     */
    private void sendTimerSettings(Gen1Timer setting) {
        Log.d("testGen1Timer", "sendTimerSettings slot : " + setting.slot);
        Device bulb = setting.device;
        if(bulb.getState() == Device.STATE_CONNECTED){
            long duration = setting.duration.equals(Gen1Timer.Duration.Fast) ? 5*60*1000 : 10*60*1000;
            MutableDateTime fireTime = new MutableDateTime(setting.dateTime());
            fireTime.addSeconds((int)(-duration/1000));
            long transit = setting.status.equals(Gen1Timer.Status.On) ? duration : 0;
            int mtime = (int)(fireTime.getMillis() - System.currentTimeMillis())/1000;
            // default values for the wake-up command
            int mtransit = (int)transit/1000;
            int montime = 255;
            int mofftime = 180;
            int mwarmchannel = 100;
            if (setting.status.equals(Gen1Timer.Status.On)) {
                findCollisionAndCancel(setting, true);
                getInstance().setWakeUpMode(bulb, setting.slot + 1, mtime, mtransit, montime, mofftime, mwarmchannel);
            }
            else {
                getInstance().cancelWakeUpMode(bulb, setting.slot + 1);
            }

            // Seconds from now until the off time. The off command is sent with zero transition
            // and zero on/off values.
            mtime = (int)(setting.offdateTime().getMillis() - System.currentTimeMillis())/1000;
            mwarmchannel = 100;

            if (setting.offstatus.equals(Gen1Timer.Status.On)) {
                getInstance().setWakeUpMode(bulb, setting.slot+8, mtime, 0, 0, 0, mwarmchannel);
                findCollisionAndCancel(setting, false);
            }
            else {
                getInstance().cancelWakeUpMode(bulb, setting.slot + 8);
            }
        }
    }

    // cancels off timers that fall within the warm-up period of an on timer
    private void findCollisionAndCancel(final Gen1Timer setting, final boolean onmode) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(!onmode) {
                    long offtime = setting.offdateTime().getMillis();
                    for (Gen1Timer onsettings : setting.device.getGen1Timers()) {
                        long ontime = onsettings.dateTime().getMillis();
                        long duration = onsettings.duration.equals(Gen1Timer.Duration.Fast) ? 5 * 60 * 1000 : 10 * 60 * 1000;
                        if (onsettings.status == (Gen1Timer.Status.On)) {
                            if (offtime >= ontime - duration && offtime <= ontime) {
                                getInstance().cancelWakeUpMode(setting.device, setting.slot + 8);
                                break;
                            }
                        }
                    }
                }
                else {
                    long duration = setting.duration.equals(Gen1Timer.Duration.Fast) ? 5*60*1000 : 10*60*1000;
                    long ontime = setting.dateTime().getMillis();
                    for (Gen1Timer offsettings : setting.device.getGen1Timers()) {
                        long offtime = offsettings.offdateTime().getMillis();
                        if (offtime >= ontime - duration && offtime <= ontime) {
                            getInstance().cancelWakeUpMode(setting.device, offsettings.slot + 8);
                        }
                    }
                }
            }
        };
        Thread runnableThread = new Thread(runnable);
        runnableThread.start();
    }

    /**
     * Called once per acknowledgement or retry of a timer command, and once when a batch has been
     * sent. When the counter hits zero, the batch is reported as a success only if no failure was
     * seen.
     */
    private void onTimerSend(boolean success){
        Log.d("testGen1Timer", "onTimerSend : " + (success ? "success" : "fail"));
        if(!success){
            hasFailedTimerCmd = true;
        }
        sendTimerAcksWaiting--;
        if(sendTimerAcksWaiting == 0){
            allTimerSent(!hasFailedTimerCmd);
        }
    }

    /**
     * Reports the batch result to the shared manager singleton.
     */
    private void allTimerSent(boolean success) {
        MegamanBleManager.getInstance().notifyTimerSet(manager, success, true);
    }

    /**
     * Generates six random bytes at indices 1 to 6 of a 20-byte frame; the cast keeps only the low
     * eight bits of each int. The new password waits in unupdatedPasswordMap until the bulb
     * confirms it. The encrypted frame is kept as pending so its reply is recognised.
     */
    public void resetPassword(Device bulb) {
        byte[] passW_data = new byte[20];
        SecureRandom random = new SecureRandom();
        int i;
        for (i = 0; i < 6; i++) {
            passW_data[i + 1] = (byte) (random.nextInt() % 256);
        }
        byte[] passW = new byte[6];
        for (i = 0; i < 6; i++) {
            passW[i] = passW_data[i + 1];
        }
        unupdatedPasswordMap.put(bulb.address, passW);
        byte[] data = encryptData(COMMAND_RESETPASSWORD, passW_data);
        resetPasswordDevices.put(bulb.address, data);
        manager.requestWriteCharacteristic(bulb.address, SERVICE_UUID, getWriteUUID(), data);
    }

    /**
     * Only a success status replaces the bulb's password with the pending one. On any other
     * status, the bulb keeps its old password.
     */
    private void onResetPassword(Device bulb, byte[] readCharacteristic) {
        LightBulbEncrypt encrypt = LightBulbEncrypt.getInstance(context);
        ByteBuffer decrypted = encrypt.decrypt(readCharacteristic);
        byte[] read_data = decrypted.array();
        byte isSuccess = read_data[1];
        if (isSuccess == RESULT_SUCCESS) {
            bulb.setPassword(unupdatedPasswordMap.remove(bulb.address));
        }
    }

    /**
     * Maps the manager's device object to the stored bulb by its address.
     */
    private Device lightBulbForILBLEDevice(ILBLEDevice device){
        String address = device.getAddress();
        return Device.lightBulbForAddress(address, context);
    }

    private void readResponse(Device bulb){
        manager.requestReadCharacteristic(bulb.address, SERVICE_UUID, getReadUUID());
    }

    private String getReadUUID(){
        if(readUUID == null){
            readUUID = context.getString(R.string.characteristic_read);
        }
        return readUUID;
    }

    /**
     * Asks the bound service, so it needs startup to have completed.
     */
    public int getConnectionLimit() {
        return manager.getConnectionLimit();
    }

    private String getWriteUUID(){
        if(writeUUID == null){
            writeUUID = context.getString(R.string.characteristic_write);
        }
        return writeUUID;
    }

    /**
     * An all-zero 20-byte frame with only the read-ID command byte set after encryption. The reply
     * is handled by onReadID.
     */
    private void readID(Device bulb) {
        byte[] readID_data = new byte[20];
        byte[] data = encryptData(COMMAND_READID, readID_data);
        readIDDevices.put(bulb.address, data);
        manager.requestWriteCharacteristic(bulb.address, SERVICE_UUID, getWriteUUID(), data);
    }

	/**
	 * Saves and notifies only when the state really changes, and never changes a bulb that is in
	 * state 4. Moving to state 1 triggers a scanned-list update; any other state triggers a
	 * general state update.
	 */
	private void updateStateAndNotify(Device bulb, int state){
        if (bulb.getState() != state && bulb.getState() != Device.STATE_ACCESS_DENIED){
            bulb.setState(state);
            bulb.save();
            if(state == Device.STATE_SCANNED){
                MegamanBleManager.getInstance().scannedDeviceUpdated(manager);
            }
            else {
                MegamanBleManager.getInstance().notifyStateUpdate(manager);
            }
        }
	}
	
	@Override
	public void applyScene(Scene scene){
        if(scene.getSceneId() != 0) {
            List<SceneSettingInfo> settingList = SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId());

            for(SceneSettingInfo settingInfo : settingList){
                Device bulb = settingInfo.getBulb();
                if(bulb.getGeneration() == Device.BULB_GENERATION_ONE){
                    if(settingInfo.getPowState() == Device.POWER_ON){
                        changeBulbBrightness(bulb, settingInfo.getBrightness());
                        bulb.setPowerState(Device.POWER_ON);
                        bulb.setBrightness(settingInfo.getBrightness());
                        bulb.save();
                    }
                    else if(settingInfo.getPowState() == Device.POWER_OFF){
                        turnOffBulb(bulb);
                        bulb.setPowerState(Device.POWER_OFF);
                        bulb.save();
                    }
                }
            }
        }
	}
	
	@Override
	public void turnOffBulb(Device bulb){
		// Off is sent as the off command with all channels and mode at zero.
		sendLEDCommand(bulb, COMMAND_LEDOFF, 0, 0, 0, 0, 0, 0);
	}
	
	@Override
	public void turnOnBulb(Device bulb){
		// Sends the brightness stored on the bulb, so a bulb turns back on at its last saved
		// level.
		changeBulbBrightness(bulb, bulb.getBrightness());
	}
	
	/**
	 * Rejects values outside 0 to 99 with IllegalArgumentException. The value is scaled by 99 and
	 * rounded, and the same level goes to both the cold and warm channels; for example, 0.5 gives
	 * round(49.5) = 50.
	 */
	@Override
	public void changeBulbBrightness(Device bulb, float brightness){
		Preconditions.checkArgument(brightness >= 0 && brightness <= 99);
		int brightnessSent = Math.round(99 * brightness);
        sendLEDCommand(bulb, COMMAND_LEDON, 0, 0, 0, brightnessSent, brightnessSent, 0);
	}

    /**
     * At the limit while pairing, the first connected bulb is disconnected and this bulb is not
     * connected yet; the failure message for that disconnect then starts the queued pairing. At
     * the limit when not pairing, only a local "exceedConnectionLimit" broadcast is sent.
     */
    public void connectLightBulb(Device bulb){
        if(connectedBulbs.size() >= maxConnectionCount) {
            if (MegamanBleManager.getInstance().isPairingBulbs) {
                disconnectLightBulb(connectedBulbs.get(0));
                waitingForDisconnect = true;
            } else {
                Intent intent = new Intent("exceedConnectionLimit");
                LocalBroadcastManager.getInstance(manager).sendBroadcast(intent);
            }
        }
        else{
            connectionManager.connectLightBulb(bulb);
        }
    }

    private void disconnectLightBulbs(List<Device> bulbs){
        connectionManager.disconnectLightBulbs(bulbs);
    }
	
	/**
	 * Frames are sent only to bulbs in state 3, the state set after a successful login; otherwise
	 * the command is dropped silently. Each int is cast to a byte, keeping only its low eight
	 * bits.
	 */
	public void sendLEDCommand(Device bulb, byte command, int red, int green, int blue, int coldchannel, int warmchannel, int LEDmode){
		if(bulb.getState() == Device.STATE_CONNECTED){
            byte[] data = {command, (byte) red, (byte) green, (byte) blue, (byte) coldchannel, (byte) warmchannel, (byte) LEDmode};
            byte[] reData = encryptData(command, data);
			manager.requestWriteCharacteristic(bulb.address, SERVICE_UUID, getWriteUUID(), reData);
		}
	}

    /**
     * The command byte is written into index 0 after encryption, so the bulb can read the command
     * without decrypting. Every outgoing frame passes through here.
     */
    private byte[] encryptData(byte command, byte[] data) {
        LightBulbEncrypt encrypt = LightBulbEncrypt.getInstance(context);
        ByteBuffer encrypted = encrypt.encrypt(data);
        encrypted.put(0, command);
        return encrypted.array();
    }

    /**
     * Expects an even number of hex digits; each pair makes one byte. Example: "1F" gives 0x1F =
     * 31.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Masking with 0xFF treats each byte as unsigned, so -1 becomes 255 and is printed as "FF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * First disconnects every generation-1 bulb outside the group. It then tries to connect group
     * members in the order of the bulb list, stopping after maxConnectionCount attempts, whether
     * or not each connect call actually connected.
     */
    public void connectGroup(Group group){
        List<Device> bulbs = Device.getBulbsOfGeneration(Device.BULB_GENERATION_ONE);
        List<Device> bulbSets = LightGroup.getBulbListInGroup(group.getgId());
        for(Device bulb : bulbs){
            if(!bulbSets.contains(bulb)){
                disconnectLightBulbs(Lists.newArrayList(bulb));
            }
        }
        int connectBulbCount = 0;
        for(Device bulb : bulbs){
            if(connectBulbCount >= maxConnectionCount) break;
            if(bulbSets.contains(bulb)){
                connectLightBulb(bulb);
                connectBulbCount++;
            }
        }
    }

    public void disconnectGroup(Group group){
        List<Device> bulbSets = LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_ONE);
        disconnectLightBulbs(bulbSets);
    }

    public void disconnectLightBulb(Device bulb){
        disconnectLightBulbs(Lists.newArrayList(bulb));
    }

    /**
     * connectedBulbs is passed as it stands; ConnectionManager only reads from it.
     */
    public void disconnectAllLightBulbs() {
        if(connectedBulbs.size() != 0) {
            disconnectLightBulbs(connectedBulbs);
        }
    }

    @Override
    public void turnOnGroup(Group group) {
        List<Device> bulbList = LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_ONE);
        for(Device bulb : bulbList){
            turnOnBulb(bulb);
        }
    }

    @Override
    public void turnOffGroup(Group group) {
        List<Device> bulbList = LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_ONE);
        for(Device bulb : bulbList){
            turnOffBulb(bulb);
        }
    }

    @Override
    public void changeGroupBrightness(Group group, float brightness) {
        List<Device> bulbList = LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_ONE);
        for(Device bulb : bulbList){
            changeBulbBrightness(bulb, brightness);
        }
    }

    /**
     * Nothing is written to the bulb. Adding succeeds only while the group has fewer than
     * maxConnectionCount generation-1 bulbs; for example, a group with 3 fails. The result is
     * reported with group address -1.
     */
    @Override
    public void addBulbToGroup(Device device, Group group) {
        List<Device> bulbList = LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_ONE);
        boolean addToGroupSuccess = bulbList.size() >= maxConnectionCount ? false : true;
        MegamanBleManager.getInstance().onBulbAddedToGroup(device, group, -1, manager, addToGroupSuccess);
    }

    /**
     * Always reported as successful, with group address -1; nothing is sent to the bulb.
     */
    @Override
    public void removeBulbFromGroup(Device device, Group group) {
        MegamanBleManager.getInstance().onBulbRemovedFromGroup(device, group, -1, manager, true);
    }

    /**
     * Holds the connect and disconnect policy. Its scan, range and failure hooks return false,
     * which tells the handler to apply its default handling.
     */
    private class ConnectionManager {
        private List<String> connectingLightBulb = Lists.newArrayList();

        private static final long RETRY_INTERVAL = 500;
        private static final boolean WILL_RETRY = false;

        /**
         * Checks the state of every cached device, not only known bulbs, so connections in
         * progress are cancelled as well.
         */
        private void reset() {
            //disconnects all connecting or connected lightbulb devices
            for (ILBLEDevice device : ilbleDeviceMap.values()) {
                ILBLEDevice.DeviceState state = device.getDeviceState();
                if (state.equals(ILBLEDevice.DeviceState.CONNECTING) ||
                        state.equals(ILBLEDevice.DeviceState.CONNECTED)) {
                    manager.requestDisconnectDevice(device.getAddress());
                }
            }
            connectingLightBulb.clear();
        }

        /**
         * Only a bulb in state 1 may connect; any other state is reported as a pairing failure
         * even outside pairing. The bulb moves to state 2 before the request, and onReadID and
         * onLogin require that state.
         */
        private void connectLightBulb(Device bulb){
            if(bulb.getState() != Device.STATE_SCANNED){
                Log.d(TAG, "connectLightBulb : state wrong");
                onPairFailed(bulb, "not gonna connect bulb: status is not Scanned");
                return;
            }
            updateStateAndNotify(bulb, Device.STATE_CONNECTING);
            manager.requestConnectDevice(bulb.address);
        }

        /**
         * Only bulbs in states 2, 3 or 4 are looked up. A disconnect is requested only when a
         * cached device exists and reports connected or connecting.
         */
        private void disconnectLightBulbs(List<Device> bulbs){
            for (Device bulb : bulbs) {
                ILBLEDevice device;
                if(bulb.getState() == Device.STATE_CONNECTED || bulb.getState() == Device.STATE_CONNECTING
                        || bulb.getState() == Device.STATE_ACCESS_DENIED){
                    device = ilbleDeviceMap.get(bulb.address);
                }
                else{
                    continue;
                }
                if(device != null && (device.getDeviceState() == ILBLEDevice.DeviceState.CONNECTED || device.getDeviceState() == ILBLEDevice.DeviceState.CONNECTING)){
                    manager.requestDisconnectDevice(bulb.address);
                }
            }
        }

        private boolean onLightBulbScanned(Device bulb) {
            return false;
        }

        private boolean onLightBulbOutOfRange(Device bulb) {
            return false;
        }

        private void onLightBulbConnected(Device bulb) {
            Log.d("ILBLE","LightBulbManager onLightBulbConnected - device: "+bulb);
        }

        private boolean onLightBulbConnectionFailed(Device device, int reason) {
            return false;
        }

    }

    /**
     * On the main thread the toast is shown directly. From any other thread the call is posted to
     * the main looper, where the re-entry takes the direct branch.
     */
    private void postToast(final String msg){
        Looper looper = Looper.myLooper();
        if(looper != null && looper.equals(Looper.getMainLooper())) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    postToast(msg);
                }
            });
        }
    }

}
