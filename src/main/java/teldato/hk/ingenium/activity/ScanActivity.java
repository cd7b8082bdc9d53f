/*
 * Scans for unpaired bulbs, lets the user pick some, and pairs the picked ones one at a time.
 * Discovery runs from onResume to onStop, and each "deviceScan" broadcast reloads the generation
 * one and generation two bulbs into a sectioned list. Tapping a row toggles its bulb id in
 * chosenBulbIds, which keeps tap order. Next pairs the first id, and each devicePaired callback
 * moves on to the id after the one just reported. When the last one succeeds, RenameActivity
 * starts with all chosen ids and this activity finishes.
 */
package teldato.hk.ingenium.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tonicartos.superslim.LayoutManager;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.adapter.ScanRecycleViewAdapter;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.MegamanBleManager;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends MegamanBaseActivity {

    /**
     * scanInfoUpdate assigns new list objects instead of filling these, so each new pair is handed
     * to the adapter through setSingleDevices.
     */
    List<Device> newGen1Bulb = new ArrayList<>();
    List<Device> newGen2Bulb = new ArrayList<>();
    ArrayList<Boolean> isDeviceChosen = new ArrayList<>();
    /**
     * Bulb ids in tap order. This order sets the pairing sequence, and the same list is passed on
     * to RenameActivity.
     */
    private ArrayList<Integer> chosenBulbIds = new ArrayList<>();

    @Bind(R.id.scan_lamp_reload_btn)
    ImageView reloadBtn;

    @Bind(R.id.scan_lamp_clear_btn)
    Button clearBtn;

    @Bind(R.id.scan_lamp_next_btn)
    Button nextBtn;

    @Bind(R.id.scan_lamp_recycle_view)
    RecyclerView recyclerView;

    private ScanRecycleViewAdapter adapter;

    ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        ButterKnife.bind(this);

        initData();
        initView();
        recyclerView.setHasFixedSize(true);
        LayoutManager lm = new LayoutManager(this);
        recyclerView.setLayoutManager(lm);
        adapter = new ScanRecycleViewAdapter(this, newGen1Bulb, newGen2Bulb, chosenBulbIds);
        adapter.setOnItemClickListener(new ScanRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Device bulb = adapter.getDeviceByPosition(position);
                // remove gets an Integer object so ArrayList removes by value; passing the int
                // would remove by index instead.
                if (chosenBulbIds.contains(bulb.bulbId)){
                    chosenBulbIds.remove(Integer.valueOf(bulb.bulbId));
                }else {
                    chosenBulbIds.add(bulb.bulbId);
                }
                adapter.setChosenBulbIds(chosenBulbIds);
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void initData(){
        //need to empty the new bulbs
        Device.deleteUnPairedBulb();
    }

    private void initView(){
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pairing starts only with at least one chosen id. The flag on the shared manager
                // stays set until devicePaired ends the run.
                if (chosenBulbIds.size()==0){
                    Toast.makeText(ScanActivity.this, "Please choose at least one to associate", Toast.LENGTH_SHORT).show();
                }else {
                    MegamanBleManager.getInstance().isPairingBulbs = true;
                    associateDevices(chosenBulbIds.get(0));
                }
            }
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chosenBulbIds.clear();
                adapter.setChosenBulbIds(chosenBulbIds);
                adapter.notifyDataSetChanged();
            }
        });
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the stored unpaired bulbs and empties both sections and the selection;
                // the list refills on the next scan broadcast.
                Device.deleteUnPairedBulb();
                newGen1Bulb.clear();
                newGen2Bulb.clear();
                chosenBulbIds.clear();
                adapter.setSingleDevices(newGen1Bulb,newGen2Bulb);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Discovery starts on every resume but stops only in onStop, so it also runs while the
        // activity is paused but still visible.
        MegamanBleManager.getInstance().startDiscoverDevices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MegamanBleManager.getInstance().stopDiscoverDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void scanInfoUpdate() {
        // Both sections are rebuilt from stored unpaired, undeleted bulbs on every scan broadcast,
        // and the current selection is kept.
        newGen1Bulb = Device.getUnpairedUndeletedBulbs(Device.BULB_GENERATION_ONE);
        newGen2Bulb = Device.getUnpairedUndeletedBulbs(Device.BULB_GENERATION_TWO);
        adapter.setSingleDevices(newGen1Bulb, newGen2Bulb);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps, in tap order, only the chosen ids whose lookup returns a device.
     */
    private ArrayList<Integer> getPairBulbIds() {
        ArrayList<Integer> result = new ArrayList<>();
        for (Integer bulbId:chosenBulbIds){
            Device bulb = Device.getLightBulbByBulbId(bulbId);
            if (bulb!=null){
                result.add(bulb.bulbId);
            }
        }

        return result;
    }

    /**
     * Maps a flat list position to a device, allowing one header row before each section. With 2
     * and 3 bulbs, position 0 is a header, 1 and 2 give gen1[0] and gen1[1], 3 is the second
     * header and yields null, and 4 to 6 give gen2[0] to gen2[2]. With only one section filled,
     * position p gives element p-1. With both empty, the result is null.
     */
    public Device getRealBulb(int posInGrid){
        Device device = null;
        int GenOneSize = newGen1Bulb.size();
        int GenTwoSize = newGen2Bulb.size();

        if (newGen1Bulb.size() > 0 && newGen2Bulb.size() > 0) {

            if (posInGrid > 0 && posInGrid < GenOneSize + 1) {
                device =newGen1Bulb.get(posInGrid-1);
            } else if (posInGrid > GenOneSize + 1 && posInGrid < GenOneSize + GenTwoSize + 2) {
                device =newGen2Bulb.get(posInGrid - GenOneSize - 2);
            }
        } else if (newGen1Bulb.size() == 0 && newGen2Bulb.size() > 0) {
            device =newGen2Bulb.get(posInGrid-1);
        } else if (newGen1Bulb.size() > 0 && newGen2Bulb.size() == 0) {
            device =newGen1Bulb.get(posInGrid-1);
        }
        return device;
    }

    public void associateDevices(int bulbId) {
        Device bulb = Device.getLightBulbByBulbId(bulbId);
        MegamanBleManager.getInstance().pairBulb(bulb);
        // The dialog cannot be cancelled and starts at 0%; associationProgress rewrites its
        // message as progress broadcasts arrive.
        mProgress = ProgressDialog.show(this, null, "Pairing in progress: 0%", false, false);
    }

    @Override
    protected void devicePaired(Device bulb, boolean success, String message) {
        // The old dialog is dismissed first because associateDevices opens a new one for the next
        // bulb.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        int bulbId = bulb.bulbId;
        if (success){
            // With chosen ids [7, 3, 9], a report for 3 pairs 9, and a report for 9 ends the run.
            // If the id is not in the list, indexOf gives -1 and pairing restarts from the first
            // id.
            int index = chosenBulbIds.indexOf(bulbId);
            if (chosenBulbIds.indexOf(bulbId) < chosenBulbIds.size()-1){
                associateDevices(chosenBulbIds.get(index+1));
            }else {
                MegamanBleManager.getInstance().isPairingBulbs = false;
                hideProgress();
                // start the Rename Activity
                startRenameActivity();
                //finish Scan Activity
                finishScanActivity();
            }
        }else{
            // A failure is shown and skipped, and pairing goes on with the next id. If the failed
            // bulb was the last, that bulb is disconnected and this screen stays open without
            // starting RenameActivity.
            if(message != null)
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Get Group Model Num Ids Failed", Toast.LENGTH_SHORT).show();
            int index = chosenBulbIds.indexOf(bulbId);
            if (index < chosenBulbIds.size()-1){
                associateDevices(chosenBulbIds.get(index+1));
            }else {
                MegamanBleManager.getInstance().isPairingBulbs = false;
                MegamanBleManager.getInstance().disconnectBulb(bulb);
            }
        }
    }

    @Override
    protected void associationProgress(int progress) {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.setMessage("Pairing in progress: " + progress + "%");
        }
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void startRenameActivity(){
        Intent intent = new Intent(this,RenameActivity.class);
        intent.putIntegerArrayListExtra("bulbIdList", chosenBulbIds);
        startActivity(intent);
    }

    private void finishScanActivity(){
        finish();
    }

    @Override
    protected ArrayList<String> getBroadcastActions() {
        ArrayList<String> actions = new ArrayList<>();
        actions.add("deviceScan");
        actions.add("devicePairingProgress");
        actions.add("devicePaired");
        return actions;
    }
}
