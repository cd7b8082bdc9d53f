package teldato.hk.ingenium.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldato.hk.ingenium.Host.settle;
import static teldato.hk.ingenium.Host.answer;
import static teldato.hk.ingenium.Host.tap;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.calterex.mesh.MeshLamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.MeshHome;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.activity.GroupDetailActivity;
import teldato.hk.ingenium.activity.TimerActivity;
import teldato.hk.ingenium.activity.TimerDetailActivity;

/** The timers of a mesh lamp, from its timer button, and of a group of mesh lamps, from the group's. */
@RunWith(RobolectricTestRunner.class)
public class MeshTimersTest {

    private static void pick(Activity screen, int row, int hour, int minute) {
        screen.findViewById(row).performClick();
        ((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateTime(hour, minute);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens timer row of the timer screen, sets it on from hour:05 to 22:15 and saves; returns the result shown. */
    private static String setTimer(MeshHome f, int row, int hour, int... dayButtons) {
        ListView list = (ListView) Host.next(TimerActivity.class).get().findViewById(R.id.timer_list);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(row), row, 0);
        TimerDetailActivity detail = Host.next(TimerDetailActivity.class).get();
        pick(detail, R.id.timer_detail_on, hour, 5);
        pick(detail, R.id.timer_detail_off, 22, 15);
        for (int button : new int[] {R.id.timer_detail_toggle_btn, R.id.timer_detail_on_toggle_btn, R.id.timer_detail_off_toggle_btn}) {
            detail.findViewById(button).performClick();
        }
        for (int button : dayButtons) {
            detail.findViewById(button).performClick();
        }
        detail.findViewById(R.id.timer_save_btn).performClick();
        settle();
        String sending = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        Host.until(() -> !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(sending));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void assertTimer(MeshLamp.Timer timer, int hour, boolean repeat, int days) {
        assertTrue(timer.enabled && timer.onAtStart && timer.offAtEnd);
        assertEquals(hour + ":5-22:15", timer.startHour + ":" + timer.startMinute + "-" + timer.endHour + ":" + timer.endMinute);
        assertEquals(repeat, timer.repeat);
        assertEquals(days, timer.days);
    }

    @Test
    public void aLampsAndAGroupsTimersAreSetOnTheTimerScreensAndSentToEachLamp() throws Exception {
        MeshHome f = new MeshHome(0, MeshLamp.Type.STDW, MeshLamp.Type.DTW);
        tap(f.homeCell(0, R.id.bulb_view_new), 2);
        Host.next(DetailControlActivity.class).get().findViewById(R.id.timer_btn).performClick();
        String shown = setTimer(f, 1, 7, R.id.timer_detail_repeat_toggle_btn, R.id.sunday_btn, R.id.saturday_btn);
        assertEquals(f.app.getString(R.string.set_timer_success), shown);
        assertTimer(f.lamps[0].timers[1], 7, true, 0b0111110);
        assertEquals(0, f.lamps[1].timers[1].startHour);

        GroupDetailActivity group = MeshGroupsTest.newGroup(f, f.bulb(0), f.bulb(1)).get();
        group.findViewById(R.id.group_setting_timer_btn).performClick();
        assertEquals(f.app.getString(R.string.set_timer_success), setTimer(f, 0, 6));
        for (MeshLamp lamp : f.lamps) {
            assertTimer(lamp.timers[0], 6, false, 0b1111111);
        }
    }
}
