/*
 * Drives the settings screen. It shows the app version and whether this device is master or slave.
 * A slave can become master by typing a network ID that matches the stored Config. Other actions
 * reset the tutorial preferences, open a share menu that either starts the QR scanner inherited
 * from ImportFragment or launches ExportActivity, and open a support page in the browser. The
 * share and help buttons share one click timestamp, so a quick second tap on either button is
 * ignored.
 */
package teldato.hk.ingenium.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.ExportActivity;
import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.model.Model;

public class SetupFragment extends ImportFragment {
  @Bind(R.id.setup_share_set)
  TextView shareSet;
  @Bind(R.id.master_slave_text)
  TextView masterSlaveText;
  @Bind(R.id.setup_help)
  TextView help;
  @Bind(R.id.version_text)
  TextView versionText;
  @Bind(R.id.setup_upgrade_to_master)
  TextView upgradeTv;
  @Bind(R.id.setup_tutorial)
  TextView tutorialTv;
  @Bind(R.id.upgrade_block)
  View upgradeBlock;
  Fragment mFragment;
  /**
   * Time of the last accepted share or help click, taken from SystemClock.elapsedRealtime. At 0, a
   * first click passes unless it comes within one second of boot.
   */
  private long mLastClickTime = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_setup, container, false);
    ButterKnife.bind(this, v);
    mFragment = this;
    initView();
    return v;
  }

  private void initView() {
    try {
      // Reads this app's own versionName. If the package lookup fails, the stack trace is printed
      // and the version label is left as it was.
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      String version = pInfo.versionName;
      versionText.setText("v" + version);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // The upgrade block appears only on a slave, and the label reads "Slave Device" or "Master
    // Device".
    upgradeBlock.setVisibility(Model.getInstance().isSlave() ? View.VISIBLE : View.GONE);
    masterSlaveText.setText(String.format("%s Device", Model.getInstance().isSlave() ? "Slave" : "Master"));

    upgradeTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.input_new_networkID);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setCancelable(true)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Empty input only shows a toast. Input made only of spaces passes this check and
                // is compared after trimming, as an empty string.
                if (input.getText() != null && !input.getText().toString().equals("")) {
                  String networkId = input.getText().toString().trim();
                  Config config = Config.getConfig();

                  // Only an exact match with the stored network ID promotes the device. A mismatch
                  // closes the dialog with no message. The two lines below repeat initView's view
                  // logic so the screen reflects the new role.
                  if (networkId.equals(config.getNetworkID())) {
                    Model.getInstance().setAsSlave(false);
                    upgradeBlock.setVisibility(Model.getInstance().isSlave() ? View.VISIBLE : View.GONE);
                    masterSlaveText.setText(String.format("%s Device", Model.getInstance().isSlave() ? "Slave" : "Master"));
                  }
                } else {
                  Toast.makeText(getActivity(), "Network ID cannot be empty", Toast.LENGTH_SHORT).show();
                }
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
        AlertDialog dialog = builder.create();
        dialog.show();


      }
    });

    tutorialTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clears every entry in the "tutorialPref" file. commit writes synchronously before the
        // toast appears.
        SharedPreferences preferences = getActivity().getSharedPreferences("tutorialPref", Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
        Toast.makeText(getActivity(), "Reset tutorial", Toast.LENGTH_LONG).show();
      }
    });


    // Registration is required for openContextMenu below to show the share menu.
    registerForContextMenu(shareSet);
    shareSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Debounce shared with the help button. For example, a click at 5000 ms is accepted, one
        // at 5600 ms is ignored (600 < 1000), and one at 6100 ms is accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
          return;
        mLastClickTime = SystemClock.elapsedRealtime();
        getActivity().openContextMenu(shareSet);
      }
    });

    help.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
          return;
        mLastClickTime = SystemClock.elapsedRealtime();
        // ACTION_VIEW with a web URI hands the page to whatever browser handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lighting-vendor.example/products/smart-lighting/support"));
        startActivity(browserIntent);
      }
    });
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    getActivity().getMenuInflater().inflate(R.menu.menu_share, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Import starts the QR scanner and export opens ExportActivity. Other ids are left to the
    // superclass.
    switch (item.getItemId()) {
      case R.id.menu_import:
        importSetting();
        break;
      case R.id.menu_export:
        exportSetting();
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  private void importSetting() {
    startQRScanner();
  }

  private void exportSetting() {
    Intent intent = new Intent(getActivity(), ExportActivity.class);
    startActivity(intent);
  }

}
