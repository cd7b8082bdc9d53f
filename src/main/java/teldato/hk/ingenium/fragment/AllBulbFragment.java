/*
 * Shows the saved lamps in a sectioned list, split into generation-one and generation-two lists
 * read from Device, and offers enter and delete actions on each lamp. Data is reloaded on resume,
 * when the fragment is shown again, and on each device callback; reloadData hands the new lists to
 * the adapter. A long press records the row position in posInGrid, and the chosen menu item then
 * uses that position through getRealBulb. Deletion runs from a confirm dialog to a progress
 * spinner to onDeviceReset. Bridge broadcasts update the adapter's connection state.
 */
package teldato.hk.ingenium.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tonicartos.superslim.LayoutManager;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.TutorialActivity;
import teldato.hk.ingenium.adapter.RecycleViewAdapter;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.listener.UpdatedListener;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.Model;

import java.util.ArrayList;
import java.util.List;

public class AllBulbFragment extends MegamanBaseFragment implements UpdatedListener {

    public Fragment mFragment;
    public Context context;
    private ProgressDialog mProgress;
    public String title = "All Lamps";

    RecycleViewAdapter adapter;
    RecyclerView rv;
    /**
     * Row position of the last long-pressed item, set in onCreateContextMenu and read in
     * onContextItemSelected, which receives only the MenuItem and not the view.
     */
    int posInGrid;

    /**
     * These lists must match the ones last given to the adapter, because getRealBulb turns adapter
     * positions into indexes within them.
     */
    List<Device> bulbsV1 = new ArrayList<>();
    List<Device> bulbsV2 = new ArrayList<>();
    private BroadcastReceiver bridgeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        mFragment = this;

