/*
 * Lets the user tick which bulbs belong to a group or, when the fromGroup extra is false, to a
 * scene, and then applies only the differences. initData loads the bulb lists and marks the
 * current members. The add button compares the ticks with that starting state and fills the
 * parallel lists updateIsAdd and updateDevices, and currentNum walks them one device at a time.
 * Scene changes are written directly and the walk recurses straight through. Group changes go
 * through MegamanBleManager, and each next device is sent only from the add, remove or update
 * callbacks. When the list is used up, the ticks are reset from storage and the activity finishes.
 */
package teldato.hk.ingenium.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.tonicartos.superslim.LayoutManager;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.adapter.ScanRecycleViewAdapter;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.model.MegamanBleManager;

import java.util.ArrayList;
import java.util.List;

public class SelectBulbsActivity extends MegamanBaseActivity {
    @Bind(R.id.group_add_lamps_gridview) RecyclerView addLampGrid;
    @Bind(R.id.group_add_lamps_add_btn) TextView addBtn;
    @Bind(R.id.header_text) TextView header_text;
    ScanRecycleViewAdapter adapter;
    Group group;
    Scene scene;
    /**
     * Gen-1 and gen-2 bulbs in display order. getAllBulbsArray joins them, and positions in that
     * joined list are what originalDevice stores.
     */
    List<Device> newGen1Bulb = new ArrayList<>();
    List<Device> newGen2Bulb = new ArrayList<>();
    /**
     * Bulb ids currently ticked. The same list is handed to the adapter, which draws each cell's
     * tick from it.
     */
    ArrayList<Integer> chosenBulbIds= new ArrayList<>();
    ArrayList<Integer> unchosenBulbIds= new ArrayList<>();
    /**
     * Positions in getAllBulbsArray of the bulbs that were members when the screen opened, not
     * bulb ids.
     */
    ArrayList<Integer> originalDevice = new ArrayList<>();
    /**
     * Parallel to updateDevices: true means add that device and false means remove it.
     */
    ArrayList<Boolean> updateIsAdd = new ArrayList<>();
    ArrayList<Device> updateDevices = new ArrayList<>();
    private ArrayList<Integer> updateGroups = new ArrayList<>();
    /**
     * Index into updateDevices of the device being processed. sendSceneUpdate, the skip paths of
     * sendGroupUpdate and the group callbacks advance it.
     */
    private int currentNum = 0;
    /**
     * Read from the fromGroup extra, which defaults to true, and selects group mode or scene mode.
     */
    Boolean fromGroup;
    int groupId;
    int sceneId;
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_groups);
        ButterKnife.bind(this);
        // initData must run first. It sets fromGroup, which initViews unboxes, and it replaces
        // the bulb lists, so the adapter below has to be built afterwards to see the loaded lists.
        initData();
        initViews();

        addLampGrid.setHasFixedSize(true);
        LayoutManager lm = new LayoutManager(this);
        addLampGrid.setLayoutManager(lm);
        adapter = new ScanRecycleViewAdapter(this, newGen1Bulb, newGen2Bulb, chosenBulbIds);
        addLampGrid.setAdapter(adapter);
        adapter.setOnItemClickListener(new ScanRecycleViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Device device = adapter.getDeviceByPosition(position);
                if(chosenBulbIds.contains(device.bulbId)){
                    // Removes by position through indexOf, because ArrayList<Integer>.remove with
                    // an int argument would treat the bulb id as an index.
                    chosenBulbIds.remove(chosenBulbIds.indexOf(device.bulbId));
                }else{
                    chosenBulbIds.add(device.bulbId);
                }
                adapter.setChosenBulbIds(chosenBulbIds);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        mProgress = new ProgressDialog(this);
        if(!fromGroup)
            header_text.setText(getString(R.string.scene_add_lamps_select));
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Diffs the ticks against the starting membership. Example: bulbs [A, B, C] with A
                // and B originally in (originalDevice [0, 1]) and B and C ticked give
                // updateDevices [A, C] and updateIsAdd [false, true]. Unchanged bulbs add nothing.
                List<Device> allBulbs = getAllBulbsArray();
                for (int i = 0; i < allBulbs.size(); i++) {
                    Device bulb = allBulbs.get(i);
                    boolean wasInGroup = originalDevice.contains(i);
                    boolean shouldAddToGroup = chosenBulbIds.contains(bulb.bulbId);
                    if (shouldAddToGroup && (!wasInGroup)) {
                        updateIsAdd.add(true);
                        updateDevices.add(allBulbs.get(i));
                    } else if (!shouldAddToGroup && wasInGroup) {
                        updateIsAdd.add(false);
                        updateDevices.add(allBulbs.get(i));
                    }
                }
                if (fromGroup) {
                    // When no group id was passed in, the group is created here at confirm time
                    // and its id is kept in groupId.
                    if (group == null) {
                        group = Group.createNewGroup();
                        groupId = group.getgId();
                    }
                    updateDeviceInGroup();
                }else{
                    if(scene==null){
                        scene = Scene.createNewScene();
                        sceneId = scene.getSceneId();
                    }
                    updateDeviceInScene();
                }
            }
        });
    }

    /**
     * Builds a fresh list with gen-1 bulbs first, then gen-2. resetDeviceChosen and the add button
     * must both see this same order, because originalDevice stores positions in it.
     */
    private List<Device> getAllBulbsArray() {
        ArrayList<Device> allBulbs = new ArrayList<>();
        allBulbs.addAll(newGen1Bulb);
        allBulbs.addAll(newGen2Bulb);
        return allBulbs;
    }

    private void initData() {
        Intent intent = getIntent();
        // -1 marks an absent id. In that case group or scene stays null until the add button
        // creates one.
        groupId = intent.getIntExtra("groupId", -1);
        sceneId = intent.getIntExtra("sceneId", -1);
        fromGroup = intent.getBooleanExtra("fromGroup", true);
        newGen1Bulb = Device.getBulbsOfGeneration(Device.BULB_GENERATION_ONE);
        newGen2Bulb = Device.getBulbsOfGenerationExceptTypes(Device.BULB_GENERATION_TWO, Device.BulbTypeController, Device.BulbTypeController2);
        // Needs newGen1Bulb and newGen2Bulb already loaded, since membership is matched against
        // their concatenation.
        resetDeviceChosen();
        if (groupId != -1)
            group = Group.getGroup(groupId);
        if(sceneId != -1){
            scene = Scene.getScene(sceneId);
        }
    }

    /**
     * Rebuilds the starting state from storage. It empties the pending change lists, then ticks
     * every member bulb and records its position. The group id wins when both ids are set, and
     * with neither id nothing is ticked. Membership is tested with List.contains, so it depends on
     * Device equality.
     */
    private void resetDeviceChosen() {
        chosenBulbIds.clear();
        originalDevice.clear();
        updateIsAdd.clear();
        updateDevices.clear();
        List<Device> bulbsInGroup = new ArrayList<>();
        if(groupId != -1){
            bulbsInGroup = LightGroup.getBulbListInGroup(groupId);
        }else if(sceneId != -1){
            for(SceneSettingInfo sceneSettingInfo: SceneSettingInfo.getAllSceneSettingInScene(sceneId)){
                bulbsInGroup.add(sceneSettingInfo.getBulb());
            }
        }
        List<Device> allBulbs = getAllBulbsArray();
        for (int i = 0; i < allBulbs.size(); i++) {
            Device device = allBulbs.get(i);
            boolean isInGroup = bulbsInGroup.contains(device);
            if (isInGroup) {
                chosenBulbIds.add(device.bulbId);
                originalDevice.add(i);
            }
        }
    }

    /**
     * Starts the group walk at index 0. With no changes it shows the created toast and closes at
     * once.
     */
    private void updateDeviceInGroup() {
        if (updateIsAdd.size() > 0) {
            currentNum = 0;
            Device device = updateDevices.get(0);
            sendGroupUpdate(device, updateIsAdd.get(0));
        } else {
            Toast.makeText(this, "New Group Created!", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    private void updateDeviceInScene() {
        if (updateIsAdd.size() > 0) {
            currentNum = 0;
            Device device = updateDevices.get(0);
            sendSceneUpdate(device, updateIsAdd.get(0));
        } else {
            if(getIntent().getIntExtra("sceneId", -1) == -1)
                Toast.makeText(this, "New Scene Created!", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Compares the wanted state with the device's stored group ids. When a request is needed, it
     * shows a blocking spinner and returns, and the add or remove callback continues the walk.
     * When the device already matches, it toasts, moves straight to the next entry by recursing,
     * and after the last entry resets the ticks and finishes.
     */
    private void sendGroupUpdate(Device device, boolean addOrRemove) {
        List<Integer> existingGroupMembership = device.getGroupIds();
        if (existingGroupMembership.contains(group.getgId())) {
            if (!addOrRemove) {
                showProgress("Remove " + updateDevices.get(currentNum).getName() + " from group...");
                removeBulbFromGroup(device);
            }else{
                Toast.makeText(this, updateDevices.get(currentNum).getName() + " is already in this group", Toast.LENGTH_SHORT).show();
                currentNum++;
                if (currentNum < (updateDevices.size())) {
                    sendGroupUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
                } else {
                    currentNum = 0;
                    resetDeviceChosen();
                    finishAddGroup();
                }
            }
        } else {
            if (addOrRemove){
                showProgress("Add " + updateDevices.get(currentNum).getName() + " to group...");
                addBulbToGroup(device);
            }else{
                Toast.makeText(this, "This device is already removed from this group", Toast.LENGTH_SHORT).show();
                currentNum++;
                if (currentNum < updateDevices.size()) {
                    sendGroupUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
                } else {
                    currentNum = 0;
                    resetDeviceChosen();
                    finishAddGroup();
                }
            }
        }
    }

    /**
     * Same walk as sendGroupUpdate, but scene rows are written directly. Every entry is therefore
     * handled in one recursive pass with no callback. Devices already in the wanted state are only
     * toasted.
     */
    private void sendSceneUpdate(Device device, boolean addOrRemove) {
        List<Integer> existingSceneMembership = device.getSceneIds();
        if (existingSceneMembership.contains(scene.getSceneId())) {
            if (!addOrRemove) {
                removeBulbFromScene(device);
            }else{
                Toast.makeText(this, updateDevices.get(currentNum).getName() + " is already in this group", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (addOrRemove){
                addBulbToScene(device);
            }else{
                Toast.makeText(this, "This device is already removed from this group", Toast.LENGTH_SHORT).show();
            }
        }
        currentNum++;
        if (currentNum < updateDevices.size()) {
            sendSceneUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
        } else {
            currentNum = 0;
            resetDeviceChosen();
            finishAddGroup();
        }
    }

    /**
     * Only issues the request; the walk resumes in onBulbRemovedFromGroup.
     */
    private void removeBulbFromGroup(Device device) {
        MegamanBleManager.getInstance().removeBulbFromGroup(device, group);
    }

    /**
     * Only issues the request; the walk resumes in onBulbAddedToGroup.
     */
    private void addBulbToGroup(Device device) {
        MegamanBleManager.getInstance().addBulbToGroup(device, group);
    }

    private void removeBulbFromScene(Device device){
        SceneSettingInfo.deleteSceneSettingInSceneWithBulb(sceneId, device);
    }

    private void addBulbToScene(Device device){
        SceneSettingInfo.saveSceneSettingInfo(sceneId,device);
    }

    /**
     * A failure is reported but does not stop the walk. Both branches hide the spinner, show any
     * message and move on to the next device.
     */
    @Override
    public void onGroupUpdated(Device bulb, boolean success, String msg) {
        if (success) {
            hideProgress();
            if(msg != null)
                Toast.makeText(SelectBulbsActivity.this, msg, Toast.LENGTH_SHORT).show();
            currentNum++;
            if (currentNum < updateDevices.size()) {
                sendGroupUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
            } else {
                currentNum = 0;
                resetDeviceChosen();
                finishAddGroup();
            }
        } else {
            hideProgress();
            if(msg != null)
                Toast.makeText(SelectBulbsActivity.this, msg, Toast.LENGTH_SHORT).show();
            currentNum++;
            if (currentNum < (updateDevices.size())) {
                sendGroupUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
            } else {
                currentNum = 0;
                resetDeviceChosen();
                finishAddGroup();
            }

        }
    }

    /**
     * Closes the activity whether or not a group id was supplied.
     */
    private void finishAddGroup() {
        if (groupId != -1) {
            finish();
        } else {
            finish();
        }
    }

    private void showProgress(String message) {
        mProgress.setMessage(message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss the spinner while a bulb request is pending.
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        // Guarded so that calling it with no dialog on screen does nothing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onBulbAddedToGroup(Device device, Group group, boolean success) {
        hideProgress();
        if (success) {
            Toast.makeText(this, device.getName() + "has added from group", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Group can only contains 3 generation one bulbs", Toast.LENGTH_SHORT).show();
        }
        currentNum++;
        if (currentNum < updateDevices.size()) {
            sendGroupUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
        } else {
            currentNum = 0;
            resetDeviceChosen();
            finishAddGroup();
        }
    }

    @Override
    protected void onBulbRemovedFromGroup(Device device, Group group) {
        hideProgress();
        Toast.makeText(this, device.getName() + "has removed from group", Toast.LENGTH_SHORT).show();
        currentNum++;
        if (currentNum < updateDevices.size()) {
            sendGroupUpdate(updateDevices.get(currentNum), updateIsAdd.get(currentNum));
        } else {
            currentNum = 0;
            resetDeviceChosen();
            finishAddGroup();
        }
    }
}
