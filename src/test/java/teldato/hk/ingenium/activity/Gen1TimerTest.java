/*
 * Drives the gen-1 timer screen twice under Robolectric, then checks which alarms each Gen1Lamp in
 * the GenOneLamps fixture holds after the save. The first pass reaches the screen from one lamp's
 * detail screen and edits that lamp's timers only. The second pass opens it from the group
 * detail's timer button, and the save reaches both lamps. The Joda clock is pinned and AsyncTasks
 * run inline, so the screen's date checks and the save's work finish before each assertion.
 */
package teldato.hk.ingenium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static teldato.hk.ingenium.Host.answer;
import static teldato.hk.ingenium.Host.next;
import static teldato.hk.ingenium.Host.tap;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import hk.teldato.ble.Gen1Lamp;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import teldato.hk.ingenium.GenOneLamps;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Gen1Timer;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;

/** The gen-1 timer screen, opened from a lamp's timer button and from a gen-1 group's. */
@RunWith(RobolectricTestRunner.class)
public class Gen1TimerTest {
    /**
     * Returns Joda to the system clock after each test, so the fixed time set in the test does not
     * carry into later tests in the same JVM.
     */
    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Returns the row view for a timer slot: the nth child of the schedules container. Slot n is
     * the timer dated n days ahead, as set up in the test.
     */
    private static View slot(Activity screen, int slot) {
        return ((ViewGroup) screen.findViewById(R.id.schedules)).getChildAt(slot);
    }

    /**
     * Clicking the button opens a TimePickerDialog. That dialog must be the latest alert dialog
     * when updateTime runs. The time is set to the given hour with minute 0 and is confirmed
     * through the positive button.
     */
    private static void pick(View button, int hour) {
        button.performClick();
        ((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(hour, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Builds the expected alarm-id set. Set equality ignores order and type, so a TreeSet compares
     * directly with a lamp's timers.keySet(), and repeated ids collapse.
     */
    private static Set<Integer> alarms(int... ids) {
        Set<Integer> set = new TreeSet<>();
        for (int id : ids) {
            set.add(id);
        }
        return set;
    }

    @Test
    public void timersAreSetAndSentFromALampsAndFromAGroupsTimerButton() throws Exception {
        // slot 0 is today: the screen checks times against a clock just after midnight
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTimeAtStartOfDay().plusMinutes(1).getMillis());
        // Runnable::run runs each paused AsyncTask on the calling thread, so the screen's
        // background work is done by the time performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GenOneLamps f = new GenOneLamps(2);
        // Dates each stored timer timer.slot days from the pinned clock, so slot 0 falls on today
        // and slot 1 on tomorrow.
        for (Device bulb : f.bulbs) {
            for (Gen1Timer timer : bulb.getGen1Timers()) {
                timer.date = new DateTime().plusDays(timer.slot).toDate();
                timer.save();
            }
        }
        Group group = Group.createNewGroup();
        // Both bulbs join one group at the gen-one index, so the group grid has a cell and the
        // group timer button later applies to both lamps.
        LightGroup.saveLightGroup(f.bulbs[0], group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);
        LightGroup.saveLightGroup(f.bulbs[1], group, LightGroup.GROUP_INDEX_FOR_GEN_ONE);

        MainActivity home = f.home.get();
        home.findViewById(R.id.tab_groups).performClick();
        Gen1Lamp.settle();
        // A tap count of 2 opens the group's detail screen, which next() then builds. A count of 1
        // on a lamp cell toggles it instead, as GenOneLampJobsTest shows.
        tap(((GridView) home.findViewById(R.id.fragment_all_group_gridview)).getChildAt(0).findViewById(R.id.group_view), 2);
        GroupDetailActivity detail = next(GroupDetailActivity.class).get();
        tap(((GridView) detail.findViewById(R.id.group_setting_gridview)).getChildAt(0).findViewById(R.id.group_setting_bulb_view), 2);
        // The timer button on the first bulb's detail screen opens the timer screen for that
        // single lamp.
        next(DetailControlActivity.class).get().findViewById(R.id.timer_btn).performClick();
        GenOneTimerActivity timers = next(GenOneTimerActivity.class).get();
        // Flips the speed switch. Per the asserts below, this gives the on transition a 300-second
        // transit and starts it five minutes before the picked time.
        timers.findViewById(R.id.switchcell_speed).findViewById(R.id.sswitch).performClick();
        timers.findViewById(R.id.switchcell_enable).findViewById(R.id.checkbox).performClick();
        pick(slot(timers, 1).findViewById(R.id.button_time), 22);
        pick(slot(timers, 1).findViewById(R.id.button_time2), 23);
        slot(timers, 2).findViewById(R.id.checkbox2).performClick();
        timers.findViewById(R.id.gen1_timer_save_btn).performClick();
        Gen1Lamp.settle();
        assertTrue(timers.isFinishing());
        assertEquals(alarms(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14), f.lamps[0].timers.keySet());
        // Alarm 2 holds the transit, and its delay is taken from alarm 9's in the next check:
        // 23:00 − 21:55 = 65 min = 3900 s, with 1 s of tolerance.
        assertEquals(300, f.lamps[0].timers.get(2).transitSeconds);
        // slot 1 fires on at 21:55 (fast: 5 minutes early) and off at 23:00
        assertEquals(3900, f.lamps[0].timers.get(9).delaySeconds - f.lamps[0].timers.get(2).delaySeconds, 1);
        // Lamp 1 gets no alarms, because only lamp 0's screen was saved.
        assertTrue(f.lamps[1].timers.isEmpty());

        // The group's own timer button opens the timer screen for every lamp in the group, reusing
        // the detail screen still held from earlier.
        detail.findViewById(R.id.group_setting_timer_btn).performClick();
        timers = next(GenOneTimerActivity.class).get();
        // Clicking slot 3's checkbox drops alarm 4 from the set that follows. The save then sends
        // that same set to both lamps.
        slot(timers, 3).findViewById(R.id.checkbox).performClick();
        timers.findViewById(R.id.gen1_timer_save_btn).performClick();
        Gen1Lamp.settle();
        assertTrue(timers.isFinishing());
        for (Gen1Lamp lamp : Arrays.asList(f.lamps)) {
            assertEquals(alarms(1, 2, 3, 5, 6, 7, 8, 9, 11, 12, 13, 14), lamp.timers.keySet());
        }
    }
}
