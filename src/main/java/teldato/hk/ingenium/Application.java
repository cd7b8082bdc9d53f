/*
 * Sets up app-wide services at process start. Each time the app comes to the foreground, it may
 * fetch a firmware config from the server over Wi-Fi. A parsed config is compared with values kept
 * in shared preferences. When the server's update time has changed, or some firmware is still
 * missing, the firmware records are rewritten, local files no longer listed are deleted, and new
 * ones are downloaded with one background task per file. Listener objects link these tasks back to
 * preference writes, database updates and analytics hits, while a count of started activities
 * detects foreground and background changes.
 */
package teldato.hk.ingenium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.FirmwareInfo;
import teldato.hk.ingenium.model.DataManager;
import teldato.hk.ingenium.model.ImportManager;
import teldato.hk.ingenium.model.Model;
import teldato.hk.ingenium.model.ServiceManager;
import teldato.hk.ingenium.other.Utils;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends the Application class provided by ActiveAndroid, that lets it recognise the models registers in this instance
 * as database model objects, and keeps a reference to the open database
 */
public class Application extends com.activeandroid.app.Application {
    public static final String TAG = "Application";

    /**
     * Number of activities started but not yet stopped; 0 means no activity of the app is visible.
     * It is changed only by the lifecycle callbacks below.
     */
    private int activityCount;
    /**
     * Created lazily by getDefaultTracker and then reused for every analytics hit.
     */
    private Tracker mTracker;

    @Override public void onCreate() {
        super.onCreate();

        // Crash reporting for Java and native code is started before any other setup step.
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        ActiveAndroid.initialize(this);
        ImportManager.initInstance(this);
        DataManager.initInstance(this);
        ServiceManager.initInstance(this);

        setLocale();

        Model.init(this);

        activityCount = 0;

        // No activity has started yet at this point, so the count begins at 0. The callbacks drive
        // both foreground detection and the firmware check.
        registerActivityLifecycleCallbacks(new MegamanActivityLifecycleCallbacks());
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install has to run here, before onCreate, so that classes kept in secondary dex
        // files can be loaded on older Android versions.
        MultiDex.install(this); // 初始化MultiDex
    }

