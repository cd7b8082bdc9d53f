/*
 * Shows and edits one scene as a grid of bulbs, reusing the screen and hooks of
 * GroupDetailActivity. initData reads sceneId from the intent and builds SceneSettingAdapter from
 * the scene's SceneSettingInfo rows; inflateGridView attaches that adapter, and resetData reloads
 * the rows after a bulb is removed. Each cell draws from the stored setting, while its seek bar
 * and gestures act on the live Device; the save button then calls copyValueFromBulb on every
 * setting of the scene and closes the screen. Renaming, adding bulbs and the context menu actions
 * are overridden with scene-specific code.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.other.HomeGestureDetector;
import teldato.hk.ingenium.other.Utils;

import java.util.List;

public class SceneDetailActivity extends GroupDetailActivity {

    /**
     * Null when sceneId is -1 or Scene.getScene returns nothing; the name-related code checks for
     * this.
     */
    Scene scene;
    /**
     * Created in initData only when sceneId is valid, so it stays null otherwise.
     */
    SceneSettingAdapter sceneAdapter;
    /**
     * Set to -1 when the intent has no sceneId extra; resetData and onAddClicked check for it.
     */
    int sceneId;

    @Override
    protected void resetData(){
        if (sceneId != -1) {
            List<SceneSettingInfo> sceneSettingInfoList = SceneSettingInfo.getAllSceneSettingInScene(sceneId);
            sceneAdapter.setDataList(sceneSettingInfoList);
            sceneAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initData() {
        // Parent setup runs first; an early return on a missing id leaves scene, the timer button
        // and sceneAdapter untouched.
        super.initData();
        sceneId = getIntent().getIntExtra("sceneId", -1);
        if (sceneId == -1) {
            return;
        }
        scene = Scene.getScene(sceneId);

        timerBtn.setVisibility(View.GONE);

        List<SceneSettingInfo> data = SceneSettingInfo.getAllSceneSettingInScene(sceneId);
        sceneAdapter = new SceneSettingAdapter(this, data);

    }

    @Override
    protected void initViews() {
        super.initViews();
        // The button row is hidden and the save button shown instead; the name field and title are
        // filled only when the scene loaded.
        buttonContainer.setVisibility(View.GONE);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        if (scene != null){
            editText.setText(scene.getName());
            title_text.setText(getString(R.string.scene_setting_title));
        }
    }

    /**
     * Overridden with no body, so nothing runs in this step for scenes.
     */
    @Override
    protected void initLayout() {
    }

    /**
     * Empty, so device state updates trigger no work on this screen.
     */
    @Override
    protected void onDeviceStateUpdated() {
    }

    @Override
    protected void inflateGridView(){
        // With attachToRoot true, inflate returns container itself, and the grid is found inside
        // it; the column count comes from Utils.getColumnNumber.
        View v = inflater.inflate(R.layout.scene_setting_gridview, container, true);
        GridView gridView = (GridView) v.findViewById(R.id.group_setting_gridview);
        gridView.setNumColumns(Utils.getColumnNumber(this));
        gridView.setAdapter(sceneAdapter);
    }

    // stores the current bulb values into the scene settings
    private void save() {
        // Reads the settings fresh from the database rather than the adapter's list, then finishes
        // the activity once each has been processed.
        List<SceneSettingInfo> sceneSettingInfoList = SceneSettingInfo.getAllSceneSettingInScene(sceneId);
        for (SceneSettingInfo settingInfo :
                sceneSettingInfoList) {
            settingInfo.copyValueFromBulb();
        }
        finish();
    }

    @Override
    protected void onAddClicked(){
        // Without a valid sceneId the selection screen starts with no extras; otherwise it gets
        // the scene id and fromGroup false.
        Intent intent = new Intent(this, SelectBulbsActivity.class);
        if (sceneId != -1) {
            intent.putExtra("sceneId", sceneId);
            intent.putExtra("fromGroup", false);
        }
        startActivity(intent);
    }

    // the context menu's "enter" and "remove" act on the scene's cells, not the group list
    @Override
    protected void enterFromGroup(int position) {
        // position indexes sceneAdapter.dataList, the same index getView stores as the bulb view's
        // tag; fromGroup is passed as true.
        Intent intent = new Intent(this, DetailControlActivity.class);
        intent.putExtra("bulbId", sceneAdapter.dataList.get(position).getBulb().bulbId);
        intent.putExtra("fromGroup", true);
        startActivity(intent);
    }

    @Override
    protected void removeFromGroup(int position) {
        // Deletes the setting that links this bulb to the scene, then resetData reloads the list,
        // so later cells move back one index.
        SceneSettingInfo.deleteSceneSettingInSceneWithBulb(sceneId, sceneAdapter.dataList.get(position).getBulb());
        resetData();
    }

    @Override
    protected void onEditClicked(){
        // The input starts with the current name and the cursor at its end. On OK a non-empty name
        // updates the on-screen field and is saved when the scene loaded; an empty name only shows
        // a toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rename_dialog_title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        if (scene != null && scene.getName() != null) {
            input.setText(scene.getName());
            input.setSelection(input.getText().length());
        }

        builder.setView(input);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (input.getText() != null && !input.getText().toString().equals("")) {
                    editText.setText(input.getText().toString());
                    if (scene != null) {
                        scene.setName(input.getText().toString());
                        scene.save();
                    }
                } else {
                    Toast.makeText(SceneDetailActivity.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.show();
    }

    /**
     * getView casts mContext to Activity, so the context passed in must be an Activity. getItem
     * and getItemId carry no data; callers reach settings through dataList by index.
     */
    public static class SceneSettingAdapter extends BaseAdapter{
        /**
         * Read by index from the activity's context-menu handlers.
         */
        List<SceneSettingInfo> dataList;
        Context mContext;
        LayoutInflater inflater;

        public SceneSettingAdapter(Context context, List<SceneSettingInfo> dataList) {
            mContext = context;
            this.dataList = dataList;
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
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            CellHolder cellHolder;
            // Child views are looked up once and cached in a CellHolder tag; recycled cells reuse
            // them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bulb_cell_group_setting, viewGroup, false);
                cellHolder = new CellHolder();
                cellHolder.bulbTitle = (TextView) convertView.findViewById(R.id.group_setting_bulb_name);
                cellHolder.bulbView = (ImageView) convertView.findViewById(R.id.group_setting_bulb_view);
                cellHolder.seekBar = (SeekBar) convertView.findViewById(R.id.group_setting_bulb_seek_bar);
                cellHolder.bluetooth = (ImageView) convertView.findViewById(R.id.group_setting_bluetooth);

                convertView.setTag(cellHolder);
            }else{
                cellHolder = (CellHolder) convertView.getTag();
            }

            // Each cell pairs a setting with its bulb: image, seek bar state, position and thumb
            // colour come from the setting, while the image's enabled state and the bluetooth icon
            // follow the bulb's live connection.
            final Device device = dataList.get(position).getBulb();
            cellHolder.bulbTitle.setText(device.getName());

            SceneSettingInfo sceneSettingInfo = dataList.get(position);

            // Only generation-one bulbs show the bluetooth toggle; its icon uses the on-to-off
            // animation while connected and the off-to-on one in every other case.
            if (device.generation == Device.BULB_GENERATION_ONE) {
                cellHolder.bluetooth.setVisibility(View.VISIBLE);
                int backgroundResId = R.drawable.animation_ble_off_to_on_once;
                if (device.isConnected()){
                    backgroundResId = R.drawable.animation_ble_on_to_off;
                }else if (device.isScanned()) {
                    backgroundResId = R.drawable.animation_ble_off_to_on_once;
                }else{
                    backgroundResId = R.drawable.animation_ble_off_to_on_once;
                }
                cellHolder.bluetooth.setBackgroundResource(backgroundResId);
                // Tapping toggles the connection; on connect, the AnimationDrawable cast works
                // because the background was just set to the off-to-on animation.
                cellHolder.bluetooth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (device.isConnected()) {
                            MegamanBleManager.getInstance().disconnectBulb(device);
                        }else{
                            MegamanBleManager.getInstance().connectBulb(device);
                            view.setBackgroundResource(R.drawable.home_icon_bluetooth_grey);
                            view.setBackgroundResource(R.drawable.animation_ble_off_to_on_once);
                            ((AnimationDrawable) view.getBackground()).start();
                        }
                    }
                });

                // In both generations the bulb image is enabled only while the bulb is connected.
                boolean enabled = true;

                if (device.isConnected()) {
                    enabled = true;
                } else {
                    enabled = false;
                }

                cellHolder.bulbView.setEnabled(enabled);

            }else{
                cellHolder.bluetooth.setVisibility(View.GONE);

                boolean enabled = true;
                if (device.isConnected()) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                cellHolder.bulbView.setEnabled(enabled);
            }

            int resId = Utils.getGridBulbDrawableForSetting(device, sceneSettingInfo);
            cellHolder.bulbView.setImageResource(resId);

            int seekBarVisibility;
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            if (Utils.isSeekBarShown(device)) {
                seekBarVisibility = View.VISIBLE;
            }else{
                seekBarVisibility = View.INVISIBLE;
            }
            cellHolder.seekBar.setVisibility(seekBarVisibility);

            // The bar is usable only when the stored setting is powered on.
            if (sceneSettingInfo.getPowState() == Device.POWER_ON) {
                cellHolder.seekBar.setEnabled(true);
            }else{
                cellHolder.seekBar.setEnabled(false);
            }

            int progress = Device.progressFromBrightness(sceneSettingInfo.getBrightness());
            // The old listener is removed first because a recycled view still carries the listener
            // of the bulb it showed before; setProgress would otherwise write this setting's
            // brightness to that bulb.
            cellHolder.seekBar.setOnSeekBarChangeListener(null);
            cellHolder.seekBar.setProgress(progress);


            if (device.getType() == Device.BulbTypeRGBW) {

                // Thumb colour comes from the setting's stored red, green and blue, each cast to
                // int for Color.rgb.
                int colorInt = Color.rgb((int) sceneSettingInfo.getRed(),(int) sceneSettingInfo.getGreen(),(int) sceneSettingInfo.getBlue());
                StateListDrawable thumbDrawable = (StateListDrawable) ContextCompat.getDrawable(mContext, R.drawable.selector_seekbar_rgb);
                Utils.setColorToThumb(thumbDrawable, colorInt);
                cellHolder.seekBar.setThumb(thumbDrawable);
            }else {
                cellHolder.seekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.selector_seekbar));
            }


            // Drag and release both raise brightness below Constants.progressMin up to that
            // minimum, save it on the Device, and send it to the bulb only when it is powered on;
            // the last argument to changeBulbBrightness is false while dragging and true on
            // release. The setting row itself is not changed here.
            cellHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    float brightness = Device.brightnessFromProgress(progress);
                    if (brightness < Constants.progressMin) {
                        brightness = Constants.progressMin;
                    }
                    if (device.isPowerOn()) {
                        MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, false);
                    }
                    device.setBrightness(brightness);
                    device.save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    float brightness = Device.brightnessFromProgress(seekBar.getProgress());
                    if (brightness < Constants.progressMin) {
                        brightness = Constants.progressMin;
                    }
                    if (device.isPowerOn()) {
                        MegamanBleManager.getInstance().changeBulbBrightness(device, brightness, true);

                        device.setBrightness(brightness);
                        device.save();
                    }else{
                        device.setBrightness(brightness);
                        device.save();
                    }
                }
            });

            // A new gesture handler is built on each bind so it acts on this cell's views and
            // device.
            HomeGestureDetector onGestureLister = new HomeGestureDetector((Activity) mContext, cellHolder.bulbView, cellHolder.seekBar, device, true);
            final GestureDetector gestureDetector = new GestureDetector(mContext, onGestureLister);

            View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returns false so the touch is not consumed and the image view's own
                    // handling, including the long press for the context menu registered below,
                    // still runs.
                    gestureDetector.onTouchEvent(motionEvent);
                    return false;
                }
            };

            cellHolder.bulbView.setOnTouchListener(onTouchListener);

            // The position is stored as a string tag, the index the context-menu handlers use into
            // dataList.
            cellHolder.bulbView.setTag(Integer.toString(position));
            ((Activity) mContext).registerForContextMenu(cellHolder.bulbView);

            return convertView;
        }

        /**
         * Swaps the reference only; resetData calls notifyDataSetChanged afterwards.
         */
        public void setDataList(List<SceneSettingInfo> dataList) {
            this.dataList = dataList;
        }

        /**
         * View holder kept as each cell's tag.
         */
        class CellHolder{
            ImageView bluetooth;
            TextView bulbTitle;
            ImageView bulbView;
            SeekBar seekBar;
        }
    }
}
