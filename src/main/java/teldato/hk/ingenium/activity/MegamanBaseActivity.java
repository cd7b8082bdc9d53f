/*
 * Turns local broadcasts about bulb, group and timer events into calls on overridable hook
 * methods. When listenToBleBroadcast is true, onCreate registers one receiver for six fixed
 * actions plus whatever getBroadcastActions returns, and onDestroy unregisters it. The receiver
 * reads each intent's extras and resolves any ids to a Device or Group through static lookups. It
 * then calls the matching hook; most hooks have empty bodies, so a subclass overrides only the
 * events it needs.
 */
package teldato.hk.ingenium.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;

import java.util.ArrayList;

public class MegamanBaseActivity extends FragmentActivity {

    //the default value for all subclass is true, if the subclass don't need to listen to the broadcast, then set it to false;
    protected boolean listenToBleBroadcast = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read only here, so a subclass must set it before this super.onCreate call
        // runs, for example in a field initializer.
        if(listenToBleBroadcast){
            IntentFilter filter = new IntentFilter();
            filter.addAction("deviceReset");
            filter.addAction("bulbAddedToGroup");
            filter.addAction("bulbRemovedFromGroup");
            filter.addAction("groupUpdated");
            filter.addAction("deviceStateUpdated");
            filter.addAction("timerSet");
            // add all other actions of filters from child
            ArrayList<String> otherActions = getBroadcastActions();
            for (String action:otherActions){
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    protected ArrayList<String> getBroadcastActions(){
        return new ArrayList<>();
    }


    /**
     * Broadcasts Methods
     */


    protected void timerSet(boolean success){

    }

    /**
     * The hooks below get values already resolved from intent extras, and each looked-up Device or
     * Group is passed on as returned, with no null check.
     */
    protected void devicePaired(Device bulb, boolean result, String message){

    }

    protected void associationProgress(int progress){

    }

    protected void scanInfoUpdate(){

    }

    /**
     * This is private, so subclasses cannot override it, and the event is only logged.
     */
    private void onExceededConnectionLimit(){
        Log.d("temp","EXCEED_CONNECTION_LIMIT");
    }

    protected void onGroupUpdated(Device bulb, boolean success, String message){

    }

    protected void onBulbAddedToGroup(Device bulb, Group group, boolean result){

    }

    protected void onBulbRemovedFromGroup(Device bulb, Group group){

    }

    protected void onDeviceReset(Device bulb, boolean result){

    }

    protected void onDeviceStateUpdate(){

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing id extra becomes -1 and is passed to the lookup unchanged. result defaults
            // to true here and for devicePaired, but to false for the group results.
            if(action.equals("deviceReset")) {
                int bulbId = intent.getIntExtra("bulbId", -1);
                Device bulb = Device.getLightBulbByBulbId(bulbId);
                boolean result = intent.getBooleanExtra("result", true);
                onDeviceReset(bulb, result);
            } else if(action.equals("bulbAddedToGroup")){
                int bulbId = intent.getIntExtra("bulbId", -1);
                Device bulb = Device.getLightBulbByBulbId(bulbId);
                int groupId = intent.getIntExtra("groupId", -1);
                Group group = Group.getGroup(groupId);
                boolean result = intent.getBooleanExtra("result", false);
                onBulbAddedToGroup(bulb, group, result);
            } else if(action.equals("bulbRemovedFromGroup")){
                int bulbId = intent.getIntExtra("bulbId", -1);
                Device bulb = Device.getLightBulbByBulbId(bulbId);
                int groupId = intent.getIntExtra("groupId", -1);
                Group group = Group.getGroup(groupId);
                onBulbRemovedFromGroup(bulb, group);
            } else if(action.equals("groupUpdated")){
                // Unlike the other bulb events, this one identifies the bulb by a uuid hash rather
                // than its bulb id.
                int uuidHash = intent.getIntExtra("uuidHash", -1);
                Device bulb = Device.getLightBulbByUuidHash(uuidHash);
                boolean result = intent.getBooleanExtra("result", false);
                String message = intent.getStringExtra("message");
                onGroupUpdated(bulb, result, message);
            } else if(action.equals("deviceStateUpdated")){
                onDeviceStateUpdate();
            } else if(action.equals("exceedConnectionLimit")){
                onExceededConnectionLimit();
            } else if (action.equals("deviceScan")){
                scanInfoUpdate();
            } else if(action.equals("devicePairingProgress")){
                int progress = intent.getIntExtra("progress", 0);
                associationProgress(progress);
            } else if(action.equals("devicePaired")){
                int bulbId = intent.getIntExtra("bulbId", -1);
                Device bulb = Device.getLightBulbByBulbId(bulbId);
                boolean result = intent.getBooleanExtra("result", true);
                String message = intent.getStringExtra("message");
                devicePaired(bulb, result, message);
            } else if(action.equals("timerSet")){
                // A missing extra counts as success.
                boolean timerSet = intent.getBooleanExtra("timerSet", true);
                timerSet(timerSet);
            }
        }
    };
}
