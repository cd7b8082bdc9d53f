/*
 * Hosts the main screen. Four tabs swap which fragment is visible in one container, and the title
 * area and add button change with the selected tab. The add button opens a different activity
 * depending on the tab. On creation the layout is bound, stored devices are reset and purged, a
 * local broadcast receiver is registered and the BLE manager is started; onDestroy unregisters the
 * receiver and stops the manager. currentPosition is the state shared by the tab listeners,
 * updateTitle and the add button.
 */
package teldato.hk.ingenium.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.fragment.AllBulbFragment;
import teldato.hk.ingenium.fragment.AllGroupFragment;
import teldato.hk.ingenium.fragment.AllSceneFragment;
import teldato.hk.ingenium.fragment.SetupFragment;
import teldato.hk.ingenium.model.Constants;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.Model;

public class MainActivity extends FragmentActivity {
	public static final String TAG = "MainActivity";
	private static final String SETTING_LAST_ID = "lastID";
	
	/**
	 * These positions are the values stored in currentPosition.
	 */
	public static final int ALL_BULB_POSITION = 0;
	public static final int GROUP_POSITION = 1;
	public static final int SCENE_POSITION = 2;
	public static final int SETUP_POSITION = 3;

	/**
	 * Tags under which each fragment is added to the container. Every tab listener looks fragments
	 * up by these tags, so a fragment is created once and afterwards only shown or hidden.
	 */
	private static final String All_LAMP_FRAGMENT_TAG = "all_lamp_fragment_tag";
	private static final String GROUP_FRAGMENT_TAG = "group_fragment_tag";
	private static final String SCENE_FRAGMENT_TAG = "scene_fragment_tag";
	private static final String SETUP_FRAGMENT_TAG = "setup_fragment_tag";
	
	FragmentManager fragmentManager = getSupportFragmentManager();
	/**
	 * Selected tab, one of the position constants above. It is set first in each tab listener and
	 * read by the add button to decide what to open.
	 */
	private int currentPosition = ALL_BULB_POSITION;

	/**
	 * Filled by ButterKnife.bind in onCreate, so these are null until that call.
	 */
	@Bind(R.id.add_bulb_btn) ImageView addBtn;
	@Bind(R.id.main_title_image) ImageView titleImage;
	@Bind(R.id.main_title_view) TextView titleText;
	@Bind(R.id.tab_all_lamps) TextView allLampTab;
	@Bind(R.id.tab_groups) TextView groupTab;
	@Bind(R.id.tab_scenes) TextView sceneTab;
	@Bind(R.id.tab_setup) TextView setupTab;
	@Bind(R.id.main_fragment_container) FrameLayout container;
	
	/**
	 * Handles local broadcasts registered in initBroadcast. A requestBT action asks the system to
	 * turn Bluetooth on, and the result comes back under Constants.REQUEST_BT_RESULT_CODE.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals("onDisconnected")){
				
			}else if(action.equals("requestBT")){
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, Constants.REQUEST_BT_RESULT_CODE);
			}else if(action.equals("bridgeConnected")){
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here. bind must follow setContentView so the ids exist, and initViews and
		// initFragments use the bound fields, so they come last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);
		
		setupDB();
		// The receiver is registered before the BLE manager starts, so broadcasts sent from
		// startup onward are received.
		initBroadcast();
		
    MegamanBleManager.getInstance().startup(this);
        
		initViews();
		initFragments();
	}

	/**
	 * Calls resetState on every stored Device, then removes bulbs still marked as deleted, so each
	 * launch starts from reset device state.
	 */
	private void setupDB() {
		for (Device device : Device.getAll()) {
			device.resetState();
		}
		// purge bulbs that are still marked as deleted
		Device.removeDeletedBulbs();
	}
	
