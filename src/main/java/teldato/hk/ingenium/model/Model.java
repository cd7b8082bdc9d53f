/*
 * Keeps one application-wide Model that holds a Context. The Model stores and reads a master/slave
 * flag in private SharedPreferences and shows a warning dialog for slave mode. init must run
 * before getInstance returns a non-null instance and before the preference methods can reach a
 * context.
 */
package teldato.hk.ingenium.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import teldato.hk.ingenium.R;

public class Model {
    private static Model instance;
    private static final String MASTER_SLAVE_PREF = "teldato.hk.ingenium.model.ms";
    private static final String IS_SLAVE_KEY = "isSlave";

    private Context mContext;

    public static final String GET_CONFIG_URL = "http://apps.example/ingeniumblu2/api/get-config";
    public static final String GET_FIRMWARE_URL = "http://apps.example/ingeniumblu2/api/get-firmware?name=";
    public static final String SHARE_SETTINGS_URL = "http://apps.example/ingeniumblu2/api/upload-file";


    /**
     * Calling again keeps the same instance and only replaces its context.
     */
    static public void init(Context ctx) {
        if (instance == null)
            instance = new Model();
        instance.mContext = ctx;
    }

    static public Model getInstance() {
        return instance;
    }

    public void setAsSlave(boolean slave) {
        SharedPreferences prefs = getSharedPreference();
        // commit writes synchronously, so the flag is stored before this returns.
        prefs.edit().putBoolean(IS_SLAVE_KEY, slave).commit();
    }

    public boolean isSlave() {
        SharedPreferences prefs = getSharedPreference();
        // Returns false when the flag has never been written.
        return prefs.getBoolean(IS_SLAVE_KEY, false);
    }

    public void showSlaveAlert(Activity act) {
        new AlertDialog.Builder(act)
                .setTitle(R.string.slave_warning_title)
                .setMessage(R.string.slave_warning_message)
                .setNeutralButton("OK", null)
                .show();
    }

    private SharedPreferences getSharedPreference() {
        return mContext.getSharedPreferences(MASTER_SLAVE_PREF, Context.MODE_PRIVATE);
    }
}
