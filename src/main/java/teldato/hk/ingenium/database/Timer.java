/*
 * Stores per-device timer schedules: start and end times, a seven-bit day mask, and flags for
 * enabling the timer, power on, power off and repeat, linked to a Device row with cascade delete.
 * Day bits use the SUNDAY to SATURDAY constants as bit positions. Helpers set, clear and test
 * these bits, render them as names, and convert them to and from an eight-character binary string
 * with Monday first and Sunday last. Queries reach a bulb's timers through its Device row id. The
 * group helpers treat timerId as a slot index shared across a group's bulbs, so updateGroupTimers
 * can copy one reference timer onto the same slot of every generation-two bulb.
 */
package teldato.hk.ingenium.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import teldato.hk.ingenium.other.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name="Timer")
public class Timer extends Model implements Serializable {


    /**
     * Bit positions in dayOfWeek: day d is set when bit (1 << d) is set, so Sunday plus Monday is
     * 0b11 = 3.
     */
    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;

    /**
     * Matched together with the device column by the per-bulb and group lookups, which treat it as
     * the timer's slot on that bulb.
     */
    @Column(name="timerId")
    int timerId;
    @Column(name="device", onDelete = Column.ForeignKeyAction.CASCADE)
    Device bulb;
    @Column(name="startTime")
    Date startTime;
    @Column(name="endTime")
    Date endTime;
    @Column(name="dayOfWeek")
    int dayOfWeek;
    @Column(name="isTimerEnable")
    boolean isTimerEnable;
    @Column(name="enablePowerOn")
    boolean enablePowerOn;
    @Column(name="enablePowerOff")
    boolean enablePowerOff;
    @Column(name="repeat")
    boolean repeat;

    public Timer() {
        super();
    }

    public Timer(int timerId, Device bulb, Date startTime, Date endTime, int dayOfWeek) {
        super();
        this.timerId = timerId;
        this.bulb = bulb;
        this.startTime = startTime;
        this.endTime = endTime;
        this.dayOfWeek = dayOfWeek;
    }


    /**
     * Copies only the schedule and flag fields; timerId and bulb are left as they are, and nothing
     * is saved.
     */
    public void copy(Timer timer) {
        this.startTime = timer.getStartTime();
        this.endTime = timer.getEndTime();
        this.dayOfWeek = timer.getDayOfWeek();
        this.isTimerEnable = timer.isTimerEnable();
        this.enablePowerOn = timer.isEnablePowerOn();
        this.enablePowerOff = timer.isEnablePowerOff();
        this.repeat = timer.isRepeat();
    }

    public static List<Timer> getAll(){
        return new Select().from(Timer.class).orderBy("timerId desc").execute();
    }

    public static void deleteAllTimer() {
        new Delete().from(Timer.class).execute();
    }

    public static Timer getTimerByTimerId(int timerId) {
        return new Select().from(Timer.class).where("timerId = ?", timerId).executeSingle();
    }

    //Timer.getTimerByBulbId(bulbId);
    public static ArrayList<Timer> getTimerByBulbId(int bulbId) {
        // Resolves bulbId to its Device row and filters on that row's id, because the device
        // column holds the Device row id; a null query result becomes an empty list.
        List<Timer> list = new Select().from(Timer.class).where("device = ?", Device.getLightBulbByBulbId(bulbId).getId()).execute();

        return ((list!=null) ? new ArrayList<Timer>(list) : new ArrayList<Timer>());
    }


    //Timer.getSortedTimerByBulbId(bulbId);
    public static ArrayList<Timer> getSortedTimerByBulbId(int bulbId) {
        List<Timer> list = new Select().from(Timer.class).where("device = ?", Device.getLightBulbByBulbId(bulbId).getId()).orderBy("timerId asc").execute();

        return ((list!=null) ? new ArrayList<Timer>(list) : new ArrayList<Timer>());
    }

    public static void deleteTimer(int timerId) {
        new Delete().from(Timer.class).where("timerId = ?", timerId).executeSingle();
    }

    public static void deleteTimerOfBulb(Device bulb) {
        new Delete().from(Timer.class).where("device = ?", bulb.getId()).execute();
    }

