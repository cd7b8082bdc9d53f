/*
 * Shows and edits the on/off schedule of timers for one bulb or for every bulb in a group, then
 * saves the timers and sends them to the bulbs in the background. onCreate turns the arguments
 * into the device list, and onCreateView loads the timers of the first device, builds one
 * ScheduleCell per timer and wires the speed and enable-all switches. Every edit is checked by
 * validateSetting or validateAllSettings. An accepted edit changes the shared timers list, a
 * rejected one shows a warning, and then updateAllCells redraws every control from that list.
 * Saving persists each timer, runs SendTimersTask and sets isWaitingForCallback, so that
 * onTimerSet closes the activity when sending succeeds.
 */
package teldato.hk.ingenium.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Gen1Timer;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.model.GenOneBleManager;
import teldato.hk.ingenium.view.CheckBoxCell;
import teldato.hk.ingenium.view.SwitchCell;
import teldato.hk.ingenium.view.TwoRowCheckBoxCell;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class Gen1TimerFragment extends MegamanBaseFragment {
    /**
     * Argument keys. Each factory sets only one of them, and onCreate checks the bulb key before
     * the group key.
     */
    private static final String BUNDLE_KEY_LIGHTBULB = "lightbulb";
    private static final String BUNDLE_KEY_GROUP = "group";

    /**
     * Stores only the bulb id. onCreate looks the Device up again by that id.
     */
    public static final Gen1TimerFragment newInstance(Device d) {
        final Handler handler = new Handler();
        final Message msg = new Message();
        handler.sendMessage(msg);
        Gen1TimerFragment f = new Gen1TimerFragment();
        Bundle b = new Bundle(1);
        b.putInt(BUNDLE_KEY_LIGHTBULB, d.bulbId);
        f.setArguments(b);
        return f;
    }

    /**
     * Stores the group id. onCreate expands it into the list of bulbs in that group.
     */
    public static final Gen1TimerFragment newInstance(Group group) {
        final Gen1TimerFragment f = new Gen1TimerFragment();
        final Bundle b = new Bundle(1);
        b.putInt(BUNDLE_KEY_GROUP, group.getgId());
        f.setArguments(b);
        return f;
    }

    DateFormat dateFormat = new SimpleDateFormat("dd/MM EEEE");
    DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    Activity parentActivity;
    ViewHolder viewHolder = new ViewHolder();
    /**
     * Bulbs the timers are applied to. It must hold at least one device by onCreateView, which
     * reads devices.get(0).
     */
    List<Device> devices = new ArrayList<>();
    /**
     * Shared editing model. Each ScheduleCell refers to its entry by position through timerIndex,
     * so the order of this list must not change after the cells are built.
     */
    List<Gen1Timer> timers = new ArrayList<>();
    /**
     * Set only by the save button and cleared by onTimerSet, so timer callbacks that a save did
     * not trigger are ignored.
     */
    private boolean isWaitingForCallback;

    @Override
    protected void onDeviceStateUpdated() {
        updateAvailability();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = getActivity();
        isWaitingForCallback = false;

        // The arguments are assumed non-null, which holds for both factories. If neither key is
        // present, devices stays empty.
        final Bundle b = getArguments();
        if (b.containsKey(BUNDLE_KEY_LIGHTBULB)) {
            int bulbId = b.getInt(BUNDLE_KEY_LIGHTBULB);
            Device device = Device.getLightBulbByBulbId(bulbId);
            if (device != null) {
                devices.add(device);
            }
        } else if (b.containsKey(BUNDLE_KEY_GROUP)) {
            int gId = b.getInt(BUNDLE_KEY_GROUP);
            // Replaces the initially empty list with the group's bulb list instead of appending to
            // it.
            devices = LightGroup.getBulbListInGroup(gId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gen1_timer, container, false);
        // Binds the views and installs the overlay touch blocker and the save handler. Every later
        // viewHolder access depends on this running first.
        viewHolder.inject(v);

        viewHolder.switchCellSpeed.setSwitchThumbResource(R.drawable.switch_speed);

        // load timers data
        // the timers of the first device are shown and later applied to all devices
        devices.get(0).updateGen1TimerDate();
        timers = devices.get(0).getGen1Timers();

        // Placed after inject because it changes the visibility of the bound overlay views.
        updateAvailability();

        viewHolder.switchCellSpeed.setTitle(getResources().getString(R.string.speed));
        viewHolder.switchCellSpeed.setSwitchText(getResources().getString(R.string.fast),
                getResources().getString(R.string.slow));
        // The speed switch reflects only the first timer's duration; checked means Fast.
        viewHolder.switchCellSpeed.setSwitchChecked(timers.get(0).duration.equals(Gen1Timer.Duration.Fast));
        viewHolder.switchCellSpeed.setOnSwitchCheckChangedListener(speedSwitchListener);
        viewHolder.switchCellEnabled.setTitle(getResources().getString(R.string.enable_all));
        // Enable-all starts checked only when no timer has either its on or its off status set to
        // Off.
        viewHolder.switchCellEnabled.setSwitchChecked(!hasSettingOff(timers));
        viewHolder.switchCellEnabled.setOnSwitchCheckChangedListener(enableAllSwitchListener);
        // Adds cells in list order, so each cell's timerIndex matches its position among the
        // schedule cells.
        for (Gen1Timer setting : timers) {
            insertScheduleCell(setting);
        }
        return v;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Turning on is checked against every timer. Turning off always passes, because
     * validateAllSettings returns true when unchecked. After a rejection no status changes, and
     * updateAllCells sets the switch back from hasSettingOff, undoing the user's toggle.
     */
    private CheckBoxCell.OnSwitchCheckChangedListener enableAllSwitchListener = new CheckBoxCell.OnSwitchCheckChangedListener() {
        @Override
        public void onSwitchCheckChanged(CheckBoxCell cell, boolean checked) {
            List<Gen1Timer> settings = timers;

            boolean isValid = validateAllSettings(settings, checked);
            if (!isValid) {
                showInvalidWarning();
            } else {
                for (Gen1Timer setting : settings) {
                    setting.status = checked ? Gen1Timer.Status.On : Gen1Timer.Status.Off;
                    setting.offstatus = checked ? Gen1Timer.Status.On : Gen1Timer.Status.Off;
                }
            }
            updateAllCells();
        }
    };

    /**
     * Returns false as soon as any timer has an on time equal to its off time, an on time minus
     * its ramp already in the past, or an off time already in the past. For example, Fast gives
     * 300000 ms, so the on time is moved back 300 seconds: an 18:00 on time needs the current time
     * to be before 17:55.
     */
    public boolean validateAllSettings(List<Gen1Timer> settings, boolean checked) {
        if (checked) {
            for (Gen1Timer setting : settings) {
                if (setting.dateTime().equals(setting.offdateTime())) {
                    return false;
                }
                long durationInMillis = setting.duration.equals(Gen1Timer.Duration.Fast) ?
                        300000 : 600000;
                MutableDateTime tempDateTime = new MutableDateTime(setting.dateTime().getMillis());
                tempDateTime.addSeconds((int) (-durationInMillis / 1000));
                if (tempDateTime.isBeforeNow()) {
                    return false;
                }
                if (
                        setting.offdateTime().isBeforeNow()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With checkOn, dateTime is a candidate on time. It passes if the new status is not On, or if
     * it does not coincide with an enabled off time and dateTime minus the ramp (300 s Fast, 600 s
     * Slow) is still in the future. Without checkOn, dateTime is a candidate off time. It passes
     * if the status is not On, or if it does not coincide with an enabled on time and is itself in
     * the future. The duration does not affect the off-time check.
     */
    private boolean validateSetting(Gen1Timer setting, Gen1Timer.Status status,
                                    Gen1Timer.Duration duration, DateTime dateTime, boolean checkOn) {
        if (checkOn) {
            long durationInMillis = duration.equals(Gen1Timer.Duration.Fast) ?
                    300000 : 600000;
            MutableDateTime tempDateTime = new MutableDateTime(dateTime.getMillis());
            tempDateTime.addSeconds((int) (-durationInMillis / 1000));
            return (!(setting.offstatus == Gen1Timer.Status.On &&
                    setting.offdateTime().equals(dateTime)
            ) &&
                    tempDateTime.isAfterNow()
            )
                    || !status.equals(Gen1Timer.Status.On);
        } else {
            return (!(setting.status == Gen1Timer.Status.On &&
                    setting.dateTime().equals(dateTime)
            ) &&
                    dateTime.isAfterNow()
            )
                    || !status.equals(Gen1Timer.Status.On);
        }

    }

    /**
     * Shorthand for the on-time check.
     */
    private boolean validateSetting(Gen1Timer setting, Gen1Timer.Status status,
                                    Gen1Timer.Duration duration, DateTime dateTime) {
        return validateSetting(setting, status, duration, dateTime, true);
    }

    /**
     * Tests every timer's current on time against the ramp of the newly chosen speed.
     * Iterables.any stops at the first timer that fails.
     */
    private SwitchCell.OnSwitchCheckChangedListener speedSwitchListener = new SwitchCell.OnSwitchCheckChangedListener() {
        @Override
        public void onSwitchCheckChanged(final SwitchCell cell, final boolean checked) {
            List<Gen1Timer> settings = timers;

            boolean isInvalid = Iterables.any(settings, new Predicate<Gen1Timer>() {
                @Override
                public boolean apply(Gen1Timer input) {
                    return !validateSetting(input, input.status,
                            checked ? Gen1Timer.Duration.Fast : Gen1Timer.Duration.Slow,
                            input.dateTime());
                }
            });

            if (isInvalid) {
                showInvalidWarning();
                // The listener is detached while the switch is flipped back, so that
                // setSwitchChecked does not call this handler again with the reverted value.
                cell.setOnSwitchCheckChangedListener(null);
                cell.setSwitchChecked(!checked);
                cell.setOnSwitchCheckChangedListener(this);
            } else {
                for (Gen1Timer setting : settings) {
                    // One speed is applied to all timers; durations are never set per timer here.
                    setting.duration = checked ? Gen1Timer.Duration.Fast : Gen1Timer.Duration.Slow;
                }
            }
            updateAllCells();
        }
    };

    /**
     * Shows the large overlay when no device is connected (inject makes it swallow touches), the
     * small one when only some are connected, and neither when all are. With an empty device list,
     * the count is 0 and the first branch wins.
     */
    private void updateAvailability() {
        int connectedCount = 0;
        for (Device device : devices) {
            if (device.getState() == Device.STATE_CONNECTED) {
                connectedCount++;
            }
        }

        if (connectedCount == 0) {
            viewHolder.imageDisabledLarge.setVisibility(View.VISIBLE);
            viewHolder.imageDisabledSmall.setVisibility(View.GONE);

        } else if (connectedCount == devices.size()) {
            viewHolder.imageDisabledLarge.setVisibility(View.GONE);
            viewHolder.imageDisabledSmall.setVisibility(View.GONE);

        } else {
            viewHolder.imageDisabledLarge.setVisibility(View.GONE);
            viewHolder.imageDisabledSmall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True if any timer has its on or its off switch at Off. Used to decide whether enable-all
     * appears checked.
     */
    private boolean hasSettingOff(List<Gen1Timer> settings) {
        return Iterables.any(settings, new Predicate<Gen1Timer>() {
            @Override
            public boolean apply(Gen1Timer input) {
                return input.status.equals(Gen1Timer.Status.Off) ||
                        input.offstatus.equals(Gen1Timer.Status.Off);
            }
        });
    }

    /**
     * Redraws every ScheduleCell from the timers list. Rejected edits are undone visually by this
     * pass because the model was left unchanged.
     */
    private void updateAllCells() {
        viewHolder.switchCellEnabled.setSwitchChecked(!hasSettingOff(timers));
        // go through all the widgets and update them according to their content
        for (int i = 0, m = viewHolder.schedules.getChildCount(); i < m; i++) {
            View view = viewHolder.schedules.getChildAt(i);
            if (view instanceof ScheduleCell) {
                ScheduleCell scheduleCell = (ScheduleCell) view;
                // timerIndex is the cell's only link to its timer, so it has to remain a valid
                // index into timers.
                Gen1Timer setting = timers.get(scheduleCell.timerIndex);
                scheduleCell.setDate(new DateTime(setting.date));
                scheduleCell.setTime(new DateTime(setting.time));
                scheduleCell.setOffTime(new DateTime(setting.offtime));
                // The current listener is read before the checked state is set and then installed
                // again, so the cell ends up with the same handler it had.
                TwoRowCheckBoxCell.OnSwitchCheckChangedListener listener = scheduleCell.getOnSwitchCheckChangedListener();
                scheduleCell.setOnSwitchChecked(setting.status.equals(Gen1Timer.Status.On));
                scheduleCell.setOnSwitchCheckChangedListener(listener);
                listener = scheduleCell.getOffSwitchCheckChangedListener();
                scheduleCell.setOffSwitchChecked(setting.offstatus.equals(Gen1Timer.Status.On));
                scheduleCell.setOffSwitchCheckChangedListener(listener);
            }
        }
    }

    private void showInvalidWarning() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.settings_invalid))
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .show();
    }

    /**
     * Builds one cell for a timer. indexOf returns the first element equal to setting, so the
     * index is right as long as no earlier timer compares equal to it.
     */
    private void insertScheduleCell(Gen1Timer setting) {
        DateTime date = new DateTime(setting.date.getTime());
        DateTime time = new DateTime(setting.time.getTime());

        ScheduleCell scheduleCell = new ScheduleCell(parentActivity);
        scheduleCell.timerIndex = timers.indexOf(setting);
        scheduleCell.setDate(date);
        scheduleCell.setTime(time);
        scheduleCell.setOffTime(new DateTime(setting.offtime.getTime()));
        scheduleCell.setOnSwitchChecked(setting.status.equals(Gen1Timer.Status.On));
        scheduleCell.setOffSwitchChecked(setting.offstatus.equals(Gen1Timer.Status.On));
        // Checks the new on status against the timer's current on date-time. On rejection the
        // status stays as it was, and updateAllCells flips the checkbox back.
        scheduleCell.setOnSwitchCheckChangedListener(new TwoRowCheckBoxCell.OnSwitchCheckChangedListener() {
            @Override
            public void onSwitchCheckChanged(TwoRowCheckBoxCell cell, boolean checked) {
                ScheduleCell scheduleCell = (ScheduleCell) cell;
                Gen1Timer setting = timers.get(scheduleCell.timerIndex);
                Gen1Timer.Status newStatus = checked ? Gen1Timer.Status.On : Gen1Timer.Status.Off;
                boolean isValid = validateSetting(setting, newStatus, setting.duration, setting.dateTime());
                if (isValid) {
                    setting.status = newStatus;
                } else {
                    showInvalidWarning();
                }
                updateAllCells();
            }
        });
        // Same flow for the off switch, using the off date-time and the off-time branch of
        // validateSetting.
        scheduleCell.setOffSwitchCheckChangedListener(new TwoRowCheckBoxCell.OnSwitchCheckChangedListener() {
            @Override
            public void onSwitchCheckChanged(TwoRowCheckBoxCell cell, boolean checked) {
                ScheduleCell scheduleCell = (ScheduleCell) cell;
                Gen1Timer setting = timers.get(scheduleCell.timerIndex);
                Gen1Timer.Status newStatus = checked ? Gen1Timer.Status.On : Gen1Timer.Status.Off;
                boolean isValid = validateSetting(setting, newStatus, setting.duration, setting.offdateTime(), false);
                if (isValid) {
                    setting.offstatus = newStatus;
                } else {
                    showInvalidWarning();
                }
                updateAllCells();
            }
        });
        // The timer id is kept as the view tag; the time handlers read it back as a Long.
        scheduleCell.setTag(setting.getId());
        viewHolder.schedules.addView(scheduleCell);
    }

    /**
     * Opens a 24-hour picker preset to the stored on time. The picked hour and minute replace
     * those of the timer's full on date-time, with seconds set to zero, and that result is
     * validated before anything is stored.
     */
    void onTimeClicked(final ScheduleCell cell) {
        Long timerId = (Long) cell.getTag();
        final Gen1Timer setting = timers.get(cell.timerIndex);

        DateTime t = new DateTime(setting.time);
        TimePickerDialog dialog = new TimePickerDialog(parentActivity, new TimePickerDialog.OnTimeSetListener() {
            int callCount = 0;

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // only handle the first callback of the dialog
                if (callCount <= 0) {
                    callCount++;

                    MutableDateTime dateTime = new MutableDateTime(setting.dateTime().getMillis());
                    dateTime.setHourOfDay(hourOfDay);
                    dateTime.setMinuteOfHour(minute);
                    dateTime.setSecondOfMinute(0);
                    boolean isValid = validateSetting(setting, setting.status, setting.duration, dateTime.toDateTime());
                    if (isValid) {
                        // Only the hour and minute of storedTime carry meaning. Its calendar day
                        // is fixed, so setting.time holds just the time of day.
                        DateTime storedTime = new DateTime(2000, 1, 1, hourOfDay, minute);
                        setting.time = storedTime.toDate();
                        cell.setTime(storedTime);
                    } else {
                        showInvalidWarning();
                    }
                    updateAllCells();
                }
            }
        }, t.getHourOfDay(), t.getMinuteOfHour(), true);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Mirror of onTimeClicked for the off time. It validates with the off-time check against
     * setting.offstatus.
     */
    void onOffTimeClicked(final ScheduleCell cell) {
        Long timerId = (Long) cell.getTag();
        final Gen1Timer setting = timers.get(cell.timerIndex);

        DateTime t = new DateTime(setting.offtime);
        TimePickerDialog dialog = new TimePickerDialog(parentActivity, new TimePickerDialog.OnTimeSetListener() {
            // The counter belongs to this listener instance, so each dialog applies at most one
            // selection.
            int callCount = 0;

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // only handle the first callback of the dialog
                if (callCount <= 0) {
                    callCount++;

                    MutableDateTime dateTime = new MutableDateTime(setting.offdateTime().getMillis());
                    dateTime.setHourOfDay(hourOfDay);
                    dateTime.setMinuteOfHour(minute);
                    dateTime.setSecondOfMinute(0);
                    boolean isValid = validateSetting(setting, setting.offstatus, setting.duration, dateTime.toDateTime(), false);
                    if (isValid) {
                        DateTime storedTime = new DateTime(2000, 1, 1, hourOfDay, minute);
                        // Stored on a fixed calendar day, like the on time, so only the hour and
                        // minute change.
                        setting.offtime = storedTime.toDate();
                        cell.setOffTime(storedTime);
                    } else {
                        showInvalidWarning();
                    }
                    updateAllCells();
                }
            }
        }, t.getHourOfDay(), t.getMinuteOfHour(), true);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * On failure the flag is still cleared and the screen stays open, so the user has to press
     * save again.
     */
    @Override
    protected void onTimerSet(boolean success) {
        Log.d("testGen1Timer", "onTimerSet");
        if (isWaitingForCallback) {
            isWaitingForCallback = false;
            if (success) {
                getActivity().finish();
            }
        }
    }

    /**
     * Holds the bound views. Its inject method also installs the overlay touch blocker and the
     * save handler.
     */
    class ViewHolder {
        @Bind(R.id.image_disabled_large)
        View imageDisabledLarge;
        @Bind(R.id.image_disabled_small)
        View imageDisabledSmall;
        @Bind(R.id.switchcell_speed)
        SwitchCell switchCellSpeed;
        @Bind(R.id.switchcell_enable)
        CheckBoxCell switchCellEnabled;
        @Bind(R.id.schedules)
        LinearLayout schedules;
        @Bind(R.id.gen1_timer_save_btn)
        TextView saveBtn;

        public void inject(View v) {
            ButterKnife.bind(this, v);

            // Make sure touch events are not received by anything beneath this view
            imageDisabledLarge.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // The flag is raised before sending so the later onTimerSet is recognised. Each timer
            // is saved before SendTimersTask pushes the list to the devices.
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isWaitingForCallback = true;
                    for (Gen1Timer timer : timers) {
                        timer.save();
                    }
                    (new SendTimersTask()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    Toast.makeText(getActivity(), "setting timer", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows a non-cancellable progress dialog on the UI thread, applies the timers to the devices
     * off the UI thread, then dismisses the dialog.
     */
    private class SendTimersTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.applying_timers));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            GenOneBleManager.getInstance().applySettingsToBulbs(timers, devices);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dialog.dismiss();
        }
    }
    
    /**
     * Schedule row whose two buttons open the on-time and off-time pickers. timerIndex is assigned
     * by insertScheduleCell before the cell is added.
     */
    private class ScheduleCell extends TwoRowCheckBoxCell {
        int timerIndex;

        public ScheduleCell(Context context) {
            super(context);
            Button timeButton = ButterKnife.findById(this, R.id.button_time);
            timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTimeClicked(ScheduleCell.this);
                }
            });
            Button offTimeButton = ButterKnife.findById(this, R.id.button_time2);
            offTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOffTimeClicked(ScheduleCell.this);
                }
            });

        }
    }
}
