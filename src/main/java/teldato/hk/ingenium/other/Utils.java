/*
 * Static helpers shared by the screens. They format and parse dates and times, and map a device's
 * type and power state to a display name, a grid image resource and a seek bar drawable. They also
 * pick a grid column count from the screen size class and list firmware files kept in an OTA
 * folder under the app's private files directory. The two grid image methods share one
 * type-to-image table and differ in where they take the power state from.
 */
package teldato.hk.ingenium.other;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.SceneSettingInfo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
    /**
     * Starts from the current date and time and overwrites only the hour and minute. Seconds and
     * milliseconds keep their current values, and the date stays today.
     */
    public static Date createDate(int hour, int min){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        return cal.getTime();
    }

    /**
     * Any type not listed, including the two controller types, falls to the default label.
     */
    public static String getBulbTypeString(int typeNum){
        String typeString = "";
        switch (typeNum) {
            case Device.BulbTypeDTW:
                typeString = "Dim to Warm";
                break;
            case Device.BulbTypeCCT:
                typeString = "Turnable White";
                break;
            case Device.BulbTypeRGBW:
                typeString = "RGBW";
                break;
            case Device.BulbTypeDimmer:
                typeString = "Dimming Module";
                break;
            case Device.BulbTypeSwitch:
                typeString = "Switch";
                break;
            default:
                typeString = "Standard Dimming";
        }
        return typeString;
    }

    /**
     * Reads the fields in the default time zone and zero-pads them; hour 9 and minute 5 give
     * "09:05".
     */
    public static String getTimeString(Date time){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        return String.format("%02d:%02d", hour, min);
    }

    public static String getCurrentDateString(){
        Calendar calendar = Calendar.getInstance();

        // The Z pattern writes the zone offset, which is +0000 here because the formatter is set
        // to UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(calendar.getTime());
    }

    public static Date getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Parses the same pattern getCurrentDateString writes. If the string does not parse, the stack
     * trace is printed and null is returned.
     */
    public static Date getDateFromString(String dateString){
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = formatter.parse(dateString);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return date;
    }

    public static String getDateString(Date date){
        // Day first, zero-padded, in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(date);
    }

    public static void setColorToThumb(StateListDrawable drawable, int color){
        // Mutated first, so the color stays in this drawable and not in the state that every
        // drawable from the same resource shares.
        drawable.mutate();
        // The selector's child at index 1 must be a GradientDrawable, or the cast throws
        // ClassCastException.
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        GradientDrawable shapeDrawable = (GradientDrawable) dcs.getChild(1);
        shapeDrawable.setColor(color);
    }

    /**
     * Uses the same table as getGridBulbDrawable, but takes power from the scene setting: any
     * power state above 0 counts as on. Controller types ignore the setting and use the device's
     * live connection state.
     */
    public static int getGridBulbDrawableForSetting(Device device, SceneSettingInfo sceneSettingInfo){
        int resId;
        boolean isPowerOn;

        isPowerOn = (sceneSettingInfo.getPowState() > 0) ? true : false;
        switch (device.getType()) {
            case Device.BulbTypeDTW:
                resId = isPowerOn ? R.drawable.detail_bulb_dtw : R.drawable.detail_bulb_off_dtw;
                break;
            case Device.BulbTypeCCT:
                resId = isPowerOn ? R.drawable.detail_bulb_cct : R.drawable.detail_off_dtw;
                break;
            case Device.BulbTypeRGBW:
                resId = isPowerOn ? R.drawable.detail_bulb_rgbw : R.drawable.detail_off_rgb;
                break;
            case Device.BulbTypeController:
            case Device.BulbTypeController2:
                resId = device.isConnected() ? R.drawable.remote_on :
                        R.drawable.remote_off;
                break;
            case Device.BulbTypeDimmer:
            case Device.BulbTypeSwitch:
                resId = isPowerOn ? R.drawable.list_dimmer :
                        R.drawable.list_dimmer_off;
                break;
            default:
                resId = isPowerOn ? R.drawable.detail_bulb_stdw :
                        R.drawable.detail_off_std_white;
        }
        return resId;
    }

    public static int getGridBulbDrawable(Device device) {
        int resId;
        // A disconnected device is drawn as off even if its last known power flag is on.
        boolean isPowerOn = device.isConnected() && device.isPowerOn();

        switch (device.getType()) {
            case Device.BulbTypeDTW:
                resId = isPowerOn ? R.drawable.detail_bulb_dtw : R.drawable.detail_bulb_off_dtw;
                break;
            case Device.BulbTypeCCT:
                resId = isPowerOn ? R.drawable.detail_bulb_cct : R.drawable.detail_off_dtw;
                break;
            case Device.BulbTypeRGBW:
                resId = isPowerOn ? R.drawable.detail_bulb_rgbw : R.drawable.detail_off_rgb;
                break;
            case Device.BulbTypeController:
            case Device.BulbTypeController2:
                resId = device.isConnected() ? R.drawable.remote_on :
                        R.drawable.remote_off;
                break;
            case Device.BulbTypeDimmer:
            case Device.BulbTypeSwitch:
                resId = isPowerOn ? R.drawable.list_dimmer :
                                R.drawable.list_dimmer_off;
                break;
            default:
                resId = isPowerOn ? R.drawable.detail_bulb_stdw :
                        R.drawable.detail_off_std_white;
        }
        return resId;
    }

    /**
     * Hidden only for the two controller types and switches; every other type, unknown ones
     * included, gets a seek bar.
     */
    public static boolean isSeekBarShown(Device device){
        return (device.getType() != Device.BulbTypeController && device.getType() != Device.BulbTypeController2
                && device.getType() != Device.BulbTypeSwitch);
    }

    /**
     * The default selector_seekbar covers a connected, powered device that is not RGBW. A powered
     * RGBW device gets the RGB selector with its thumb tinted. A connected device that is off gets
     * the grey thumb. A disconnected RGBW device gets the untinted RGB selector.
     */
    public static Drawable getSeekBarDrawable(Device device, Context context) {
        int resId = R.drawable.selector_seekbar;

        if (device.isConnected()) {
            if (device.isPowerOn()) {
                if (device.getType() == Device.BulbTypeRGBW) {
                    int color;
                    // mode 1: white light
                    if (device.getMode() == Device.MODE_WHITE) {
                        color = Color.WHITE;
                    } else {
                        // The channels are cast to int and packed by Color.rgb, which expects each
                        // in 0–255; for example 255, 128, 0 gives 0xFFFF8000.
                        int r = (int) device.getRed();
                        int g = (int) device.getGreen();
                        int b = (int) device.getBlue();
                        color = Color.rgb(r, g, b);
                    }

                    // A new drawable is fetched on each call, and its thumb is tinted before it is
                    // returned.
                    StateListDrawable stateDrawable = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.selector_seekbar_rgb);
                    setColorToThumb(stateDrawable, color);
                    return stateDrawable;
                }
            } else {
                resId = R.drawable.seekbar_thumb_grey;
            }
        } else {
            if (device.getType() == Device.BulbTypeRGBW) {
                resId = R.drawable.selector_seekbar_rgb;
            }
        }

        return ContextCompat.getDrawable(context, resId);
    }

    public static int getColumnNumber(Context context){
        int columnNumber = 0;
        // Masks the layout bits down to the size class. Large gives 3 columns, xlarge gives 4, and
        // small, normal or undefined give 2.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                columnNumber = 3;
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                columnNumber = 4;
                break;

            default:
                columnNumber = 2;
                break;
        }

        return columnNumber;
    }

    /**
     * Creates the OTA folder under the files directory if it is missing, and returns the path
     * whether or not mkdirs succeeds.
     */
    public static String getFirmwareFileDir(Context context){
        String fileDir = context.getFilesDir().getPath() + File.separator + "OTA";
        File myDir = new File(fileDir);
        myDir.mkdirs();

        return fileDir;
    }

    /**
     * Returns bare file names, not full paths, in whatever order listFiles gives.
     */
    public static ArrayList<String> getFilesFromLocalDir(Context context){
        String path = getFirmwareFileDir(context);
        File dirFile = new File(path);
        // listFiles returns null if the directory does not exist or cannot be read; the list is
        // then empty.
        File[] file = dirFile.listFiles();

        ArrayList<String> localFiles = new ArrayList<>();

        for (int i = 0; file != null && i < file.length; i++) {
            localFiles.add(file[i].getName());
        }

        return localFiles;
    }
}
