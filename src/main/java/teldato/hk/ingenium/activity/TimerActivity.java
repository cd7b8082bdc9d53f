/*
 * Lists the on/off timers of one device or one group, chosen by the "bulbId" or "groupId" extra,
 * with a switch on each row. Tapping a row opens TimerDetailActivity with request code 1, and on
 * return the list is reloaded from the database into the adapter. Flipping a switch saves the
 * timer's enabled flag, sends it through MegamanBleManager and shows a spinner. isSettingTimer
 * marks that send, so the timerSet callback closes the spinner and shows a result only for it.
 */
package teldato.hk.ingenium.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.Timer;
import teldato.hk.ingenium.model.MegamanBleManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimerActivity extends MegamanBaseActivity {

    @Bind(R.id.timer_list)
    ListView timerListView;

    /**
     * Replaced whenever timers are reloaded; setTimers hands each new list to the adapter, so both
     * refer to the same timers.
     */
    ArrayList<Timer> realTimerList = new ArrayList<Timer>();

    boolean isGroup;
    Device device;
    Group group;
    TimerListAdapter adapter;

    private ProgressDialog sendSettingsProgressDialog;

    /**
     * True from a switch send until its timerSet reply; replies this screen did not ask for are
     * ignored.
     */
    private boolean isSettingTimer;

    /**
     * Time of the last accepted row tap, in elapsedRealtime milliseconds, for the one-second
     * guard.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        ButterKnife.bind(this);

        initData();
        initViews();

        adapter = new TimerListAdapter(this, realTimerList);
        timerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps within 1000 ms of the last accepted one are dropped, e.g. taps at 5000 and
                // 5600 ms open only one detail screen; elapsedRealtime does not follow wall-clock
                // changes.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Timer timer = realTimerList.get(position);
                int bulbId = timer.getBulb().bulbId;
                int timerId = timer.getTimerId();
                Intent intent = new Intent(TimerActivity.this, TimerDetailActivity.class);
                intent.putExtra("bulbId", bulbId);
                intent.putExtra("timerId", timerId);
                // The detail screen always gets the timer's device id, and in group mode the group
                // id as well.
                if (isGroup) {
                    intent.putExtra("groupId", group.getgId());
                }
                startActivityForResult(intent, 1);
            }
        });
        timerListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        Intent intent = getIntent();
        int bulbId = intent.getIntExtra("bulbId", -1);
        int groupId = intent.getIntExtra("groupId", -1);
        // A device id takes precedence over a group id; with neither, device and group stay null
        // and the list stays empty.
        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
            realTimerList = Timer.getSortedTimerByBulbId(device.bulbId);
            isGroup = false;
        } else if (groupId != -1) {
            group = Group.getGroup(groupId);
            realTimerList = Timer.getTimersForGroup(group, true);
            isGroup = true;
        }

        isSettingTimer = false;
    }

    private void initViews() {
        sendSettingsProgressDialog = new ProgressDialog(this);
    }

    private void showProgressDialog() {
        sendSettingsProgressDialog.setMessage(getString(R.string.sending_timer));
        sendSettingsProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sendSettingsProgressDialog.setIndeterminate(true);
        sendSettingsProgressDialog.setCancelable(false);
        sendSettingsProgressDialog.show();
    }

    private void hideProgressDialog() {
        // dismiss keeps the dialog object, so it can be shown again for the next send.
        sendSettingsProgressDialog.dismiss();
    }

    /**
     * Copies the settings by index from fromList onto toList and saves each one; fromList must be
     * at least as long as toList.
     */
    private void saveBulbTimerList(ArrayList<Timer> fromList, ArrayList<Timer> toList) {
        for (int i = 0; i < toList.size(); i++) {
            Timer fromTimer = fromList.get(i);
            Timer toTimer = toList.get(i);
            toTimer.setEnablePowerOn(fromTimer.isEnablePowerOn());
            toTimer.setEnablePowerOff(fromTimer.isEnablePowerOff());
            toTimer.setTimerEnable(fromTimer.isTimerEnable());
            toTimer.setStartTime(fromTimer.getStartTime());
            toTimer.setEndTime(fromTimer.getEndTime());
            toTimer.setDayOfWeek(fromTimer.getDayOfWeek());
            toTimer.setRepeat(fromTimer.isRepeat());
            toTimer.save();
        }
    }

    /**
     * Passes each timer together with its list position to Timer.updateGroupTimers.
     */
    private void saveGroupTimerList(ArrayList<Timer> fromList) {
        for (int i = 0; i < fromList.size(); i++) {
            Timer timer = fromList.get(i);
            Timer.updateGroupTimers(group, timer, i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads from the database rather than reusing the old list, so changes made on the
        // detail screen show up.
        if (requestCode == 1) {
            if (!isGroup) {
                realTimerList = Timer.getSortedTimerByBulbId(device.bulbId);
            } else {
                realTimerList = Timer.getTimersForGroup(group, true);
            }
            adapter.setTimers(realTimerList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void timerSet(boolean success) {
        // Ignores replies while no switch send is pending; clearing the flag makes a second reply
        // for the same send do nothing.
        if (isSettingTimer) {
            hideProgressDialog();
            showSendTimerResult(success);
            isSettingTimer = false;
        }
    }

    private void showSendTimerResult(boolean success) {
        String msg;
        if (success) {
            msg = getString(R.string.set_timer_success);
        } else {
            msg = getString(R.string.set_timer_fail);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(msg);
        // The button needs no action of its own, since clicking an AlertDialog button dismisses
        // the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialog.show();
    }

    /**
     * Checks every field without stopping at the first difference, logging each mismatch, and
     * compares start and end times only by hour and minute.
     */
    private boolean sameTimer(Timer timer1, Timer timer2) {
        boolean isSame = true;
        if (timer1.getBulbId() != timer2.getBulbId()) {
            isSame = false;
        }
        Log.d("TimerActivity 1", timer1.isTimerEnable()+"");
        Log.d("TimerActivity 2", timer2.isTimerEnable()+"");
        if (timer1.isTimerEnable() != timer2.isTimerEnable()) {
            Log.d("TimerActivity", "set to false at timerEnable");
            isSame = false;
        }
        if (timer1.isEnablePowerOn() != timer2.isEnablePowerOn()) {
            Log.d("TimerActivity", "set to false at enablePowerOn");
            isSame = false;
        }
        if (timer1.isEnablePowerOff() != timer2.isEnablePowerOff()) {
            Log.d("TimerActivity", "set to false at enablePowerOff");
            isSame = false;
        }
        if (timer1.getDayOfWeek() != timer2.getDayOfWeek()) {
            Log.d("TimerActivity", "set to false at dayOfWeek");
            isSame = false;
        }
        if (!sameDateHourMin(timer1.getStartTime(), timer2.getStartTime())) {
            Log.d("TimerActivity", "set to false at startTime");
            isSame = false;
        }
        if (!sameDateHourMin(timer1.getEndTime(), timer2.getEndTime())) {
            Log.d("TimerActivity", "set to false at endTime");
            isSame = false;
        }
        if (timer1.isRepeat() != timer2.isRepeat()) {
            Log.d("TimerActivity", "set to false at isRepeat");
            isSame = false;
        }
        return isSame;
    }

    /**
     * Date and seconds are ignored, e.g. 08:30 on one day and 08:30:45 on another count as the
     * same.
     */
    private boolean sameDateHourMin(Date date1, Date date2) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        int hour1 = cal.get(Calendar.HOUR_OF_DAY);
        int min1 = cal.get(Calendar.MINUTE);
        cal.setTime(date2);
        int hour2 = cal.get(Calendar.HOUR_OF_DAY);
        int min2 = cal.get(Calendar.MINUTE);
        boolean isSame;
        if ((hour1 == hour2) && (min1 == min2)) {
            isSame = true;
        } else {
            isSame = false;
        }
        return isSame;
    }

    /**
     * Returns today with the given hour and minute; seconds and milliseconds are those of the
     * moment of the call.
     */
    private Date createDate(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTime();
    }

    private void updateTimerOnOffAtIndex(int index, boolean isOn) {
        // The spinner and the flag are set before sending, so the timerSet reply is matched to
        // this send.
        showProgressDialog();

        isSettingTimer = true;
        Timer timer = realTimerList.get(index);

        // Saved locally before sending, so the stored state matches the switch whatever the reply.
        timer.setTimerEnable(isOn);
        timer.save();
        // A group updates its stored timers and sends by timer id; a single device gets a
        // one-timer list.
        if (isGroup) {
            Timer.updateGroupTimers(group, timer, timer.getTimerId());
            MegamanBleManager.getInstance().sendGroupTimer(group, timer.getTimerId());

        } else {
            ArrayList<Timer> timers = new ArrayList<Timer>();
            timers.add(timer);
            MegamanBleManager.getInstance().sendTimer(device, timers);
        }
    }

    /**
     * Adapter showing each timer's on time, off time and days, with a switch reflecting its
     * enabled flag.
     */
    class TimerListAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater inflater;
        ArrayList<Timer> timers = new ArrayList<Timer>();

        public TimerListAdapter(Context context, ArrayList<Timer> list) {
            mContext = context;
            timers = list;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return timers.size();
        }

        /**
         * Returns null and id 0; rows are read by position from the timers list.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_timer, viewGroup, false);
                holder = new ViewHolder();
                holder.switchBtn = (Switch) convertView.findViewById(R.id.timer_toggle_btn);
                holder.onTime = (TextView) convertView.findViewById(R.id.on_time_text);
                holder.offTime = (TextView) convertView.findViewById(R.id.off_time_text);
                holder.dayOfWeek = (TextView) convertView.findViewById(R.id.day_of_week_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Timer timer = timers.get(position);
            // The old listener is removed before setChecked, or a recycled row would fire the
            // previous row's listener and send a timer the user never touched.
            holder.switchBtn.setOnCheckedChangeListener(null);
            holder.switchBtn.setChecked(timer.isTimerEnable());
            holder.switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Flipping a switch saves and sends at once; there is no separate save step.
                    timer.setTimerEnable(isChecked);
                    updateTimerOnOffAtIndex(position, isChecked);
                }
            });
            holder.onTime.setText(timer.getStartTimeString());
            holder.offTime.setText(timer.getEndTimeString());
            holder.dayOfWeek.setText(timer.getDayOfWeekString());
            return convertView;
        }

        class ViewHolder {
            Switch switchBtn;
            TextView onTime;
            TextView offTime;
            TextView dayOfWeek;
        }

        /**
         * Callers must call notifyDataSetChanged afterwards, as onActivityResult does.
         */
        public void setTimers(ArrayList<Timer> timers) {
            this.timers = timers;
        }
    }
}
