/*
 * Edits one stored timer, either of a single bulb or of a group, and sends it to the light over
 * BLE. initData picks the bulb or group from the intent extras, loads the stored timer and copies
 * it into a second working timer; initViews shows that copy and wires every control so edits
 * change only the copy. Save copies the edits onto the stored timer, saves it and sends it, and
 * the base class's timerSet callback closes the spinner and reports the result. ButterKnife.bind
 * has to run before initViews, and initData before initViews, because the views and the copy must
 * both exist first.
 */
package teldato.hk.ingenium.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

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

public class TimerDetailActivity extends MegamanBaseActivity {


    @Bind(R.id.timer_detail_on_time)
    TextView onTime;
    @Bind(R.id.timer_detail_off_time)
    TextView offTime;
    @Bind(R.id.timer_detail_toggle_btn)
    Switch timerBtn;
    @Bind(R.id.timer_detail_on)
    RelativeLayout timerOnLayout;
    @Bind(R.id.timer_detail_on_toggle_btn)
    Switch onBtn;
    @Bind(R.id.timer_detail_off)
    RelativeLayout timerOffLayout;
    @Bind(R.id.timer_detail_off_toggle_btn)
    Switch offBtn;
    @Bind(R.id.timer_detail_repeat_toggle_btn)
    Switch repeatBtn;

    // Days of the week
    @Bind(R.id.sunday_btn)
    ToggleButton sunBtn;
    @Bind(R.id.monday_btn)
    ToggleButton monBtn;
    @Bind(R.id.tuesday_btn)
    ToggleButton tuesBtn;
    @Bind(R.id.wednesday_btn)
    ToggleButton wedBtn;
    @Bind(R.id.thursday_btn)
    ToggleButton thurBtn;
    @Bind(R.id.friday_btn)
    ToggleButton friBtn;
    @Bind(R.id.saturday_btn)
    ToggleButton satBtn;

    // Done Button
    @Bind(R.id.timer_save_btn)
    TextView saveBtn;

    /**
     * Created in initViews and reused for every send; showProgressDialog and hideProgressDialog
     * depend on it being non-null.
     */
    private ProgressDialog sendSettingsProgressDialog;

    /**
     * timer is the stored record that gets saved and sent; fakeTimer is the working copy that the
     * controls change until save.
     */
    Timer timer, fakeTimer;
    Device device;
    Group group;

