/*
 * Checks when the "timerSet" local broadcast is sent for gen-1 timer work. Each test registers a
 * receiver that records the broadcast's boolean, drives GenOneBleManager or MegamanBleManager, and
 * calls Gen1Lamp.settle. It then compares the whole recorded list, so a missing or extra broadcast
 * changes the list's length and fails the test.
 */
package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import hk.teldato.ble.Gen1Lamp;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Gen1Timer;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;

/** When "timerSet" is reported for a batch of gen-1 timers, and for a group timer. */
@RunWith(RobolectricTestRunner.class)
public class Gen1TimerReportTest {
    /**
     * One entry per "timerSet" broadcast, in arrival order; a broadcast without the extra records
     * false.
     */
    private final List<Boolean> reports = new ArrayList<>();

    /**
     * Must be called before the manager calls, or broadcasts sent during them are not recorded.
     */
    private void listen() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getBooleanExtra("timerSet", false));
            }
        }, new IntentFilter("timerSet"));
    }

    @Test
    public void aBatchReportsOnceEveryFrameSentIsAcknowledgedAndAnEmptyBatchAtOnce() throws Exception {
        GenOneLamps f = new GenOneLamps(1);
        listen();
        // two lamps out of reach: they are sent nothing and acknowledge nothing
        List<Device> bulbs = new ArrayList<>(Arrays.asList(f.bulbs));
        // Index i + 1 skips the one lamp GenOneLamps supplied, so initTimers runs only on the two
        // added lamps.
        for (int i = 0; i < 2; i++) {
            bulbs.add(Device.newLightBulb("Lamp away"));
            bulbs.get(i + 1).initTimers();
        }

        // With no timers to send, exactly one true report is expected, even though two lamps in
        // the list never answer.
        GenOneBleManager.getInstance().applySettingsToBulbs(Collections.<Gen1Timer>emptyList(), bulbs);
        Gen1Lamp.settle();
        assertEquals(Arrays.asList(true), reports);

        List<Gen1Timer> timers = f.bulbs[0].getGen1Timers();
        for (Gen1Timer timer : timers) {
            // Each timer is dated a day ahead with both statuses On, so every timer of the lamp in
            // reach is sent in the second batch.
            timer.date = new DateTime().plusDays(1).toDate();
            timer.status = Gen1Timer.Status.On;
            timer.offstatus = Gen1Timer.Status.On;
            timer.save();
        }
        GenOneBleManager.getInstance().applySettingsToBulbs(timers, bulbs);
        Gen1Lamp.settle();
        assertEquals(Arrays.asList(true, true), reports);
        // The lamp in reach ends up holding 14 timers after the batch.
        assertEquals(14, f.lamps[0].timers.size());
    }

    @Test
    public void aGroupTimerWithAGen1LampReportsWhenTheMeshLampsHave() throws Exception {
        // the app started with a bridge near, so its mesh side runs as on a phone
        new MeshHome(false, 0);
        listen();
        Group group = Group.createNewGroup();
        Device.addBulb(0x8001, 0x8001, "Mesh lamp", 0x1FFFFFL);
        Device mesh = Device.getBulb(0x8001);
        mesh.generation = Device.BULB_GENERATION_TWO;
        mesh.save();
        mesh.initTimers();
        // The gen-1 lamp takes the gen-1 group index while the mesh lamp uses index 0, so the
        // group mixes both kinds of lamp.
        LightGroup.saveLightGroup(Device.newLightBulb("Gen-1 lamp"), group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);
        LightGroup.saveLightGroup(mesh, group, 0);

        MegamanBleManager.getInstance().sendGroupTimer(group, 0);
        // This reports the mesh side's timer result. The single expected true shows the group
        // timer is reported once, after the mesh lamps have reported.
        MegamanBleManager.getInstance().notifyTimerSet(RuntimeEnvironment.getApplication(), true, false);
        Gen1Lamp.settle();
        assertEquals(Arrays.asList(true), reports);
    }
}