    public int getTimerId() {
        return timerId;
    }

    public void setTimerId(int timerId) {
        this.timerId = timerId;
    }

    public Device getBulb() {
        return bulb;
    }

    public void setBulb(Device bulb) {
        this.bulb = bulb;
    }

    public int getBulbId() {
        return bulb.bulbId;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Tests bits 0 to 6 in day order and joins the names with " | ". For 35 (bits 0, 1 and 5) the
     * result is "Sun | Mon | Fri", and with no bits set it is empty. The substring drops the
     * trailing three-character separator.
     */
    public String getDayOfWeekString() {
        int dayOfWeek = this.dayOfWeek;
        int[] result = new int[7];
        String resultString = new String();
        for (int i = 0; i < 7; i++)
        {
            int mask = 1 << i;
            int mask_day = dayOfWeek & mask;
            int day = mask_day >> i;
            result[i] = day;
        }
        for (int k = 0; k < 7; k++)
        {
            if (result[k] == 1)
                resultString += getDayFromInt(k) + " | ";
        }
        if (resultString.length() > 0)
        {
            resultString = resultString.substring(0, resultString.length() - 3);
        }
        return resultString;
    }

    /**
     * Emits Monday to Saturday (bits 1 to 6), then a fixed 0, then Sunday (bit 0), eight
     * characters in all; for 35 this gives "10001001". setDayOfWeekFromJSONString reads the same
     * layout back.
     */
    public String getDayOfWeekBinaryString() {
        int dayOfWeek = this.dayOfWeek;
        int [] result = new int [7];
        String resultString = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i ++) {
            int mask = 1 << i;
            int mask_day = dayOfWeek & mask;
            int day = mask_day >> i;
            result [i] = day;
        }
        for (int k = 1; k < 7; k ++) {
            resultString += result[k];
        }

        resultString += 0;
        resultString += result[0];
        return resultString;
    }

    public void setDayOfWeekFromJSONString(String weekDay) {
        // Parses in base 2; a string that is not binary makes Integer.parseInt throw
        // NumberFormatException.
        int day = Integer.parseInt(weekDay, 2);
        // a sentinel bit keeps leading zeros of the 6-bit field in place while reversing
        int dayValue = reverseBits(((day & 0b11111100) >> 2) | 0b1000000) & ~1;
        // Trace for "10001001" (137): (137 & 0b11111100) >> 2 = 34 puts Monday to Saturday in bits
        // 5 to 0. Adding the sentinel gives 98, reversing gives 35, and clearing bit 0 gives 34,
        // with Monday in bit 1 and Saturday in bit 6. Adding the Sunday bit restores 35. The
        // string's seventh character, bit 1, is masked off.
        dayValue += (day & 0b1);
        this.dayOfWeek = dayValue;
    }

    /**
     * Reverses the bits of a positive value up to its highest set bit, so 0b110 gives 0b11 and 0
     * gives 0; a fixed top bit is needed to keep leading zeros.
     */
    public int reverseBits(int val) {
        int invertedBitValue = 0;
        while (val != 0) {
            invertedBitValue <<= 1;
            invertedBitValue |= val & 1;
            val >>= 1;
        }
        return invertedBitValue;
    }

    /**
     * Days above 7 return false; otherwise the result tells whether bit day of the mask is set.
     */
    public boolean isDaySet(int day) {
        if (day > 7) { //total of 7 bits
            return false;
        } else {
            int dayOfWeek = this.dayOfWeek;
            int mask = 1 << day;
            int mask_day = dayOfWeek & mask;
            int result = mask_day >> day;
            return (result != 0);
        }
    }

    /**
     * Setting an already set day leaves the mask unchanged; addDay(MONDAY) on 0 gives 2.
     */
    public void addDay(int day) {
        int dayOfWeek = this.dayOfWeek;
        int mask = 1 << day;
        int mask_day = dayOfWeek | mask;
        this.dayOfWeek = mask_day;
    }

    /**
     * Clears only bit day, so clearing an unset day changes nothing.
     */
    public void removeDay(int day) {
        int dayOfWeek = this.dayOfWeek;
        int mask = ~(1 << day);
        int mask_day = dayOfWeek & mask;
        this.dayOfWeek = mask_day;
    }

