/*
 * Reads two integer upgrade settings from a properties file or stream into fields that the getters
 * return. The path overload opens the file and hands it to the stream overload, which does all the
 * parsing.
 */
package teldato.hk.ingenium.model;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user's upgrade settings, read from a properties file:
 * <pre>
 * confirmation_method=0
 * upgrade_behaviour=1
 * </pre>
 * A missing or unreadable value stays 0.
 */
public class UserKeyConfiguration {
    private static final String TAG = "UserKeyConfiguration";

    private int confirmationMethod;
    private int upgradeBehaviour;

    public void load(String path) {
        try {
            // If the file cannot be opened, the warning is logged and both values keep whatever
            // they held before.
            load(new FileInputStream(path));
        } catch (IOException e) {
            Log.w(TAG, "Cannot open " + path, e);
        }
    }

    /**
     * Reads and closes the stream.
     */
    public void load(InputStream in) {
        Properties properties = new Properties();
        try {
            properties.load(in);
            in.close();
            // An absent key reads as "0". A value that is not an integer throws here, so a bad
            // confirmation_method also leaves upgradeBehaviour unread.
            confirmationMethod = Integer.parseInt(properties.getProperty("confirmation_method", "0").trim());
            upgradeBehaviour = Integer.parseInt(properties.getProperty("upgrade_behaviour", "0").trim());
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "Cannot read the user key configuration", e);
        }
    }

    public int getConfirmationMethod() {
        return confirmationMethod;
    }

    public int getUpgradeBehaviour() {
        return upgradeBehaviour;
    }
}