    /**
     * Chooses the send path in sendTimer: true sends the timer to one device, false updates and
     * sends the group's timer.
     */
    boolean fromBulb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_detail);

        // Init Butterknife
        ButterKnife.bind(this);

        // Init Data
        initData();

        //Init Views
        initViews();


    }

    /**
     * All three extras default to -1, meaning absent. When a groupId is given the group path wins
     * even if a bulbId is also present, because fromBulb is then set back to false and the timer
     * comes from the group.
     */
    private void initData(){

        Intent intent = getIntent();
        int timerId = intent.getIntExtra("timerId", -1);
        int bulbId = intent.getIntExtra("bulbId", -1);
        int groupId = intent.getIntExtra("groupId", -1);

        if (bulbId != -1) {
            device = Device.getLightBulbByBulbId(bulbId);
            fromBulb = true;
        }
        if(groupId != -1) {
            group = Group.getGroup(groupId);
            fromBulb = false;
            // Takes only the first entry of the list returned for this group and index.
            timer = Timer.getTimersAtIndexForGroup(group, timerId).get(0);
        }

        // Without a group, the timer is looked up for the device found from bulbId above.
        if (groupId == -1) {
            timer = Timer.getTimerAtIndexForBulb(device, timerId);
        }

        // Copy the timer to a fake Timer for editing
        fakeTimer = new Timer();
        // The bulb and timer id are copied too, so the copy refers to the same timer; nothing
        // touches timer itself until save, so leaving the screen discards the edits.
        fakeTimer.setBulb(timer.getBulb());
        fakeTimer.setTimerId(timer.getTimerId());
        fakeTimer.setEnablePowerOn(timer.isEnablePowerOn());
        fakeTimer.setEnablePowerOff(timer.isEnablePowerOff());
        fakeTimer.setTimerEnable(timer.isTimerEnable());
        fakeTimer.setStartTime(timer.getStartTime());
        fakeTimer.setEndTime(timer.getEndTime());
        fakeTimer.setDayOfWeek(timer.getDayOfWeek());
        fakeTimer.setRepeat(timer.isRepeat());
    }

    private void initViews(){

        if(fakeTimer != null) {
            // The checked states are set before any listener is attached, so filling the controls
            // does not call back into fakeTimer.
            timerBtn.setChecked(fakeTimer.isTimerEnable());
            onBtn.setChecked(fakeTimer.isEnablePowerOn());
            offBtn.setChecked(fakeTimer.isEnablePowerOff());
            repeatBtn.setChecked(fakeTimer.isRepeat());


            onTime.setText(fakeTimer.getStartTimeString());
            offTime.setText(fakeTimer.getEndTimeString());

            timerOnLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Select Time
                    Calendar currentTime = Calendar.getInstance();
                    // Seeds the picker with the start time currently held by the copy, not the
                    // stored timer, so a second edit starts from the first one.
                    currentTime.setTime(fakeTimer.getStartTime());

                    int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = currentTime.get(Calendar.MINUTE);

                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(TimerDetailActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Zero-pads both parts, e.g. hour 7 and minute 5 give "07:05".
                            onTime.setText(String.format("%02d:%02d", hour, minute));
                            fakeTimer.setStartTime(createDate(hour, minute));
                        }
                    }, hour, minute, true);
                    mTimePicker.setTitle("Set Start Time:");
                    mTimePicker.show();
                }
            });

            timerOffLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Select Time
                    Calendar currentTime = Calendar.getInstance();
                    currentTime.setTime(fakeTimer.getEndTime());

                    int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = currentTime.get(Calendar.MINUTE);

                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(TimerDetailActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            offTime.setText(String.format("%02d:%02d", hour, minute));
                            fakeTimer.setEndTime(createDate(hour, minute));
                        }
                    }, hour, minute, true);
                    mTimePicker.setTitle("Set End Time:");
                    mTimePicker.show();
                }
            });

            timerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fakeTimer.setTimerEnable(isChecked);
                }
            });

            onBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fakeTimer.setEnablePowerOn(isChecked);
                }
            });

            offBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fakeTimer.setEnablePowerOff(isChecked);
                }
            });

            repeatBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fakeTimer.setRepeat(isChecked);
                }
            });

            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save timer and send to the device
                    sendTimer();
                }
            });

            // Built only when fakeTimer exists, together with the listeners that can lead to a
            // send.
            sendSettingsProgressDialog = new ProgressDialog(this);

            // Runs last, after fakeTimer is filled, because the day buttons read their state from
            // it.
            initDays();


        }


    }

    private void sendTimer(){
        // The spinner stays up until timerSet reports back, since the dialog cannot be cancelled.
        showProgressDialog();
        ArrayList<Timer> timerList = new ArrayList <>();
        // The list holds the same object that saveBulbTimerList updates next, so the device
        // receives the edited values even though the add comes first.
        timerList.add(timer);
        saveBulbTimerList(fakeTimer, timer);
        if(fromBulb){
            MegamanBleManager.getInstance().sendTimer(device, timerList);
        }else{
            // For a group, the stored timer is passed to updateGroupTimers with its id, and then
            // only the group and that id are passed to sendGroupTimer.
            Timer.updateGroupTimers(group, timer, timer.getTimerId());
            MegamanBleManager.getInstance().sendGroupTimer(group, timer.getTimerId());
        }
    }

    /**
     * Called through the base activity when the device answers a timer send; the spinner closes
     * before the result dialog opens.
     */
    @Override
    protected void timerSet(boolean success) {
        super.timerSet(success);
        hideProgressDialog();
        showSendTimerResult(success);
    }

    private void showProgressDialog() {
        sendSettingsProgressDialog.setMessage(getString(R.string.sending_timer));
        sendSettingsProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sendSettingsProgressDialog.setIndeterminate(true);
        // Not cancellable, so the user cannot act on the screen again until timerSet dismisses it.
        sendSettingsProgressDialog.setCancelable(false);
        sendSettingsProgressDialog.show();
    }

    private void hideProgressDialog()
    {
        // dismiss() keeps the dialog object alive, so the next send can show it again.
        sendSettingsProgressDialog.dismiss();
    }

    private void showSendTimerResult(final boolean success) {
        String msg = success ? getString(R.string.set_timer_success) : getString(R.string.set_timer_fail);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(msg);
        // Only success closes the activity; after a failure the screen stays open and fakeTimer
        // still holds the edits, so save can be pressed again.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Close this screen and go back to the previous Activity
                if(success)
                    finish();

            }
        });
        alertDialog.show();
    }

    /*
        Copy the edited values onto the stored timer and save it
     */
    private void saveBulbTimerList(Timer fromTimer, Timer toTimer) {

        // The bulb and timer id are not copied, so toTimer keeps its own identity and only the
        // schedule fields change.
        toTimer.setEnablePowerOn(fromTimer.isEnablePowerOn());
        toTimer.setEnablePowerOff(fromTimer.isEnablePowerOff());
        toTimer.setTimerEnable(fromTimer.isTimerEnable());
        toTimer.setStartTime(fromTimer.getStartTime());
        toTimer.setEndTime(fromTimer.getEndTime());
        toTimer.setDayOfWeek(fromTimer.getDayOfWeek());
        toTimer.setRepeat(fromTimer.isRepeat());

        // The save happens before the send in sendTimer, so the stored timer is updated even if
        // sending fails.
        toTimer.save();
    }

    /*
        Enable or disable day set in Timer
     */

    private void initDays(){
        // Each tag is the Calendar day constant minus one, giving 0 for Sunday up to 6 for
        // Saturday; Calendar.WEDNESDAY is 4, so Wednesday's tag is 3.
        sunBtn.setTag(Calendar.SUNDAY -1);
        // Here the listener is attached before setChecked, so each day already set in fakeTimer
        // fires dayListener and calls addDay for that day.
        sunBtn.setOnCheckedChangeListener(dayListener);
        sunBtn.setChecked(fakeTimer.isDaySet(Calendar.SUNDAY -1));
        monBtn.setTag(Calendar.MONDAY -1);
        monBtn.setOnCheckedChangeListener(dayListener);
        monBtn.setChecked(fakeTimer.isDaySet(Calendar.MONDAY -1));
        tuesBtn.setTag(Calendar.TUESDAY -1);
        tuesBtn.setOnCheckedChangeListener(dayListener);
        tuesBtn.setChecked(fakeTimer.isDaySet(Calendar.TUESDAY -1));
        wedBtn.setTag(Calendar.WEDNESDAY -1);
        wedBtn.setOnCheckedChangeListener(dayListener);
        wedBtn.setChecked(fakeTimer.isDaySet(Calendar.WEDNESDAY -1));
        thurBtn.setTag(Calendar.THURSDAY -1);
        thurBtn.setOnCheckedChangeListener(dayListener);
        thurBtn.setChecked(fakeTimer.isDaySet(Calendar.THURSDAY -1));
        friBtn.setTag(Calendar.FRIDAY -1);
        friBtn.setOnCheckedChangeListener(dayListener);
        friBtn.setChecked(fakeTimer.isDaySet(Calendar.FRIDAY -1));
        satBtn.setTag(Calendar.SATURDAY -1);
        satBtn.setOnCheckedChangeListener(dayListener);
        satBtn.setChecked(fakeTimer.isDaySet(Calendar.SATURDAY -1));

    }

    /**
     * Shared by all seven day buttons; the tag set in initDays tells which day changed, and only
     * fakeTimer is updated.
     */
    private CompoundButton.OnCheckedChangeListener dayListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag was stored as a boxed Integer, so the cast unboxes it; a day button without
            // a tag would fail here.
            int day = (int) buttonView.getTag();
            if(isChecked){
                fakeTimer.addDay(day);
            }else{
                fakeTimer.removeDay(day);
            }
        }
    };

    /*
            Create a Date object to store the time set in the time picker
        */
    private Date createDate(int hour, int minute){
        // Starts from the current moment, so the date, seconds and milliseconds come from the time
        // of the call and only hour and minute come from the picker; picking 18:30 gives today at
        // 18:30 plus the current seconds.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,hour);
        cal.set(Calendar.MINUTE,minute);
        return cal.getTime();
    }
}
