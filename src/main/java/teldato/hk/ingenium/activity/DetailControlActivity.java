/*
 * Detail screen for one device chosen by the bulbId extra. onCreate binds the views, then initData
 * loads the device and the fromGroup flag and places one control fragment in detail_fragment based
 * on device type and generation. initViews then wires the name, delete, group, timer and firmware
 * controls to that same device, so it must run after initData. The device field is shared by every
 * handler: onDeviceStateUpdate reloads it, and rename and back press save it. Deletion goes to
 * MegamanBleManager behind a spinner, and onDeviceReset either closes the screen or offers to mark
 * the device deleted.
 */
package teldato.hk.ingenium.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.fragment.CCTBulbFragment;
import teldato.hk.ingenium.fragment.ControllerFragment;
import teldato.hk.ingenium.fragment.DTWBulbFragment;
import teldato.hk.ingenium.fragment.DimBulbFragment;
import teldato.hk.ingenium.fragment.RGBBulbFragment;
import teldato.hk.ingenium.fragment.STDBulbFragment;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.model.Model;

public class DetailControlActivity extends MegamanBaseActivity {

    @Bind(R.id.bulb_name_edit_text)
    TextView nameText;
    @Bind(R.id.bulb_name_edit_image)
    ImageView editImage;
    @Bind(R.id.delete_btn)
    ImageView deleteBtn;
    @Bind(R.id.set_group_btn)
    Button setGroupBtn;
    @Bind(R.id.timer_btn)
    Button timerBtn;
    @Bind(R.id.firmware_upgrade_btn)
    Button firmUpgradeBtn;
    @Bind(R.id.bottom_button_box)
    RelativeLayout bottomBtn;

    /**
     * Created in initViews; hideProgress checks for null before using it.
     */
    ProgressDialog mProgress;

    /**
     * Loaded in initData and replaced in onDeviceStateUpdate; click handlers read the field when
     * clicked, so they use the latest copy.
     */
    Device device;
    /**
     * Set from the fromGroup extra; when true the set-group button is hidden.
     */
    boolean fromGroup;