    /**
     * Writes the device's default locale into the resource configuration so that resources resolve
     * for that locale.
     */
    private void setLocale() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = Locale.getDefault();
        resources.updateConfiguration(config, dm);
    }


    /**
     * Starts a config fetch only when the check interval has passed and Wi-Fi is connected.
     * Otherwise nothing happens until the app next comes to the foreground.
     */
    private void getConfigJSON() {
        if (checkTimeInterval()) {
            if (isConnectedWifi()) {
                String strURL = BuildConfig.BASE_URL + "/get-config";
                GetConfigTask getConfigTask = new GetConfigTask(strURL, configTaskListener);
                getConfigTask.execute();
            }
        }
    }

    /**
     * Returns true when a check is due. With no stored interval (0) or no stored check time, it
     * records now as the check time and returns true. Otherwise it compares the elapsed seconds
     * with the interval. With an interval of 1800, a last check 1000 s ago gives false and one
     * 2000 s ago gives true. Exactly 1800 s still gives false.
     */
    private boolean checkTimeInterval() {
        boolean timeToDownload = true;
        int interval = readDownloadInterval();
        String lastTime = readLastCheckingTime();
        Log.d(TAG, "check time, last time: " + lastTime + " interval: " + interval);
        if (interval == 0 || lastTime == null) {
            String currentTime = Utils.getCurrentDateString();
            writeLastCheckingTime(currentTime);

        } else {
            Date lastDate = Utils.getDateFromString(lastTime);
            Date currentDate = Utils.getCurrentDate();

            long currentTimestamp = currentDate.getTime();
            long lastTimestamp = lastDate.getTime();

            long seconds = (currentTimestamp - lastTimestamp) / 1000;
            Log.d(TAG, "check time seconds: " + seconds);

            if (seconds <= interval) {
                timeToDownload = false;
            }
        }

        return timeToDownload;
    }

    /**
     * Only a connected Wi-Fi network counts. Mobile data gives false, and a missing Wi-Fi
     * NetworkInfo is treated as not connected.
     */
    private boolean isConnectedWifi() {
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi != null && mWifi.isConnected();
    }

    private void notifyApplicationStateChanged(boolean inForeground) {
        Log.d(TAG, "app enter " + (inForeground ? "foreground" : "background"));

        // Receivers registered with LocalBroadcastManager for these action names learn of the
        // change; the broadcast stays inside the app process.
        Intent intent =
                new Intent(inForeground ? "applicationEnterForeground" :
                        "applicationEnterBackground");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Each key under "firmwares" is a device type whose entry holds a filename and a version. A
     * bad entry is skipped without affecting the others, while a missing or non-object "firmwares"
     * skips them all. An entry is stored as downloaded when a file with that name already exists
     * in the local directory.
     */
    public void parseFirmwareInfo(JSONObject responseJson) {
        try {
            JSONObject firmwares = responseJson.getJSONObject("firmwares");
            Iterator<String> iterator = firmwares.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    ArrayList<String> localNames = Utils.getFilesFromLocalDir(Application.this);
                    JSONObject firmwareInfo = firmwares.getJSONObject(key);
                    String filename = firmwareInfo.getString("filename");
                    String version = firmwareInfo.getString("version");

                    boolean download = localNames.contains(filename);
                    storeFirmwareInfo(key, filename, version, download);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the filename, version and status of the record for this device type, then saves
     * it.
     */
    public void storeFirmwareInfo(String type, String filename, String version, boolean download) {
        FirmwareInfo firmwareInfo = FirmwareInfo.getFirmwareInfoByType(type);
        firmwareInfo.filename = filename;
        firmwareInfo.version = version;
        firmwareInfo.status = download ? FirmwareInfo.STATUS_DOWNLOADED : FirmwareInfo.STATUS_NOT_DOWNLOAD;
        Log.d(TAG, "storeFirmwareInfo: " + type + " " + filename + " " + version);
        firmwareInfo.save();
    }

    /**
     * All firmware bookkeeping lives in the "firmwareLastTime" preferences file: the server's last
     * update time, the last check time and the download interval in seconds. Null here means no
     * update time has been stored yet.
     */
    public String readLastUpdateTime() {
        String oldLastUpdatedTime = null;
        SharedPreferences preference =
                getSharedPreferences("firmwareLastTime", Context.MODE_PRIVATE);
        oldLastUpdatedTime = preference.getString("firmwareLastUpdated", null);
        return oldLastUpdatedTime;
    }

    public void writeLastUpdateTime(String lastUpdateTime) {
        Log.d(TAG, "write last updated time: " + lastUpdateTime);
        SharedPreferences preferences =
                getSharedPreferences("firmwareLastTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("firmwareLastUpdated", lastUpdateTime);
        // commit writes synchronously, so a read made right after it sees the new value; the other
        // writers below do the same.
        editor.commit();
    }

    public void writeLastCheckingTime(String lastCheckingTime) {
        Log.d(TAG, "write last checking time: " + lastCheckingTime);
        SharedPreferences preferences =
                getSharedPreferences("firmwareLastTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastChecking", lastCheckingTime);
        editor.commit();
    }

    public String readLastCheckingTime() {
        String lastCheckingTime = null;
        SharedPreferences preferences =
                getSharedPreferences("firmwareLastTime", Context.MODE_PRIVATE);
        lastCheckingTime = preferences.getString("lastChecking", null);
        return lastCheckingTime;
    }

    public void writeDownloadInterval(int interval) {
        Log.d(TAG, "write download interval: " + interval);
        SharedPreferences preferences =
                getSharedPreferences("firmwareLastTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("downloadInterval", interval);
        editor.commit();
    }

    /**
     * Defaults to 0 when never written, and checkTimeInterval treats 0 as due for a check.
     */
    public int readDownloadInterval() {
        int oldDownloadInterval = 0;
        SharedPreferences preference = getSharedPreferences("firmwareLastTime", Context.MODE_PRIVATE);
        oldDownloadInterval = preference.getInt("downloadInterval", 0);

        return oldDownloadInterval;
    }

    /**
     * Rejects names, such as ones containing "..", that resolve outside the firmware directory.
     * Both paths are made canonical, and the base gets a trailing separator. That way a sibling
     * such as .../firmware2/x does not match a base of .../firmware. The directory itself does not
     * count as inside, and any IOException gives false.
     */
    private boolean isInsideFirmwareDir(File file) {
        try {
            String basePath = new File(String.valueOf(Utils.getFirmwareFileDir(this)))
                    .getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * synchronized so that concurrent first calls create only one Tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(BuildConfig.TRACKING_ID);
        }
        return mTracker;
    }


    /**
     * Callbacks run by GetConfigTask once its response has been handled.
     */
    public ConfigTaskListener configTaskListener = new ConfigTaskListener() {

        @Override public void onGetConfigSuccess() {
            Log.d(TAG, "Get Config Success!");
        }

        @Override public void onGetConfigFailed() {
            Log.d(TAG, "Get Config Failed!");
            // Setting the interval to 1800 seconds means checkTimeInterval allows another fetch
            // only once 1800 s have passed since the stored check time.
            writeDownloadInterval(1800);
        }

        @Override public void onDownloadNewFile(ArrayList<String> filenames) {
            String strURL = BuildConfig.BASE_URL + "/get-firmware?name=";
            Log.d(TAG, "on Download File");

            // An empty list means there is nothing to fetch, so bulbs are marked for update right
            // away. Otherwise one task is started per file, and the tasks run independently of
            // each other.
            if (filenames.size() == 0) {
                DataManager.getInstance().markBulbsAsNeededToUpdate();
            }
            for (int i = 0; i < filenames.size(); i++) {
                String filename = filenames.get(i);
                Log.d(TAG, "Start download firmware: " + filename);
                GetFirmwareFileTask getFirmwareFileTask =
                        new GetFirmwareFileTask(strURL, filename, firmwareTaskListener);
                getFirmwareFileTask.execute();
            }
        }

        @Override public void onDeleteOldFile(ArrayList<String> filenames) {
            Log.d(TAG, "on Delete File");
            for (int i = 0; i < filenames.size(); i++) {
                String filename = filenames.get(i);
                // Names come from the local directory listing. Any name that resolves outside the
                // firmware directory is skipped rather than deleted, and a failed delete is only
                // logged.
                File fileDir = new File(Utils.getFirmwareFileDir(Application.this), filename);
                if (!isInsideFirmwareDir(fileDir)) {
                    Log.d(TAG, "Skip deleting file outside firmware dir: " + filename);
                    continue;
                }
                boolean result = fileDir.delete();
                Log.d(TAG, "Delete file :" + filename + ", success: " + result);
            }
        }
    };

    /**
     * Callbacks run by GetFirmwareFileTask when a single file finishes.
     */
    public FirmwareTaskListener firmwareTaskListener = new FirmwareTaskListener() {

        @Override public void onDownloadFileSuccess(String filename) {
            Log.d(TAG, "Get Firmware Success!");
            FirmwareInfo.updateFirmwareDownloadStatus(filename, true);
            // Several records, one per device type, may share one filename. Each of them gets a
            // bulb version update and its own analytics hit.
            ArrayList<FirmwareInfo> firmwares = FirmwareInfo.getFirmwareInfoByName(filename);

            for (FirmwareInfo firmware : firmwares) {
                String type = firmware.deviceType;
                String version = firmware.version;
                Log.d(TAG, "updateLightBulbVersion: " + type + ", " + version);
                DataManager.getInstance().updateLightBulbVersion(type, firmware);

                Tracker t = getDefaultTracker();
                // Custom dimension 1 carries the version, dimension 2 the filename, and custom
                // metric 1 counts one download.
                t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, firmware.version)
                        .setCustomDimension(2, firmware.filename)
                        .setCustomMetric(1, 1).build());
            }
        }

        @Override public void onDownloadFileFail(String filename) {
            Log.d(TAG, "Get Firmware Fail!");
            // The file stays marked as not downloaded. The next parsed config retries it through
            // hasUnDownloadStatus, and the next failed fetch retries it through getUnDownloadFile.
            writeDownloadInterval(1800);
            FirmwareInfo.updateFirmwareDownloadStatus(filename, false);
        }
    };

    /**
     * Callbacks that GetConfigTask uses to report its outcome and the file lists it derives.
     */
    interface ConfigTaskListener {
        void onGetConfigSuccess();

        void onGetConfigFailed();

        void onDownloadNewFile(ArrayList<String> filenames);

        void onDeleteOldFile(ArrayList<String> oldFiles);
    }

    /**
     * Callbacks that GetFirmwareFileTask uses to report the outcome for one file.
     */
    interface FirmwareTaskListener {
        void onDownloadFileSuccess(String filename);

        void onDownloadFileFail(String filename);
    }

    /**
     * Fetches the config JSON in doInBackground and acts on the result in onPostExecute.
     */
    private class GetConfigTask extends AsyncTask<Void, Void, String> {
        public ConfigTaskListener listener;
        public String urlString;
        public String responseString = null;

        public GetConfigTask(String url, ConfigTaskListener configListener) {
            this.urlString = url;
            this.listener = configListener;
        }

        @Override protected String doInBackground(Void... params) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // Connecting may take up to 15 s and each wait between reads up to 10 s; a timeout
                // surfaces as an exception.
                urlConnection.setReadTimeout(10000);// milliseconds
                urlConnection.setConnectTimeout(15000);// milliseconds
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // Only HTTP 200 yields a body. Any other status or any exception returns null,
                // which onPostExecute treats as a failure.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedInputStream inputStream =
                            new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with "\n", so the body ends with a newline, which
                        // JSON parsing ignores.
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    responseString = stringBuilder.toString();
                    inputStream.close();
                } else {
                    responseString = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                responseString = null;
            }

            return responseString;
        }


        @Override protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (responseString != null) {
                try {
                    JSONObject responseJson = new JSONObject(responseString);
                    // Both fields are required; a missing one throws JSONException and leads to
                    // the failure branch below.
                    String lastUpdatedTime = responseJson.getString("firmwareLastUpdated");
                    int downloadInterval = responseJson.getInt("downloadInterval");
                    Log.d(TAG, "From Config JSON, lastUpdatedTime: " + lastUpdatedTime
                            + " downloadInterval: " + downloadInterval);

                    listener.onGetConfigSuccess();

                    String currentTime = Utils.getCurrentDateString();
                    // This method stores the check time only after the body parses, so a failed
                    // fetch keeps the older time.
                    writeLastCheckingTime(currentTime);

                    String oldLastUpdatedTime = readLastUpdateTime();
                    Log.d(TAG, "read Updated Time: " + oldLastUpdatedTime);

                    // Work happens only when the server's update time differs from the stored one
                    // (including when none is stored yet) or some firmware is still not
                    // downloaded. Otherwise the stored state is left unchanged.
                    if (!lastUpdatedTime.equals(oldLastUpdatedTime) || hasUnDownloadStatus()) {
                        writeLastUpdateTime(lastUpdatedTime);
                        writeDownloadInterval(downloadInterval);

                        // The local listing is taken before parsing, and the new list is read from
                        // the database after it. The two diffs below therefore compare what is on
                        // disk with the newly stored records.
                        ArrayList<String> oldFileNames = Utils.getFilesFromLocalDir(Application.this);
                        parseFirmwareInfo(responseJson);
                        ArrayList<String> newFileNames = FirmwareInfo.getFilenameList();

                        ArrayList<String> newFiles = getDownloadFilenames(oldFileNames, newFileNames);
                        ArrayList<String> oldFiles = getDeleteFilenames(oldFileNames, newFileNames);

                        // Deletions run before any downloads are started.
                        listener.onDeleteOldFile(oldFiles);
                        listener.onDownloadNewFile(newFiles);
                    }

                } catch (JSONException e) {
                    // On failure, files already known but not yet downloaded are still requested
                    // before the failure is reported.
                    getUnDownloadFile();
                    listener.onGetConfigFailed();
                    Toast.makeText(Application.this, "Cannot parse response", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                getUnDownloadFile();
                listener.onGetConfigFailed();
            }
        }

        public boolean hasUnDownloadStatus() {
            boolean result = FirmwareInfo.getUnDownloadedFirmware().size() > 0 ? true : false;
            Log.d(TAG, "Has UnDownloadedFiles: " + result);
            return result;
        }

        /**
         * If nothing is pending, onDownloadNewFile is not called, so bulbs are not marked for
         * update on this path.
         */
        public void getUnDownloadFile() {
            if (hasUnDownloadStatus()) {
                ArrayList<String> newFileNames = FirmwareInfo.getUnDownloadFilenames();
                listener.onDownloadNewFile(newFileNames);
            }
        }

        /**
         * Returns the names in newNames that are missing from oldNames, in newNames order. Old [a,
         * b] and new [b, c] give [c]. Duplicates in newNames are kept.
         */
        public ArrayList<String> getDownloadFilenames(ArrayList<String> oldNames,
                                                      ArrayList<String> newNames) {
            ArrayList<String> downloadList = new ArrayList<String>();

            for (String newName : newNames) {
                if (!oldNames.contains(newName)) {
                    downloadList.add(newName);
                }
            }
            return downloadList;
        }

        /**
         * The mirror of getDownloadFilenames: old [a, b] and new [b, c] give [a].
         */
        public ArrayList<String> getDeleteFilenames(ArrayList<String> oldNames,
                                                    ArrayList<String> newNames) {
            ArrayList<String> deleteList = new ArrayList<String>();

            for (String oldName : oldNames) {
                if (!newNames.contains(oldName)) {
                    deleteList.add(oldName);
                }
            }
            return deleteList;
        }
    }

    /**
     * Downloads one firmware file by name into the firmware directory, then reads it back in order
     * to log it.
     */
    private class GetFirmwareFileTask extends AsyncTask<Void, Void, Void> {
        public FirmwareTaskListener listener;
        public String urlString;
        public String result;
        public int version;
        public String filename;
        File file;

        public GetFirmwareFileTask(String url, String filename,
                                   FirmwareTaskListener firmwareListener) {
            this.urlString = url;
            this.filename = filename;
            this.listener = firmwareListener;
        }

        @Override protected Void doInBackground(Void... params) {

            try {
                file = new File(Utils.getFirmwareFileDir(Application.this), filename);
                // A name that resolves outside the firmware directory is reported as a failure,
                // and nothing is fetched.
                if (!isInsideFirmwareDir(file)) {
                    listener.onDownloadFileFail(filename);
                    return null;
                }
                URL url = new URL(urlString + filename);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(10000);// milliseconds
                urlConnection.setConnectTimeout(15000);// milliseconds
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // createNewFile does nothing if the file already exists; the FileOutputStream
                    // then truncates it, so a re-download replaces the old content.
                    file.createNewFile();
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    InputStream inputStream = urlConnection.getInputStream();

                    // read returns -1 at the end of the stream, which ends the loop. Data is
                    // copied in chunks of up to 1024 bytes.
                    while ((len = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, len);
                    }
                    fileOutput.flush();
                    fileOutput.close();
                    // Success is reported only after the output has been flushed and closed.
                    listener.onDownloadFileSuccess(filename);
                } else {
                    listener.onDownloadFileFail(filename);
                }

            } catch (IOException e) {
                // A download cut off midway leaves no part of the file, which the next config
                // check would take for a downloaded one.
                file.delete();
                listener.onDownloadFileFail(filename);
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reads the file back as text only to log its content. A missing or unreadable file raises
         * an IOException, which is only printed.
         */
        @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


            File file = new File(Utils.getFirmwareFileDir(Application.this), filename);
            if (!isInsideFirmwareDir(file)) {
                return;
            }

            try {
                FileInputStream fin = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                result = sb.toString();
                Log.d(TAG, "File Download: " + filename + ", content: " + result);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Tracks visibility by counting started activities. The step from 0 to 1 marks the move to the
     * foreground, and the return to 0 marks the move to the background.
     */
    private class MegamanActivityLifecycleCallbacks
            implements ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override public void onActivityStarted(Activity activity) {
            if (activityCount == 0) {
                // Application moved into foreground, it was not visible before
                notifyApplicationStateChanged(true);
                // Stored device firmware versions are cleared before the config check is started.
                Device.deleteDeviceFirmwareVersion();
                getConfigJSON();
            }

            activityCount++;
        }

        @Override public void onActivityResumed(Activity activity) {

        }

        @Override public void onActivityPaused(Activity activity) {

        }

        @Override public void onActivityStopped(Activity activity) {
            activityCount--;

            if (activityCount == 0) {
                // Application moved into background, it is no longer visible
                notifyApplicationStateChanged(false);
            }
        }

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override public void onActivityDestroyed(Activity activity) {

        }
    }
}
