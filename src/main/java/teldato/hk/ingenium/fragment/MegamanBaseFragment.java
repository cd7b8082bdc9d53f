/*
 * Gives fragments a shared way to react to device events sent over LocalBroadcastManager. onCreate
 * registers one receiver for a fixed set of action strings. The receiver reads each intent's
 * extras and calls a protected hook that does nothing here. For reset and pairing events it first
 * looks up the Device by its bulb id. Subclasses override only the hooks they need, and onDestroy
 * unregisters the same receiver instance.
 */
package teldato.hk.ingenium.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import teldato.hk.ingenium.database.Device;

public class MegamanBaseFragment extends Fragment {
    /**
     * Read only in onCreate, so a subclass must set it to false before then, for example in its
     * constructor or a field initializer, to skip registration.
     */
    protected boolean listenToBleBroadcast = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (listenToBleBroadcast) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("deviceReset");
            filter.addAction("deviceStateUpdated");
            filter.addAction("groupModelNumIds");
            filter.addAction("powerState");
            filter.addAction("exceedConnectionLimit");
            filter.addAction("timerSet");
            filter.addAction("devicePaired");
            filter.addAction("firmwareUpgrade");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so onTabChanged is called before the receiver is
        // registered.
        onTabChanged();
    }

    public void onTabChanged() {

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Dispatches by action. A missing bulbId extra becomes -1 and is still passed to the lookup.
     * "groupModelNumIds" is in the filter but matches no branch, so it calls no hook.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("deviceReset")) {
                int bulbId = intent.getIntExtra("bulbId", -1);
                Device device = Device.getLightBulbByBulbId(bulbId);
                // A missing result extra counts as success, unlike the timerSet flag below, which
                // defaults to false.
                boolean success = intent.getBooleanExtra("result", true);
                onDeviceReset(device, success);
            } else if  (action.equals("deviceStateUpdated")) {
                onDeviceStateUpdated();
            }  else if (action.equals("powerState")) {
                int deviceId = intent.getIntExtra("deviceId", -1);
                boolean isScene = intent.getBooleanExtra("isScene", false);
                onPowChanged(deviceId, isScene);
            } else if (action.equals("exceedConnectionLimit")) {
                onExceededConnectionLimit();
            } else if (action.equals("timerSet")) {
                // The success flag travels under the same key as the action name.
                boolean success = intent.getBooleanExtra("timerSet", false);
                onTimerSet(success);
            } else if (action.equals("devicePaired")) {
                int bulbId = intent.getIntExtra("bulbId", -1);
                Device device = Device.getLightBulbByBulbId(bulbId);

                boolean success = intent.getBooleanExtra("result", true);
                String message = intent.getStringExtra("message");
                onDevicePaired(device, success, message);
            } else if (action.equals("firmwareUpgrade")){
                onFirmwareNeedUpgrade();
            }
        }
    };

    protected void onExceededConnectionLimit() {

    }

    protected void onDeviceReset(Device device, boolean success) {

    }

    protected void onDeviceStateUpdated() {

    }

    protected void onPowChanged(int deviceId, boolean isScene) {

    }

    protected void onTimerSet(boolean success) {

    }

    protected void onDevicePaired(Device device, boolean success, String message) {

    }

    protected void onFirmwareNeedUpgrade(){

    }
}