        {
            IntentFilter intentFilter = new IntentFilter("connectingBridge");
            intentFilter.addAction("bridgeConnected");
            intentFilter.addAction("bridgeDisonnected");
            // The receiver is registered in onCreate and kept, so onDestroy unregisters it. It uses
            // adapter, which is only assigned in onCreateView, so a broadcast before the view
            // exists would find it null.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bridgeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals("connectingBridge")) {
                        adapter.setBridgeConnectState(RecycleViewAdapter.BridgeConnectState.Connecting);
                    } else if (action.equals("bridgeConnected")) {
                        adapter.setBridgeConnectState(RecycleViewAdapter.BridgeConnectState.Connected);
                    } else if (action.equals("bridgeDisonnected")) {
                        adapter.setBridgeConnectState(RecycleViewAdapter.BridgeConnectState.NotConnected);
                    }
                    adapter.notifyDataSetChanged();
                }
            }, intentFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_all_bulb, container, false);

        mProgress = new ProgressDialog(context);
        rv = (RecyclerView) v.findViewById(R.id.recycle_view);
        rv.setHasFixedSize(true);
        LayoutManager lm = new LayoutManager(context);
        rv.setLayoutManager(lm);

        bulbsV1 = Device.getBulbsOfGeneration(Device.BULB_GENERATION_ONE);
        bulbsV2 = Device.getBulbsOfGeneration(Device.BULB_GENERATION_TWO);
        adapter = new RecycleViewAdapter(getActivity(),mFragment, bulbsV1, bulbsV2);
        rv.setAdapter(adapter);

        return v;
    }

    @Override
    public void onTabChanged() {
        // The tutorial chosen depends on whether any lamp is saved: extra 1 with lamps, 5 without.
        // isFirstTime keys its flag on the same choice, so each variant is shown at most once.
        boolean hasBulb = bulbsV1.size() > 0 || bulbsV2.size() > 0;
        if(isFirstTime(hasBulb)) {
            Intent i = new Intent(getActivity(), TutorialActivity.class);
            i.putExtra("tutoType", hasBulb ? 1 : 5);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bridgeReceiver);
    }

    /**
     * Needs adapter, so it must only run after onCreateView; onResume and the callbacks assume
     * this order.
     */
    public void reloadData() {
        bulbsV1 = Device.getBulbsOfGeneration(Device.BULB_GENERATION_ONE);
        bulbsV2 = Device.getBulbsOfGeneration(Device.BULB_GENERATION_TWO);
        adapter.setSingleDevices(bulbsV1, bulbsV2);
        adapter.notifyDataSetChanged();
    }

    private boolean isFirstTime(boolean hasBulb)
    {
        // Separate keys let the "with lamps" tutorial still show once later, even after the
        // "without lamps" one has been seen.
        String bulbStr = "WithoutBulb";
        if(hasBulb)
            bulbStr = "WithBulb";
        String key = "allBulbFragmentFirst" + bulbStr;
        SharedPreferences preferences = getActivity().getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean(key, false);
        // The flag is set on the first call, so only that call returns true; commit writes it
        // synchronously before returning.
        if (!ranBefore) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.commit();
        }
        return !ranBefore;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isHidden()) {
            reloadData();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The row view's tag holds its adapter position as a decimal string; parseInt throws if a
        // tag is missing or not numeric.
        String idx = (String) v.getTag();
        posInGrid = Integer.parseInt(idx);

        // Create the menu
        Device d = getRealBulb(posInGrid);
        // A connected lamp gets the full menu; otherwise only delete is offered. getRealBulb
        // returns null for header rows, so d is assumed to be a lamp row.
        int resId = d.isConnected() ? R.menu.menu_bulb : R.menu.menu_bulb_delete_only;
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(resId, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_enter:
                enterItem(posInGrid);
                break;
            case R.id.menu_delete:
                // A slave client only gets an alert; deletion is left to the other role.
                if (Model.getInstance().isSlave())
                    Model.getInstance().showSlaveAlert(getActivity());
                else
                    deleteItem(posInGrid);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    public void enterItem(int pos) {
        Device d = getRealBulb(pos);
        if (d != null) {
            Intent i = new Intent(getActivity(), DetailControlActivity.class);
            i.putExtra("bulbId", d.bulbId);
            i.putExtra("fromGroup", false);
            startActivity(i);
        }
    }

    public void deleteItem(int pos) {
        Device d = getRealBulb(pos);
        if (d != null) {
            confirmRemove(d);
        }
    }

    /**
     * Maps an adapter position to a lamp, given one header row before each non-empty section. With
     * 3 generation-one and 2 generation-two lamps, rows are 0 header, 1–3 V1, 4 header, 5–6 V2;
     * position 5 gives 5−3−2=0, the first V2 lamp, and positions 0 and 4 give null.
     */
    public Device getRealBulb(int posInGrid) {
        Device d = null;
        int genOneSize = bulbsV1.size();
        int genTwoSize = bulbsV2.size();

        if(bulbsV1.size() > 0 && bulbsV2.size() > 0) {
            if (posInGrid > 0 && posInGrid < genOneSize + 1) {
                d = bulbsV1.get(posInGrid - 1);
            }else if(posInGrid > genOneSize + 1 && posInGrid < genOneSize + genTwoSize + 2) {
                d = bulbsV2.get(posInGrid - genOneSize - 2);
            }
        }else if(bulbsV1.size() == 0 && bulbsV2.size() > 0) {
            d = bulbsV2.get(posInGrid - 1);
        }else if(bulbsV1.size() > 0 && bulbsV2.size() == 0) {
            d = bulbsV1.get(posInGrid - 1);
        }
        return d;
    }
    
    public void confirmRemove(final Device bulb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(context.getString(R.string.remove_device_alert))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    // The delete request goes to the BLE manager and its result arrives later in
                    // onDeviceReset. The spinner is shown right after the request is sent.
                    public void onClick(DialogInterface dialog, int id) {
                        MegamanBleManager.getInstance().deleteBulb(bulb);
                        showProgress(context.getString(R.string.removing_device));
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDeviceReset(final Device bulb, boolean success) {
        hideProgress();
        if (success) {
            reloadData();
        } else {
            showRemoveBulbFailedDialog(bulb);
            Toast.makeText(getActivity(), getResources().getString(R.string.bulb_delete_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFirmwareNeedUpgrade() {
        reloadData();
    }

    private void showRemoveBulbFailedDialog(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.bulb_delete_failed)
                .setMessage(R.string.bulb_delete_fail_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Drops the lamp only in the app's data even though the device itself was
                        // not reset, then reloads so the row disappears.
                        device.markDeleted();
                        reloadData();
                    }
                })
                .setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    @Override
    protected void onExceededConnectionLimit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.connection_failed_dialog_title)
                .setMessage(R.string.connection_failed_msg_exceed_limit)
                .setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    @Override
    protected void onDevicePaired(Device bulb, boolean success, String errMsg) {
        // On failure a toast is shown only when a message was given; a null errMsg shows nothing.
        if (success) {
            Toast.makeText(getActivity(), "Paired success", Toast.LENGTH_SHORT).show();
        } else if (errMsg != null) {
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress(String msg) {
        mProgress.setMessage(msg);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        // The spinner cannot be dismissed by the user, so it stays until hideProgress runs in
        // onDeviceReset.
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        // The null check covers callbacks that arrive before onCreateView has built the dialog.
        if (mProgress != null && mProgress.isShowing())
            mProgress.dismiss();
    }

    @Override
    public void onDeviceUpdated() {
        reloadData();
    }

    @Override
    protected void onDeviceStateUpdated() {
        reloadData();
    }

    @Override
    protected void onPowChanged(int deviceId, boolean isScene) {
        // For a single lamp, its stored brightness is sent again through the BLE manager; scene
        // power changes are ignored here. d is assumed to exist for deviceId.
        if (!isScene) {
            Device d = Device.getBulb(deviceId);
            MegamanBleManager.getInstance().changeBulbBrightness(d, d.getBrightness(), false);
        }
    }
}