    /**
     * Returns null for any value outside SUNDAY to SATURDAY.
     */
    private String getDayFromInt(int day) {
        String dayName = null;

        switch(day){
            case SUNDAY:
                dayName = "Sun";
                break;
            case MONDAY:
                dayName = "Mon";
                break;
            case TUESDAY:
                dayName = "Tue";
                break;
            case WEDNESDAY:
                dayName = "Wed";
                break;
            case THURSDAY:
                dayName = "Thu";
                break;
            case FRIDAY:
                dayName = "Fri";
                break;
            case SATURDAY:
                dayName = "Sat";
                break;
        }
        return dayName;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public boolean isTimerEnable() {
        return isTimerEnable;
    }

    public void setTimerEnable(boolean enable) {
        this.isTimerEnable = enable;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public boolean isEnablePowerOn() {
        return enablePowerOn;
    }

    public void setEnablePowerOn(boolean enablePowerOn) {
        this.enablePowerOn = enablePowerOn;
    }

    public boolean isEnablePowerOff() {
        return enablePowerOff;
    }

    public void setEnablePowerOff(boolean enablePowerOff) {
        this.enablePowerOff = enablePowerOff;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getStartTimeString(){
        return Utils.getTimeString(startTime);
    }

    public String getEndTimeString(){
        return Utils.getTimeString(endTime);
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Gathers the timers of each mesh bulb in the group, each bulb's list ordered by timerId;
     * non-mesh bulbs add nothing. With isRepresentative the method returns right after the first
     * mesh bulb, so only that bulb's timers come back.
     */
    public static ArrayList<Timer> getTimersForGroup(Group group, boolean isRepresentative){
        List<Device> bulbList =  LightGroup.getBulbListInGroup(group.getgId());
        ArrayList<Timer> result = new ArrayList<>();
        if (bulbList.size() > 0) {
            for (Device bulb : bulbList) {
                if (bulb.isMesh()) {
                    result.addAll(getSortedTimerByBulbId(bulb.bulbId));
                    if (isRepresentative) {
                        return result;
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    public static List<Timer> getTimersAtIndexForGroup(Group group, int index){
        List<Device> bulbList =  LightGroup.getBulbListInGroup(group.getgId(), Device.BULB_GENERATION_TWO);
        // Builds an SQL IN list from the Device row ids of the group's generation-two bulbs, for
        // example "(12,15)"; the trailing comma is removed only when at least one id was appended.
        StringBuilder builder = new StringBuilder("(");
        for (Device bulb : bulbList) {
            builder.append(bulb.getId()).append(",");
        }
        if (bulbList.size() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(")");
        // The ids are concatenated into the clause while index is bound as the timerId parameter,
        // so the result holds the timer in slot index of each of these bulbs.
        return new Select().from(Timer.class).where("device in "+builder).and("timerId = ?", index).orderBy("timerId asc").execute();
    }

    /**
     * Returns the first matching timer, or null when the bulb has none at that slot.
     */
    public static Timer getTimerAtIndexForBulb(Device bulb, int index) {
        List<Timer> list = new Select().from(Timer.class).where("device = ?", bulb.getId()).and("timerId = ?", index).execute();
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Copies the schedule and flags of refTimer onto the same slot of every generation-two bulb in
     * the group and saves each one. The timerId and bulb link of those rows stay unchanged, and
     * refTimer itself is not saved.
     */
    public static void updateGroupTimers(Group group, Timer refTimer, int timerIndex){
        List<Timer> timerList = Timer.getTimersAtIndexForGroup(group, timerIndex);
        for (Timer timer: timerList) {
            timer.setEnablePowerOn(refTimer.enablePowerOn);
            timer.setEnablePowerOff(refTimer.enablePowerOff);
            timer.setTimerEnable(refTimer.isTimerEnable);
            timer.setStartTime(refTimer.startTime);
            timer.setEndTime(refTimer.endTime);
            timer.setDayOfWeek(refTimer.dayOfWeek);
            timer.setEnablePowerOn(refTimer.enablePowerOn);
            timer.setRepeat(refTimer.repeat);
            timer.save();
        }
    }

}
