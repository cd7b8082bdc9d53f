/*
 * Stores one timer schedule per row for a device: an on date and time, a duration, on and off
 * statuses, an off time and a slot number. Each row points at a Device row, and the cascade on
 * that column removes a device's timers with it. Static helpers fetch timers by bulb id, supply
 * default on and off times, and build unsaved copies for another device. The two instance methods
 * combine the shared date column with the on or off time column into one Joda DateTime.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

@Table(name = "Gen1Timer")
public class Gen1Timer extends Model {

    @Column(name = "Date")
    public Date date;

    @Column(name = "Time")
    public Date time;

    @Column(name = "Duration")
    public Duration duration;

    @Column(name = "Status")
    public Status status;//on/off

    // off timer properties
    @Column(name = "OffTime")
    public Date offtime;

    @Column(name = "OffStatus")
    public Status offstatus;//on/off

    @Column(name = "Slot")
    public int slot;

    public enum Status {
        On,
        Off;

        /**
         * Only the ordinal of Off (1) maps to Off; every other value, including out-of-range ones
         * such as 7 or -1, maps to On.
         */
        public static Status timerStatusFromInt(int integer){
            return (integer == Off.ordinal()) ? Off : On;
        }
    }

    public enum Duration {
        Fast,
        Slow;

        /**
         * Only the ordinal of Fast (0) maps to Fast; any other value, such as 1 or 5, maps to
         * Slow.
         */
        public static Duration durationFromInt(int integer){
            return (integer == Fast.ordinal()) ? Fast : Slow;
        }
    }

    @Column(name = "device", onDelete = Column.ForeignKeyAction.CASCADE)
    public Device device;

    public long sId;
    public long lightbulbId;

    public static void deleteAll() {new Delete().from(Gen1Timer.class).execute();}

    public static List<Gen1Timer> getAll(){
        return new Select().from(Gen1Timer.class).execute();
    }

    public static ArrayList<Gen1Timer> getGen1TimerByBulbId(int id) {
        ArrayList<Gen1Timer> timerList;
        // The bulb id is first resolved to its Device row, and timers are then matched on that
        // row's database id, not on the bulb id itself.
        List<Gen1Timer> genTimerList = new Select().from(Gen1Timer.class).where("Device = ?", Device.getLightBulbByBulbId(id).getId()).execute();
        // The caller always gets a mutable ArrayList, which is empty when no timers match.
        if (genTimerList != null)
            timerList = new ArrayList<>(genTimerList);
        else
            timerList = new ArrayList<>();
        return timerList;
    }

    public static Date getDefaultTime() {
        // Starts from the current moment in the default time zone and moves it to 12:00:00 on
        // today's date.
        MutableDateTime dateTime = new MutableDateTime();
        dateTime.setHourOfDay(12);
        dateTime.setMinuteOfHour(0);
        dateTime.setSecondOfMinute(0);
        return dateTime.toDate();
    }

    /**
     * Same as getDefaultTime but at 13:00:00.
     */
    public static Date getOffDefaultTime() {
        MutableDateTime dateTime = new MutableDateTime();
        dateTime.setHourOfDay(13);
        dateTime.setMinuteOfHour(0);
        dateTime.setSecondOfMinute(0);
        return dateTime.toDate();
    }

    /**
     * The timer is not saved here; the caller fills in the schedule and calls save().
     */
    public static Gen1Timer newGen1Timer(Device device) {
        Gen1Timer setting = new Gen1Timer();
        setting.device = device;
        return setting;
    }

    /**
     * Copies the schedule fields onto a new, unsaved row for another device; sId and lightbulbId
     * are not copied, and the Date objects are shared by reference.
     */
    public static Gen1Timer newGen1Timer(Device device, Gen1Timer setting){
        Gen1Timer newSetting = new Gen1Timer();
        newSetting.date = setting.date;
        newSetting.time = setting.time;
        newSetting.offtime = setting.offtime;
        newSetting.duration = setting.duration;
        newSetting.status = setting.status;
        newSetting.offstatus = setting.offstatus;
        newSetting.slot = setting.slot;
        newSetting.device = device;
        return newSetting;
    }

    /**
     * Takes year, month and day from date and hour and minute from time, with seconds and
     * milliseconds set to zero; for example, a time of 07:45 gives 07:45:00.000 on the day held in
     * date.
     */
    public DateTime dateTime(){
        DateTime d = new DateTime(date);
        DateTime t = new DateTime(time);
        return new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), 0, 0);
    }
    public DateTime offdateTime(){
        DateTime d = new DateTime(date);
        DateTime t = new DateTime(offtime);
        return new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), t.getHourOfDay(), t.getMinuteOfHour(), 0, 0);
    }
}
