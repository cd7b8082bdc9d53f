/*
 * Shows every stored scene as a grid of cells and lets the user open or delete a scene from a
 * long-press context menu. The scene list is loaded from storage in onCreate and again in onResume
 * and after each delete, and each time it is handed to SceneGridAdapter, which draws the cells.
 * The adapter stores each cell's grid position as a string tag on the cell's image.
 * onCreateContextMenu reads that tag into posInGrid, and onContextItemSelected then uses
 * posInGrid, so the two calls share state and must run in that order. A separate timer path shows
 * a failure toast if it is not cancelled within three seconds.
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
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.SceneDetailActivity;
import teldato.hk.ingenium.activity.TutorialActivity;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.listener.UpdatedListener;
import teldato.hk.ingenium.model.Model;
import teldato.hk.ingenium.model.ServiceManager;
import teldato.hk.ingenium.other.SceneGestureDetector;
import teldato.hk.ingenium.other.Utils;

import java.util.ArrayList;
import java.util.List;

public class AllSceneFragment extends MegamanBaseFragment implements UpdatedListener{

    public Context context;
    ProgressDialog mProgress;

    @Bind(R.id.fragment_all_scene_gridview)
    GridView sceneGrid;

    /**
     * Holds the same list object the adapter draws; when this field is reassigned, the new list
     * must also be passed to adapter.setDataList.
     */
    List<Scene> scenes = new ArrayList<>();
    SceneGridAdapter adapter;
    /**
     * Written by onCreateContextMenu and read by onContextItemSelected, so it always refers to the
     * cell that was last long-pressed.
     */
    int posInGrid;
    public Fragment mFragment;
    private Handler bleHandler;
    private BleRunnable bleRunnable;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "bulbRemovedFromGroup":
                    break;
                case "deviceStateUpdated":
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here, before onCreateView builds the adapter, so the grid has data on its first
        // draw.
        scenes = Scene.getAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_all_scene, container, false);
        ButterKnife.bind(this, view);
        context = getActivity();
        mFragment = this;
        mProgress = new ProgressDialog(context);
        // The column count comes from Utils.getColumnNumber for the current activity, so the grid
        // width can change from one screen to another.
        sceneGrid.setNumColumns(Utils.getColumnNumber(getActivity()));
        adapter = new SceneGridAdapter(getActivity(), scenes);
        sceneGrid.setAdapter(adapter);
        return view;
    }


    @Override
    public void onTabChanged() {
        if(isFirstTime()){
            Intent intent = new Intent(getActivity(), TutorialActivity.class);
            intent.putExtra("tutoType", 6);
            startActivity(intent);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Storage may have changed while another screen was in front, so the list is re-read and
        // the adapter is given the new list object, not just told to redraw.
        scenes = Scene.getAll();
        adapter.setDataList(scenes);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }


    /**
     * Returns true only on the first call, across app runs. Example: the flag is missing, so it
     * reads false, true is written and committed, and the method returns true; from then on it
     * reads true and returns false.
     */
    private boolean isFirstTime(){
        SharedPreferences preferences = getActivity().getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
        boolean ranBefore = preferences.getBoolean("allSceneFragmentFirst", false);
        if (!ranBefore){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("allSceneFragmentFirst", true);
            editor.commit();
        }
        return !ranBefore;
    }

    @Override
    public void onDeviceUpdated() {

    }

    /**
     * The grid is refilled from storage, so it matches whatever confirmRemove's delete calls have
     * left behind.
     */
    public void onSceneRemoved(int sceneId){
        scenes = Scene.getAll();
        adapter.setDataList(scenes);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The view is the cell's image, and its tag is the position string set in getView. For
        // example, a tag of "3" makes posInGrid 3.
        posInGrid = Integer.parseInt((String)v.getTag());
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_group, menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_group_enter:
                enterScene(posInGrid);
                return true;
            case R.id.menu_group_delete:
                // Slave instances may not delete; they get the model's alert, and the item still
                // counts as handled.
                if(Model.getInstance().isSlave()) Model.getInstance().showSlaveAlert(getActivity());
                else deleteScene(posInGrid);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void enterScene(int pos){
        // pos indexes the scenes list, which is the same list the adapter draws, so grid position
        // and list index match.
        Scene scene = scenes.get(pos);
        Intent intent = new Intent(getActivity(), SceneDetailActivity.class);
        intent.putExtra("sceneId", scene.getSceneId());
        startActivity(intent);
    }

    private void deleteScene(int position){
        final Scene scene = scenes.get(position);
        confirmRemove(scene.getSceneId());
    }

    /**
     * The dialog can't be dismissed by tapping outside it. Yes removes the scene, then removes its
     * scene setting rows, then reloads the grid; No only closes the dialog.
     */
    public void confirmRemove(final int sceneId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(context.getString(R.string.remove_scene_alert))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Scene.deleteScene(sceneId);
                        SceneSettingInfo.deleteSceneSettingInScene(sceneId);
                        onSceneRemoved(sceneId);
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

    private void removeControllerSetting(int groupId){
        ArrayList<ControllerSettings> settingList = ControllerSettings.getGroupControllers(groupId);
        for(ControllerSettings controllerSettings: settingList){
            controllerSettings.controllingGroupId = ControllerSettings.DEFAULT_GROUP_ID;
            controllerSettings.save();
            ServiceManager.getInstance().sendControllerForgetCmd(Device.getLightBulbByBulbId((int)controllerSettings.deviceId).getMeshDeviceId(), controllerSettings.position);
        }
    }

    private void showProgress(String presetText){
        mProgress.setMessage(presetText);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }
    private void hideProgress(){
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }


    /**
     * Uses the view-holder pattern: recycled cells keep their CellHolder in the cell view's tag,
     * so findViewById runs only when a cell is first inflated.
     */
    public class SceneGridAdapter extends BaseAdapter {

        List<Scene> dataList = new ArrayList<>();
        LayoutInflater inflater;
        Context mContext;

        public SceneGridAdapter(Context context, List<Scene> list) {
            // Keeps a reference to the caller's list, not a copy, so a later change to that list
            // shows up on the next notifyDataSetChanged.
            dataList = list;
            mContext = context;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            CellHolder holder = null;
            if(view == null){
                view = inflater.inflate(R.layout.scene_cell, viewGroup, false);
                holder = new CellHolder();
                holder.sceneView = (ImageView) view.findViewById(R.id.scene_view);
                holder.sceneName = (TextView) view.findViewById(R.id.scene_name);
                // The holder goes on the cell root, while the position string goes on the inner
                // image view, so the two tags don't overwrite each other.
                view.setTag(holder);
            }else{
                holder = (CellHolder)view.getTag();
            }
            final Scene scene = dataList.get(position);
            holder.sceneName.setText(scene.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            holder.sceneView.setTag(Integer.toString(position));
            // A new detector is built on each bind, so on a recycled cell the gestures act on the
            // scene now shown there, not the one shown before.
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), new SceneGestureDetector(getActivity(), holder.sceneView, scene));
            final CellHolder finalHolder = holder;
            holder.sceneView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Shows the pressed image on ACTION_DOWN and the released image on ACTION_UP.
                    // Returning false lets the event go on, so the long press that opens the
                    // context menu still fires.
                    if( event.getAction() == MotionEvent.ACTION_UP) {
                        finalHolder.sceneView.setImageResource(R.drawable.scene_off);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        finalHolder.sceneView.setImageResource(R.drawable.scene_on);
                    }
                    return false;
                }
            });
            holder.sceneView.setTag(Integer.toString(position));
            // Registered on the image, not the cell, so the view passed to onCreateContextMenu is
            // the one that carries the position tag.
            registerForContextMenu(holder.sceneView);
            return view;
        }


        public void setDataList(List<Scene> list){
            dataList = list;
        }
        class CellHolder{
            ImageView sceneView;
            TextView sceneName;
            boolean sceneView_long_pressed = false;
        }
    }

    /**
     * Starts a three-second timeout for the given view. Each call replaces the handler and
     * runnable fields, so stopBleRunnable cancels only the latest timeout.
     */
    public void startBleRunnable(View view, String sceneName){
        bleHandler = new Handler();
        bleRunnable = new BleRunnable(getActivity(), view, sceneName);
        bleHandler.postDelayed(bleRunnable, 3000L);
    }

    /**
     * bleHandler is only created in startBleRunnable, so this must be called after a start call.
     */
    public void stopBleRunnable(){
        bleHandler.removeCallbacks(bleRunnable);
    }

    private class BleRunnable implements Runnable{
        Context context;
        View view;
        String name;
        BleRunnable(Context context, View v, String name) {
            this.context = context;
            view = v;
            this.name = name;
        }
        @Override
        public void run() {

            ((AnimationDrawable) view.getBackground()).stop();
            view.setBackgroundResource(R.drawable.animation_ble_off_to_on);
            view.invalidate();
            Toast.makeText(context, name + " connect failed!",  Toast.LENGTH_SHORT).show();
        }
    }

    private void initBroadcast(){

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("bulbRemovedFromGroup");
        filter.addAction("deviceStateUpdated");
        broadcastManager.registerReceiver(broadcastReceiver, filter);
    }

}
