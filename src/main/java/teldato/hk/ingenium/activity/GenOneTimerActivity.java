/*
 * Opens the first-generation timer screen for either one bulb or one group, chosen from intent
 * extras. initData reads bulbId and groupId, where -1 means the extra is absent, and loads the
 * matching Device or Group. It then passes a flag to initFragments, which places a
 * Gen1TimerFragment built for that target into timer_container, tagged gen1Fragment.
 */
package teldato.hk.ingenium.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.fragment.Gen1TimerFragment;

public class GenOneTimerActivity extends FragmentActivity {
    Device device;
    Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gen1_timer);

        initData();
    }

    private void initData() {
        boolean isSingleBulb = true;
        Intent intent = getIntent();
        int bulbId = intent.getIntExtra("bulbId", -1);
        int groupId = intent.getIntExtra("groupId", -1);

        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
            isSingleBulb = true;
        }

        // Checked after the bulb, so when both extras are present the group wins and a group
        // fragment is shown.
        if (groupId != -1) {
            group = Group.getGroup(groupId);
            isSingleBulb = false;
        }

        initFragments(isSingleBulb);
    }

    private void initFragments(boolean isSingleBulb) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Gen1TimerFragment gen1Fragment;

        if (isSingleBulb) {
            gen1Fragment = Gen1TimerFragment.newInstance(device);
        } else {
            gen1Fragment = Gen1TimerFragment.newInstance(group);
        }

        fragmentTransaction.replace(R.id.timer_container, gen1Fragment, "gen1Fragment");
        fragmentTransaction.commit();
    }
}