	/**
	 * Sets the title for the all-lamps tab and attaches the click handlers. The four tab handlers
	 * share one pattern: record the position, refresh the title and mark the chosen tab with
	 * tab_background_1. Then, in one transaction, each handler adds or shows its own fragment and
	 * hides the other three.
	 */
	private void initViews() {
		titleImage.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		allLampTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentPosition = ALL_BULB_POSITION;
				updateTitle(currentPosition);
				
				allLampTab.setBackgroundResource(R.drawable.tab_background_1);
				groupTab.setBackgroundResource(R.drawable.tab_background_2);
				sceneTab.setBackgroundResource(R.drawable.tab_background_3);
				setupTab.setBackgroundResource(R.drawable.tab_background_3);
				
				AllBulbFragment allBulbFragment = (AllBulbFragment)fragmentManager.findFragmentByTag(All_LAMP_FRAGMENT_TAG);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// On the first visit the fragment does not exist yet, so it is added under its tag
				// and later lookups find it. On later visits it is shown again and notified
				// through onTabChanged.
				if (allBulbFragment == null) {
					allBulbFragment = new AllBulbFragment();
					transaction.add(R.id.main_fragment_container, allBulbFragment, All_LAMP_FRAGMENT_TAG);
				}else{
					transaction.show(allBulbFragment);
					allBulbFragment.onTabChanged();
				}
				
				// The other fragments are hidden rather than removed, so each keeps its state; any
				// that has never been created is null and is skipped.
				AllGroupFragment allGroupFragment = (AllGroupFragment)fragmentManager.findFragmentByTag(GROUP_FRAGMENT_TAG);
				AllSceneFragment allSceneFragment = (AllSceneFragment)fragmentManager.findFragmentByTag(SCENE_FRAGMENT_TAG);
				SetupFragment setupFragment = (SetupFragment)fragmentManager.findFragmentByTag(SETUP_FRAGMENT_TAG);
				if (allGroupFragment != null) {
					transaction.hide(allGroupFragment);
				}
				if (allSceneFragment != null) {
					transaction.hide(allSceneFragment);
				}
				if (setupFragment != null) {
					transaction.hide(setupFragment);
				}
				
				// Committing puts the add or show and all the hides in one transaction, so the
				// container does not end up with two tab fragments visible.
				transaction.commit();
			}
		});
		
		groupTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				currentPosition = GROUP_POSITION;
				updateTitle(currentPosition);
				
				allLampTab.setBackgroundResource(R.drawable.tab_background_2);
				groupTab.setBackgroundResource(R.drawable.tab_background_1);
				sceneTab.setBackgroundResource(R.drawable.tab_background_2);
				setupTab.setBackgroundResource(R.drawable.tab_background_2);

				AllGroupFragment allGroupFragment = (AllGroupFragment)fragmentManager.findFragmentByTag(GROUP_FRAGMENT_TAG);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (allGroupFragment == null) {
					allGroupFragment = new AllGroupFragment();
					transaction.add(R.id.main_fragment_container, allGroupFragment, GROUP_FRAGMENT_TAG);
				}else{
					transaction.show(allGroupFragment);
					allGroupFragment.onTabChanged();
				}

				AllBulbFragment allBulbFragment = (AllBulbFragment)fragmentManager.findFragmentByTag(All_LAMP_FRAGMENT_TAG);
				AllSceneFragment allSceneFragment = (AllSceneFragment)fragmentManager.findFragmentByTag(SCENE_FRAGMENT_TAG);
				SetupFragment setupFragment = (SetupFragment)fragmentManager.findFragmentByTag(SETUP_FRAGMENT_TAG);
				if (allBulbFragment != null) {
					transaction.hide(allBulbFragment);
				}
				if (allSceneFragment != null) {
					transaction.hide(allSceneFragment);
				}
				if (setupFragment != null) {
					transaction.hide(setupFragment);
				}
				
				transaction.commit();
			}
		});
		
		sceneTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				currentPosition = SCENE_POSITION;
				updateTitle(currentPosition);
				
				allLampTab.setBackgroundResource(R.drawable.tab_background_2);
				groupTab.setBackgroundResource(R.drawable.tab_background_2);
				sceneTab.setBackgroundResource(R.drawable.tab_background_1);
				setupTab.setBackgroundResource(R.drawable.tab_background_2);

				AllSceneFragment allSceneFragment = (AllSceneFragment)fragmentManager.findFragmentByTag(SCENE_FRAGMENT_TAG);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (allSceneFragment == null) {
					allSceneFragment = new AllSceneFragment();
					transaction.add(R.id.main_fragment_container, allSceneFragment, SCENE_FRAGMENT_TAG);
				}else{
					transaction.show(allSceneFragment);
					allSceneFragment.onTabChanged();
				}
				
				AllBulbFragment allBulbFragment = (AllBulbFragment)fragmentManager.findFragmentByTag(All_LAMP_FRAGMENT_TAG);
				AllGroupFragment allGroupFragment = (AllGroupFragment)fragmentManager.findFragmentByTag(GROUP_FRAGMENT_TAG);
				SetupFragment setupFragment = (SetupFragment)fragmentManager.findFragmentByTag(SETUP_FRAGMENT_TAG);
				if (allBulbFragment != null) {
					transaction.hide(allBulbFragment);
				}
				if (allGroupFragment != null) {
					transaction.hide(allGroupFragment);
				}
				if (setupFragment != null) {
					transaction.hide(setupFragment);
				}
				
				transaction.commit();
			}
		});
		
		setupTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				currentPosition = SETUP_POSITION;
				updateTitle(currentPosition);

				allLampTab.setBackgroundResource(R.drawable.tab_background_3);
				groupTab.setBackgroundResource(R.drawable.tab_background_2);
				sceneTab.setBackgroundResource(R.drawable.tab_background_2);
				setupTab.setBackgroundResource(R.drawable.tab_background_1);

				SetupFragment setupFragment = (SetupFragment)fragmentManager.findFragmentByTag(SETUP_FRAGMENT_TAG);
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (setupFragment == null) {
					setupFragment = new SetupFragment();
					transaction.add(R.id.main_fragment_container, setupFragment, SETUP_FRAGMENT_TAG);
				}else{
					// Unlike the other three tabs, the setup fragment is only shown again, with no
					// onTabChanged call.
					transaction.show(setupFragment);
				}
				
				AllBulbFragment allBulbFragment = (AllBulbFragment)fragmentManager.findFragmentByTag(All_LAMP_FRAGMENT_TAG);
				AllGroupFragment allGroupFragment = (AllGroupFragment)fragmentManager.findFragmentByTag(GROUP_FRAGMENT_TAG);
				AllSceneFragment allSceneFragment = (AllSceneFragment)fragmentManager.findFragmentByTag(SCENE_FRAGMENT_TAG);
				if (allBulbFragment != null) {
					transaction.hide(allBulbFragment);
				}
				if (allGroupFragment != null) {
					transaction.hide(allGroupFragment);
				}
				if (allSceneFragment != null) {
					transaction.hide(allSceneFragment);
				}
				
				transaction.commit();
			}
		});
		
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Picks the action from the current tab. All lamps opens ScanActivity, groups
				// opens SelectBulbsActivity with fromGroup true and scenes opens it with fromGroup
				// false. On the setup tab nothing happens, and updateTitle hides the button there
				// anyway.
				if (currentPosition == ALL_BULB_POSITION) {
					// When the model reports a slave, adding bulbs or groups is refused with an
					// alert; the scene branch has no such check.
					if (Model.getInstance().isSlave()) {
						Model.getInstance().showSlaveAlert(MainActivity.this);
					}else{
						Intent intent = new Intent(MainActivity.this,ScanActivity.class);
						startActivity(intent);
					}
				}else if (currentPosition == GROUP_POSITION) {
					if (Model.getInstance().isSlave()) {
						Model.getInstance().showSlaveAlert(MainActivity.this);
					}else{
						Intent intent = new Intent(MainActivity.this,SelectBulbsActivity.class);
						intent.putExtra("fromGroup", true);
						startActivity(intent);
					}
				}else if (currentPosition == SCENE_POSITION) {
					Intent intent = new Intent(MainActivity.this,SelectBulbsActivity.class);
					intent.putExtra("fromGroup", false);
					startActivity(intent);
				}
				
			}
		});
	}
	
	/**
	 * Clicking the all-lamps tab in code runs its handler, which adds the first fragment and sets
	 * the title. This relies on initViews having attached that listener first.
	 */
	private void initFragments() {
		allLampTab.performClick();
	}
	
	/**
	 * Switches between the logo image and a text title. Position 0 shows the image, and positions
	 * 1 to 3 show the text with the matching string. Only position 3 hides the add button, and any
	 * other value leaves the views unchanged.
	 */
	public void updateTitle(int position){
		switch (position) {
		case ALL_BULB_POSITION:
			titleImage.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
			addBtn.setVisibility(View.VISIBLE);
			break;

		case GROUP_POSITION:
			titleImage.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			addBtn.setVisibility(View.VISIBLE);
			titleText.setText(getResources().getString(R.string.group_title));
			break;
			
		case SCENE_POSITION:
			titleImage.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			addBtn.setVisibility(View.VISIBLE);
			titleText.setText(getResources().getString(R.string.scene_title));
			break;
			
		case SETUP_POSITION:
			titleImage.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(getResources().getString(R.string.setup_title));
			addBtn.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.e(TAG, "onStop!");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestory");
		// Mirrors onCreate: the receiver registered in initBroadcast is removed and the BLE
		// manager started there is stopped before the activity is torn down.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(broadcastReceiver);
    MegamanBleManager.getInstance().stop(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Creates and shows a spinner only when no dialog is held. If one is already held, the call
	 * does nothing and the new message is not applied.
	 */
	private void showProgress(String message){
	    if(mProgress == null) {
	        mProgress = new ProgressDialog(this);
            mProgress.setMessage(message);
            mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(true);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
	    }
	}
	
	/**
	 * Dismisses the dialog and drops the reference only while it is showing, which lets the next
	 * showProgress create a fresh one.
	 */
	private void hideProgress() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	private ProgressDialog mProgress;

	/**
	 * Registers for three actions on the app-local LocalBroadcastManager, so only broadcasts sent
	 * through it inside this app reach the receiver; onDestroy unregisters it.
	 */
	private void initBroadcast(){
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("onDisconnected");
		filter.addAction("requestBT");
		filter.addAction("bridgeConnected");
		broadcastManager.registerReceiver(broadcastReceiver, filter);
	}
	
}