    /**
     * Tags under which the chosen fragment is placed in detail_fragment, one for each fragment
     * kind.
     */
    public static final String RGB_BULB_FRAGMENT_TAG = "rgbBulbFragment";
    public static final String DTW_BULB_FRAGMENT_TAG = "dtwBulbFragment";
    public static final String CCT_BULB_FRAGMENT_TAG = "cctBulbFragment";
    public static final String DIM_BULB_FRAGMENT_TAG = "dimBulbFragment";
    public static final String STD_BULB_FRAGMENT_TAG = "stdBulbFragment";
    public static final String CONTROLLER_FRAGMENT_TAG = "controllerFragment";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_control);
        // Binding comes before initViews because the view fields stay null until it runs.
        ButterKnife.bind(this);
        initData();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a spinner that may still be showing during a removal before the activity goes
        // away.
        hideProgress();
        super.onDestroy();
    }

    private void initData() {
        // get bulb id from intent
        Intent intent = getIntent();
        // -1 when the extra is missing.
        int bulbId = intent.getIntExtra("bulbId", -1);

        // The lookup is done only for a real id; -1 skips it.
        if(bulbId != -1 ) {
            device = Device.getLightBulbByBulbId(bulbId);
        }

        fromGroup = intent.getBooleanExtra("fromGroup", false);

        // Fragments receive the raw id from the intent, including -1.
        initFragments(bulbId);
    }

    private void initFragments(int bulbId) {
        // pass bulb id to fragment
        Bundle bundle = new Bundle();
        // Each fragment gets only the id under "bulbId" in its arguments, not the device object.
        bundle.putInt("bulbId", bulbId);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Checked first, so any generation-one device gets the standard fragment whatever its
        // type; e.g. a generation-one RGBW device shows STDBulbFragment, not RGBBulbFragment.
        if (device.getType() == Device.BulbTypeSTDWhite || device.getGeneration() == Device.BULB_GENERATION_ONE) {
            // standard bulb
            Fragment stdFragment = new STDBulbFragment();
            stdFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.detail_fragment, stdFragment, STD_BULB_FRAGMENT_TAG );
        } else if (device.getType() == Device.BulbTypeRGBW) {
            // rgb bulb
            Fragment rgbFragment = new RGBBulbFragment();
            rgbFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.detail_fragment, rgbFragment, RGB_BULB_FRAGMENT_TAG);
        } else if (device.getType() == Device.BulbTypeDTW) {
            // dtw bulb
            Fragment dtwFragment = new DTWBulbFragment();
            dtwFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.detail_fragment, dtwFragment, DTW_BULB_FRAGMENT_TAG);
        } else if (device.getType() == Device.BulbTypeCCT) {
            // cct bulb
            Fragment cctFragment = new CCTBulbFragment();
            cctFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.detail_fragment, cctFragment, CCT_BULB_FRAGMENT_TAG);
        } else if (device.getType() == Device.BulbTypeDimmer || device.getType() == Device.BulbTypeSwitch) {
            // dim bulb
            Fragment dimFragment = new DimBulbFragment();
            // Dimmers and switches share the dimmer fragment.
            dimFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.detail_fragment, dimFragment, DIM_BULB_FRAGMENT_TAG);
        } else if (device.getType() == Device.BulbTypeController || device.getType() == Device.BulbTypeController2) {
            // controller
            Fragment ctrFragment = new ControllerFragment();
            ctrFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.detail_fragment, ctrFragment, CONTROLLER_FRAGMENT_TAG);
        }

        // When no type matches, the transaction commits with no operations, so detail_fragment
        // keeps its layout content.
        fragmentTransaction.commit();
    }

    private void initViews() {
        mProgress = new ProgressDialog(this);

        // Opened from a group, the screen hides the button that assigns groups.
        if (fromGroup) {
            setGroupBtn.setVisibility(View.GONE);
        } else {
            setGroupBtn.setVisibility(View.VISIBLE);
        }

        // controllers have no bottom buttons
        if (device.getType() == Device.BulbTypeController || device.getType() == Device.BulbTypeController2) {
            // Controllers lose the whole bottom bar: set group, timer and firmware.
            bottomBtn.setVisibility(View.GONE);
        }

        // name
        nameText.setText(device.getName());

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemove();
            }
        });

        // The name text and the pencil icon open the same rename dialog.
        nameText.setOnClickListener(renameListener);
        editImage.setOnClickListener(renameListener);

        setGroupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to select group
                Intent intent = new Intent(DetailControlActivity.this, SelectGroupsActivity.class);
                intent.putExtra("bulbId", device.bulbId);
                startActivity(intent);
            }
        });

        // timer button
        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only generation two uses TimerActivity; every other generation goes to
                // GenOneTimerActivity.
                if (device.generation == Device.BULB_GENERATION_TWO) {
                    Intent intent = new Intent(DetailControlActivity.this, TimerActivity.class);
                    intent.putExtra("bulbId", device.bulbId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DetailControlActivity.this, GenOneTimerActivity.class);
                    intent.putExtra("bulbId", device.bulbId);
                    startActivity(intent);
                }
            }
        });

        // firmware upgrade button
        firmUpgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this returns false, it has already shown the reason in a dialog.
                if (checkFirmUpgradeAvailable()) {
                    Intent intent = new Intent(DetailControlActivity.this, FirmwareUpgradeActivity.class);
                    intent.putExtra("bulbId", device.bulbId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Two gates in order: an unsupported generation is reported first, and only a generation-two
     * device is then checked for a pending update.
     */
    private boolean checkFirmUpgradeAvailable() {
        if(device.generation != Device.BULB_GENERATION_TWO) {
            showAlertMessageDialog(getResources().getString(R.string.firmware_upgrade_warning_no_support));
            return false;
        }
        if(!device.updateAvailable) {
            showAlertMessageDialog(getResources().getString(R.string.firmware_upgrade_warning_no_new_version));
            return  false;
        }
        return true;
    }

    private void showAlertMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.warning);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Built when the activity is constructed, but it reads device only when clicked, so it renames
     * whichever device the field holds at that time.
     */
    private View.OnClickListener renameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailControlActivity.this);

            builder.setTitle(R.string.rename_dialog_title);
            // Set up the input
            final EditText input = new EditText(DetailControlActivity.this);
            // plain text input
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            if (device.getName() != null) {
                input.setText(device.getName());
                // Puts the cursor at the end of the current name.
                input.setSelection(input.getText().length());
            }
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // In slave mode the alert is shown and the name stays unchanged, before any
                    // validation of the input.
                    if(Model.getInstance().isSlave()){
                        Model.getInstance().showSlaveAlert(DetailControlActivity.this);
                    }
                    else if (input.getText() != null && !input.getText().toString().equals("")) {
                        // The label, the device and storage are updated together. Only the exact
                        // empty string is rejected with a toast, so a name of spaces is accepted.
                        nameText.setText(input.getText().toString());
                        device.setName(input.getText().toString());
                        device.save();
                    } else {
                        Toast.makeText(DetailControlActivity.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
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
    };

    @Override
    protected void onDeviceReset(Device device, boolean success) {
        // Reset results for other devices are ignored; only a match with the shown device stops
        // the spinner.
        if (device.bulbId == this.device.bulbId) {
            hideProgress();
            if (success) {
                finish();
            } else {
                // On failure the user can still drop the device locally through the dialog.
                showRemoveBulbFailedDialog(device);
            }
        }
    }

    private void showRemoveBulbFailedDialog(final Device device){

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailControlActivity.this);
        builder.setTitle(R.string.bulb_delete_failed)
                .setMessage(R.string.bulb_delete_fail_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes marks the device deleted and closes the screen; No only dismisses
                        // the dialog and leaves the screen open.
                        device.markDeleted();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onDeviceStateUpdate() {
        // Reloads by the id of the current device so later clicks and saves use fresh state.
        this.device = Device.getLightBulbByBulbId(device.bulbId);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof DimBulbFragment) {
            DimBulbFragment dimBulbFragment = (DimBulbFragment) fragment;
        }
    }

    public void confirmRemove() {
        // In slave mode only the alert is shown and no removal starts.
        if(Model.getInstance().isSlave()){
            Model.getInstance().showSlaveAlert(this);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.remove_device_alert))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        // The confirm dialog cannot be cancelled by touching outside it; Yes shows
                        // the spinner first, and onDeviceReset hides it when the result comes
                        // back.
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showProgress(getString(R.string.removing_device));
                            MegamanBleManager.getInstance().deleteBulb(device);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * The spinner cannot be dismissed by the user; only hideProgress removes it, from
     * onDeviceReset or onDestroy.
     */
    private void showProgress(String message) {
        mProgress.setMessage(message);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Saves the current device before leaving.
        device.save();
        super.onBackPressed();
    }
}
