/*
 * Routes bulb and group commands to the generation-one manager (GenOneBleManager) or the mesh
 * manager (ServiceManager), saves the resulting Device or Group state, and reports results to the
 * UI as local broadcasts. Single bulbs are routed by their generation field. Group commands check
 * which generations the group holds and may go to both managers. Brightness and color commands are
 * throttled per id with timestamp maps unless forced. Callbacks such as onPaired, onBulbReset and
 * notifyTimerSet save their result and then broadcast it. startup registers the
 * foreground/background receiver that stop later unregisters.
 */
package teldato.hk.ingenium.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.Timer;

import java.util.ArrayList;
import java.util.HashMap;

public class MegamanBleManager {
    /**
     * When true, shouldSendBrightnessCmd skips the time check and allows every command.
     */
    private static final boolean enableContinuousBrightnessCmd = false;
    private static final boolean enableContinuousColorCmd = false;
    private static MegamanBleManager megamanBleManager;
    private static final String TAG = "MegamanBleManager";
    private static final int brightnessCmdCount = 5;
    private static final int colorCmdCount = 3;
    /**
     * Minimum gap in milliseconds between brightness commands for one id. The check is a strict
     * greater-than, so a command exactly 200 ms after the last allowed one is dropped.
     */
    private static final long BRIGHTNESS_CMD_RESEND_ALLOW_INTERVAL = 200;
    private static final long COLOR_CMD_RESEND_ALLOW_INTERVAL = 200;

    /**
     * Holds the time in milliseconds of the last allowed brightness command per id. Bulb ids from
     * changeBulbBrightness and group ids from the group methods share this one map, so equal
     * numbers share one timestamp.
     */
    public HashMap<Integer, Long> brightnessTime = new HashMap<>();

    /**
     * Holds the same kind of timestamps for color commands, kept apart from brightness so the two
     * are throttled independently.
     */
    public HashMap<Integer, Long> colorTime = new HashMap<>();


    private boolean applicationIsInForeground;

    /**
     * Registered in startup. On background it clears the flag and drops every connection. On
     * foreground it reconnects only the mesh service; generation-one bulbs are not reconnected
     * here.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("applicationEnterBackground")) {
                applicationIsInForeground = false;
                disconnectAll();
            } else if (action.equals("applicationEnterForeground")) {
                applicationIsInForeground = true;
                ServiceManager.getInstance().connect();
            }
        }
    };

    /**
     * Created on the first call and reused after that.
     */
    public static MegamanBleManager getInstance() {
        if (megamanBleManager == null) {
            megamanBleManager = new MegamanBleManager();
        }
        return megamanBleManager;
    }

    public boolean isPairingBulbs = false;

    private boolean isAllTimerSuccess = true;
    private boolean hasPendingGenTwoTimer = false;
    private boolean hasPendingGenOneTimer = false;

    /**
     * Generation-one bulbs go to GenOneBleManager; any other generation value goes to
     * ServiceManager.
     */
    private BaseBulbManager managerForBulb(Device bulb) {
        return ((bulb.generation==Device.BULB_GENERATION_ONE) ? GenOneBleManager.getInstance() : ServiceManager.getInstance());
    }

    public void pairBulb(Device bulb) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.pairBulb(bulb);
    }

    public void turnOnBulb(Device bulb) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.turnOnBulb(bulb);
        // The power state is saved right after the command is handed off, since no acknowledgement
        // is returned to this method; it records the request.
        bulb.setPowerState(Device.POWER_ON);
        bulb.save();
    }

    public void turnOffBulb(Device bulb) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.turnOffBulb(bulb);
        bulb.setPowerState(Device.POWER_OFF);
        bulb.save();
    }

    public void changeBulbBrightness(Device bulb, float brightness, boolean resendForce) {
        // Example: the last allowed send was at t=1000 and a forced call comes at t=1100. The
        // check returns false and keeps 1000, but the command is still sent. An unforced call at
        // t=1250 then passes because 250 > 200.
        boolean allowSendCmd = shouldSendBrightnessCmd(bulb.bulbId);
        if (!allowSendCmd && !resendForce)
            return;
        Log.d("MegamanBleManager", String.format("change brightness : %.2f", brightness));
        if (brightness == 0)
            Log.d("MegamanBleManager", "zero!");
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.changeBulbBrightness(bulb, brightness);
        bulb.setBrightness(brightness);
        bulb.save();
    }

    private boolean shouldSendBrightnessCmd(int id) {
        if (enableContinuousBrightnessCmd)
            return true;
        Long time = brightnessTime.get(id);
        Long cur = System.currentTimeMillis();
        // Example: for id 7 the first call at t=5000 finds null, stores 5000 and allows. A call at
        // 5150 gives 150 and is rejected, leaving 5000. A call at 5201 gives 201, is allowed and
        // stores 5201.
        if (time == null || cur - time > BRIGHTNESS_CMD_RESEND_ALLOW_INTERVAL) {
            brightnessTime.put(id, cur);
            return true;
        }
        return  false;
    }

    private boolean shouldSendColorCmd(int id) {
        if (enableContinuousColorCmd)
            return true;
        Long time = colorTime.get(id);
        Long cur = System.currentTimeMillis();
        if (time == null || cur - time > COLOR_CMD_RESEND_ALLOW_INTERVAL) {
            colorTime.put(id, cur);
            return true;
        }
        return false;
    }

    public void deleteBulb(Device bulb) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.resetBulb(bulb);
    }

    /**
     * Each generation-one manager gets both a turn-on and a brightness command. The mesh side gets
     * only a brightness command at the group's stored level.
     */
    public void turnOnGroup(Group group) {
        boolean genOne = group.hasGenOneBulb();
        boolean genTwo = group.hasMeshBulb();

        // The stored brightness is reused so the bulbs come back at their last level.
        float brightness = group.getBrightness();
        if (genOne) {
            GenOneBleManager.getInstance().turnOnGroup(group);
            GenOneBleManager.getInstance().changeGroupBrightness(group, brightness);
        }
        if (genTwo) {
            ServiceManager.getInstance().changeGroupBrightness(group, brightness);
        }
        group.updateBulbsPowerStateAndBrightness(Device.POWER_ON, brightness);
    }

    /**
     * Type 1 is the only type that also drives generation-one bulbs; every listed type goes to the
     * mesh side and the stored state for that type is updated.
     */
    public void turnOnGroup(Group group, int... deviceTypes) {
        boolean hasTwo = group.hasMeshBulb();
        for (int type : deviceTypes) {
            // The brightness is read per type, so each bulb type returns to its own level.
            float brightness = group.getBrightness(type);
            if (type == Device.BulbTypeSTDWhite) {
                boolean hasOne = group.hasGenOneBulb();
                if (hasOne) {
                    GenOneBleManager.getInstance().turnOnGroup(group);
                    GenOneBleManager.getInstance().changeGroupBrightness(group, brightness);
                }
            }
            if (hasTwo) {
                ServiceManager.getInstance().turnOnGroup(group, type);
            }
            group.updateBulbsPowerStateAndBrightness(type, Device.POWER_ON, brightness);
        }
    }

    public void turnOffGroup(Group group) {
        boolean hasOne = group.hasGenOneBulb();
        boolean hasTwo = group.hasMeshBulb();
        if (hasOne) GenOneBleManager.getInstance().turnOffGroup(group);
        if (hasTwo) ServiceManager.getInstance().turnOffGroup(group);
        // Stored power state is set for the whole group whichever managers were called.
        group.updateBulbsPowerState(Device.POWER_OFF);
    }

    public void turnOffGroup(Group group, int... deviceTypes) {
        boolean hasTwo = group.hasMeshBulb();
        for (int type : deviceTypes) {
            if (type == Device.BulbTypeSTDWhite) {
                boolean hasOne = group.hasGenOneBulb();
                if (hasOne) {
                    GenOneBleManager.getInstance().turnOffGroup(group);
                }
            }
            if (hasTwo) {
                ServiceManager.getInstance().turnOffGroup(group, type);
            }
            group.updateBulbsPowerState(type, Device.POWER_OFF);
        }
    }

    /**
     * The throttle key is the group id, read from the same map that bulb ids use.
     */
    public void changeGroupBrightness(Group group, float brightness, boolean forceResend) {
        boolean allowSendCmd = shouldSendBrightnessCmd(group.getgId());
        if (!allowSendCmd && !forceResend)
            return;
        boolean hasOne = group.hasGenOneBulb();
        boolean hasTwo = group.hasMeshBulb();
        if (hasOne) {
            GenOneBleManager.getInstance().changeGroupBrightness(group, brightness);
        }
        if (hasTwo) {
            ServiceManager.getInstance().changeGroupBrightness(group, brightness);
        }
        group.updateBulbsBrightness(brightness);
    }

    /**
     * Generation-one bulbs follow only type 1; mesh bulbs get the type passed in.
     */
    public void changeGroupBrightness(Group group, int deviceType, float brightness, boolean forceResend) {
        boolean allowSendCmd = shouldSendBrightnessCmd(group.getgId());
        if (!allowSendCmd && !forceResend)
            return;
        boolean hasTwo = group.hasMeshBulb();
        if (deviceType == Device.BulbTypeSTDWhite) {
            boolean hasOne = group.hasGenOneBulb();
            if (hasOne) {
                GenOneBleManager.getInstance().changeGroupBrightness(group, brightness);
            }
        }
        if (hasTwo) {
            ServiceManager.getInstance().changeGroupBrightness(group, deviceType, brightness);
        }
        // Only bulbs of deviceType get the new brightness in storage.
        group.updateBulbsBrightness(deviceType, brightness);
    }

    public void addBulbToGroup(Device bulb, Group group) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.addBulbToGroup(bulb, group);
    }

    public void removeBulbFromGroup(Device bulb, Group group) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.removeBulbFromGroup(bulb, group);
    }

    public void deleteGroup(Group group) {

    }

    /**
     * The scene goes to both managers without any check of which generations it contains.
     */
    public void applyScene(Scene scene) {
        GenOneBleManager.getInstance().applyScene(scene);
        ServiceManager.getInstance().applyScene(scene);
    }

    /**
     * Routed by the bulb's generation like the other single-bulb calls.
     */
    public void getGroupModelNumIds(Device bulb) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.getGroupModelNumIds(bulb);
    }

    /**
     * The timer list goes to whichever manager handles the bulb's generation.
     */
    public void sendTimer(Device bulb, ArrayList<Timer> timerList) {
        BaseBulbManager bleManager = managerForBulb(bulb);
        bleManager.setTimer(bulb, timerList);
    }

    /**
     * The mesh pending flag is set before sending so that notifyTimerSet waits for it. Generation-one
     * bulbs take their timers from GenOneTimerActivity, so none is awaited here.
     */
    public void sendGroupTimer(Group group, int channel) {
        boolean hasTwo = group.hasMeshBulb();
        if (hasTwo) {
            hasPendingGenTwoTimer = true;
            ServiceManager.getInstance().setGroupTimer(group, channel);
        }
    }

    /**
     * Only type 4 bulbs receive a color. White is still sent, but the stored RGB is left
     * unchanged.
     */
    public void setRGBColor(Device bulb, int color, boolean forceResend) {
        boolean allowSendCmd = shouldSendColorCmd(bulb.bulbId);
        if (!(allowSendCmd || forceResend))
            return;
        // For any other type nothing is sent, but shouldSendColorCmd has already stored the
        // timestamp, so throttling still applies.
        int bulbType = bulb.getType();
        if (bulbType == Device.BulbTypeRGBW) {
            ServiceManager.getInstance().setRGBColor(bulb, color);
            // Pure white is sent but never saved.
            if (color != Color.WHITE) {
                bulb.setRed(Color.red(color));
                bulb.setGreen(Color.green(color));
                bulb.setBlue(Color.blue(color));
                bulb.save();
            }
        }
    }

    /**
     * Same rules as the bulb version. The throttle key is the group id in colorTime, and only
     * ServiceManager receives the color.
     */
    public void setRGBColor(Group group, int deviceType, int color, boolean forceResend) {
        boolean allowSendCmd = shouldSendColorCmd(group.getgId());
        if (!(allowSendCmd || forceResend))
            return;
        if (deviceType == Device.BulbTypeRGBW) {
            ServiceManager.getInstance().setRGBColor(group, deviceType, color);
            if (color != Color.WHITE) {
                group.updateBulbsRGB(color);
            }
        }
    }

    /**
     * Connection goes only through GenOneBleManager, with no generation check, unlike
     * disconnectBulb.
     */
    public void connectBulb(Device bulb) {
        GenOneBleManager.getInstance().connectLightBulb(bulb);
    }

    public void disconnectBulb(Device bulb) {
        if (bulb.generation == Device.BULB_GENERATION_ONE) {
            GenOneBleManager.getInstance().disconnectLightBulb(bulb);
        }
    }

    public void queryIfScanned(Device bulb) {

    }

    public void connectGroup(Group group) {
        GenOneBleManager.getInstance().connectGroup(group);
    }

    public void disconnectGroup(Group group) {
        GenOneBleManager.getInstance().disconnectGroup(group);
    }

    /**
     * On success the bulb is marked deleted before the broadcast. The broadcast carries bulbId and
     * result in both cases.
     */
    public void onBulbReset(Device bulb, boolean result, Context context) {
        if (result) {
            bulb.markDeleted();
        }
        Intent intent = new Intent("deviceReset");
        intent.putExtra("bulbId", bulb.bulbId);
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The bulb–group link is saved only on success, while receivers get the broadcast either way.
     */
    public void onBulbAddedToGroup(Device bulb, Group group, int groupIdx, Context context, boolean result) {
        if (result) {
            LightGroup.saveLightGroup(bulb, group, groupIdx);
        }

        Intent intent = new Intent("bulbAddedToGroup");
        intent.putExtra("bulbId", bulb.bulbId);
        intent.putExtra("groupId", group.getgId());
        intent.putExtra("result", result);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onBulbRemovedFromGroup(Device bulb, Group group, int groupIdx, Context context, boolean result) {
        LightGroup.removeLightGroup(bulb, group);

        Intent intent = new Intent("bulbRemovedFromGroup");
        intent.putExtra("bulbId", bulb.bulbId);
        intent.putExtra("groupId", group.getgId());
        intent.putExtra("result", result);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void groupUpdated(int uuidHash, boolean result, String errorMessage, Context context) {
        Intent intent = new Intent("groupUpdated");
        // The lamp whose groups were updated, by uuidHash, as the receivers read it.
        intent.putExtra("uuidHash", uuidHash);
        intent.putExtra("result", result);
        intent.putExtra("message", errorMessage);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The scan starts before the scan-info checker, and stopDiscoverDevices undoes them in reverse
     * order.
     */
    public void startDiscoverDevices() {
        // discover light
        ServiceManager.getInstance().discoverDevices(true);
        ServiceManager.getInstance().startCheckingScanInfo();
    }

    public void stopDiscoverDevices() {
        ServiceManager.getInstance().stopCheckingScanInfo();
        ServiceManager.getInstance().discoverDevices(false);
    }

    public void notifyBridgeConnected(Context context) {
        Intent intent = new Intent("bridgeConnected");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void notifyBridgeDisconnected(Context context) {
        Intent intent = new Intent("bridgeDisonnected");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * On success the paired flag is saved first. Then controllers get controller settings and
     * every other type gets timers. The devicePaired broadcast goes out for success and failure
     * alike.
     */
    public void onPaired(int bulbId, boolean result, String message, Context context) {
        if (result) {
            final Device bulb = Device.getLightBulbByBulbId(bulbId);
            bulb.setIsPaired(true);
            bulb.save();

            // types 5 and 11 are controllers rather than bulbs
            int btype = bulb.getType();
            if (btype == Device.BulbTypeController || btype == Device.BulbTypeController2) {
                bulb.initControllerSettings();
            } else {
                bulb.initTimers();
            }
        }

        Intent intent = new Intent("devicePaired");
        intent.putExtra("bulbId", bulbId);
        intent.putExtra("result", result);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void postPairingProgress(int bulbId, int progress, Context context) {
        Intent intent = new Intent("devicePairingProgress");
        intent.putExtra("progress", progress);
        intent.putExtra("bulbId", bulbId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The BLE feature check only gates starting the managers. The foreground flag and the receiver
     * are set up either way, so stop still has a receiver to unregister.
     */
    public void startup(Context ctx) {
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "Support BLUETOOTH_LE");
            GenOneBleManager.getInstance().startup(ctx);
            ServiceManager.getInstance().connect();
        } else {
            Log.d(TAG, "NOT Support BLUETOOTH_LE");
        }
        // Starts true here, and the receiver changes it on later lifecycle broadcasts.
        applicationIsInForeground = true;
        IntentFilter intentFilter = new IntentFilter("applicationEnterBackground");
        intentFilter.addAction("applicationEnterForeground");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Stops the mesh service, unbinds the generation-one manager, and removes the receiver added
     * in startup.
     */
    public void stop(Context context) {
        ServiceManager.getInstance().destroy();
        GenOneBleManager.getInstance().unbindILBLEManager(context);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Called by the receiver when the app goes to the background.
     */
    public void disconnectAll() {
        ServiceManager.getInstance().disconnect();
        GenOneBleManager.getInstance().disconnectAllLightBulbs();
    }

    public void notifyStateUpdate(Context context) {
        Intent intent = new Intent("deviceStateUpdated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void scannedDeviceUpdated(Context context) {
        Intent intent = new Intent("deviceScan");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each report clears the pending flag for its generation and ANDs its result into
     * isAllTimerSuccess. Example: sendGroupTimer sets the mesh flag, and a mesh report with false
     * arrives; no flag is left pending, so timerSet=false is broadcast. If another flag were still
     * pending, the call would only record the result.
     */
    public void notifyTimerSet(Context context, boolean result, boolean isGenOne) {

        if (isGenOne) {
            hasPendingGenOneTimer = false;
        } else {
            hasPendingGenTwoTimer = false;
        }
        isAllTimerSuccess = (isAllTimerSuccess && result);

        if (!hasPendingGenTwoTimer && !hasPendingGenOneTimer) {
            Intent intent = new Intent("timerSet");
            intent.putExtra("timerSet", isAllTimerSuccess);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // Resets the state so the next batch of timers starts as all-successful with nothing
            // pending.
            isAllTimerSuccess = true;
            hasPendingGenTwoTimer = false;
            hasPendingGenOneTimer = false;
        }
    }

    /**
     * Returns false between a background broadcast and the next foreground one, and true from
     * startup until then.
     */
    public boolean isAppInForeground() {
        return applicationIsInForeground;
    }

}
