/*
 * Downloads a JSON settings document over HTTP into a local file, then wipes and refills the local
 * database tables from it. downloadFile starts a GetFileTask, whose background step saves the
 * response body as setting.json in the app's files directory. Its main-thread step reads that file
 * back and passes the text to resultUpdate, which disconnects ServiceManager, runs updateSetting
 * and reconnects. updateSetting reads every top-level section first, then imports config, bulbs,
 * groups, timers, group membership, scenes, controllers and version in that order, because later
 * sections look up bulbs and groups saved earlier. The outcome is shown as a toast and reported to
 * the optional listener.
 */
package teldato.hk.ingenium.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.database.ControllerSettings;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Gen1Timer;
import teldato.hk.ingenium.database.Group;
import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.ModelNum;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.database.Timer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the download and importing of the all the settings of the website
 */
public class ImportManager {

    /**
     * Kept for the life of the singleton and used for the files directory, shared preferences and
     * toasts.
     */
    private Context mContext;
    /**
     * Optional; when null, the toast is the only report of the result.
     */
    private ImportResultListener listener;
    public static final String TAG = "ImportManager";

    /**
     * Stays null until initInstance runs, so getInstance returns null before that.
     */
    public static ImportManager instance;

    /**
     * Only the first call creates the instance; later calls keep the first context and ignore the
     * one passed in.
     */
    public static void initInstance(Context ctx) {
        if (instance == null) {
            instance = new ImportManager(ctx);
        }
    }

    public static ImportManager getInstance() {
        return instance;
    }

    private ImportManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * Download a file asynchronously from url
     *
     * @param urlString the url of the file
     */

    public void downloadFile(String urlString) {
        // A new task is built per call because an AsyncTask instance can be executed only once.
        GetFileTask fileTask = new GetFileTask(urlString);
        fileTask.execute();

    }

    /**
     * Clear all the settings in the db, import all the setting from the website
     *
     * @param result the json text downloaded from the website
     */

    public boolean resultUpdate(String result) {
        // The service is disconnected while the tables are rewritten and reconnected afterwards,
        // whether updateSetting returns true or false.
        ServiceManager.getInstance().disconnect();
        boolean success = updateSetting(result);
        ServiceManager.getInstance().connect();
        return success;
    }

    /**
     * Call all the import method for the setting
     *
     * @param result setting in the json format
     */

    public boolean updateSetting(String result) {

        // Every required top-level key is fetched before any import starts, so a missing section
        // throws here and returns false without deleting anything; errors inside the import
        // methods are caught per item and do not turn the result false.
        try {
            Log.d(TAG, "start import");
            JSONObject jsonObject = new JSONObject(result);

            JSONObject configJSONObject = jsonObject.getJSONObject("config");
            JSONArray bulbsArray = jsonObject.getJSONArray("bulbs");
            JSONArray groupsArray = jsonObject.getJSONArray("groups");
            JSONArray timerArray = jsonObject.getJSONArray("timers");
            JSONArray gen1TimerArray = jsonObject.getJSONArray("gen1Timers");
            JSONArray groupBulbArray = jsonObject.getJSONArray("groupBulb");
            JSONArray sceneArray = jsonObject.getJSONArray("scenes");
            JSONArray controllerArray = jsonObject.getJSONArray("controllerSettings");
            int version = jsonObject.getInt("version");

            importConfig(configJSONObject);
            Log.d(TAG, "import config");

            importBulbs(bulbsArray);
            Log.d(TAG, "import bulbs");

            importGroup(groupsArray);
            Log.d(TAG, "import groups");

            importTimer(timerArray);
            importGen1Timer(gen1TimerArray);
            Log.d(TAG, "import timers");

            importGroupBulb(groupBulbArray);
            Log.d(TAG, "import groupBulb");

            importScene(sceneArray);
            Log.d(TAG, "import scenes");

            importController(controllerArray);
            Log.d(TAG, "import controller");

            importVersion(version);
            Log.d(TAG, "import version");

            // Reached only after every section has been imported.
            Model.getInstance().setAsSlave(true);
            return true;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return false;
    }

    private void importConfig(JSONObject configJSON) {

        // The stored config row is updated in place rather than replaced.
        Config config = Config.getConfig();
        try {
            String networkId = configJSON.getString("networkId");
            // optInt gives 0 when the key is missing or not numeric; networkId is required, and if
            // it is missing nothing in the config changes.
            int nextBulbId = configJSON.optInt("nextBulbId");
            int nextGroupId = configJSON.optInt("nextGroupId");

            config.setNetworkID(networkId);
            config.setNextDeviceIndex(nextBulbId);
            config.setNextGroupIndex(nextGroupId);
            config.save();

            // The service's next expected device id is one past the saved index, read back after
            // saving; for example, nextBulbId 7 gives 8.
            ServiceManager.getInstance().setNextReceivedDeviceId(Config.getConfig().getNextDeviceIndex() + 1);
            ServiceManager.getInstance().setNetworkID(networkId);


        } catch (JSONException je) {

            je.printStackTrace();
        }

    }

    private void importBulbs(JSONArray bulbsJSON) {
        try {
            // Devices and their model rows are cleared first; a failure here is only logged, and
            // the loop then adds to whatever rows remain.
            Device.deleteAll();
            ModelNum.deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }


        for (int i = 0; i < bulbsJSON.length(); i++) {

            // Each bulb has its own try, so a malformed entry is skipped and the rest still
            // import, though ModelNum rows saved before the failure stay in the table.
            try {
                Log.d(TAG, "------ start bulb " + i);
                Device bulb = new Device();

                JSONObject bulbJSON = bulbsJSON.getJSONObject(i);
                int bulbId = bulbJSON.getInt("bid");
                boolean associated = bulbJSON.getBoolean("associated");
                boolean isMesh = bulbJSON.getBoolean("isMesh");
                // A missing macAddress leaves address null; otherwise it is stored upper-cased.
                String macAddress = bulbJSON.optString("macAddress", null);
                bulb.address = macAddress != null ? macAddress.toUpperCase() : null;
                if (isMesh) {
                    String deviceHashStr = bulbJSON.getString("deviceHash");
                    // Parsing as long and casting keeps the low 32 bits, so an 8-digit hash with
                    // the top bit set still fits, e.g. "FFFFFFFF" becomes -1, where
                    // Integer.parseInt would throw; bad hex throws NumberFormatException, which
                    // the catch below handles.
                    int importedHash = (int) Long.parseLong(deviceHashStr, 16);
                    Log.i(TAG, String.format("importedHash : %x", importedHash));
                    int deviceId = bulbJSON.getInt("deviceId");
                    Log.d(TAG, "import - deviceId : %d" + deviceId);
                    int groupsSupported = bulbJSON.getInt("groupsSupported");
                    long supportBitmapLow = bulbJSON.getLong("supportBitmapLow");
                    long supportBitmapHigh = bulbJSON.getLong("supportBitmapHigh");
                    JSONArray modelNumJSON = bulbJSON.getJSONArray("models");
                    Log.d(TAG, "modelNumJSON loop start" + " - length : " + modelNumJSON.length());


                    // Model rows are keyed by the mesh deviceId and saved immediately, before the
                    // bulb itself.
                    for (int j = 0; j < modelNumJSON.length(); j++) {
                        JSONObject modelNumJSONObj = modelNumJSON.getJSONObject(j);
                        int model = modelNumJSONObj.getInt("modelNumber");
                        int numOfGroups = modelNumJSONObj.getInt("numOfGroups");
                        ModelNum modelNum = new ModelNum(deviceId, model, numOfGroups);
                        modelNum.save();
                    }
                    Log.d(TAG, "modelNumJSON loop end");

                    bulb.setUuidHash(importedHash);
                    bulb.setMinGroupSupported(groupsSupported);
                    bulb.setMeshDeviceId(deviceId);
                    bulb.setSupportBitmapLow(supportBitmapLow);
                    bulb.setSupportBitmapHigh(supportBitmapHigh);

                    String firmwareVersion = bulbJSON.optString("firmwareVersion", null);
                    boolean isUpgrading = bulbJSON.getBoolean("isUpdating");
                    boolean updateAvailable = bulbJSON.getBoolean("updateAvailable");
                    bulb.updateAvailable = updateAvailable;
                    bulb.firmwareVersion = firmwareVersion;
                    bulb.isUpgrading = isUpgrading;

                } else {
                    // Non-mesh bulbs carry a password instead of the mesh fields above.
                    String password = bulbJSON.getString("password");
                    bulb.password = password;
                }

                String name = bulbJSON.getString("name");
                boolean powState = bulbJSON.getBoolean("isOn");
                int mode = bulbJSON.getInt("mode");
                // Colour components arrive as fractions and are scaled to 0–255 below, e.g. 0.5
                // becomes 127.5; brightness is stored unscaled.
                float red = (float) bulbJSON.getDouble("red");
                float green = (float) bulbJSON.getDouble("green");
                float blue = (float) bulbJSON.getDouble("blue");
                float brightness = (float) bulbJSON.getDouble("brightness");
                int type = bulbJSON.getInt("type");
                int dimmingCurve = bulbJSON.getInt("dimmingCurve");

                bulb.dimmingCurve = Device.DimmingCurve.getCurveFromValue(dimmingCurve);
                bulb.bulbId = bulbId;
                bulb.isPaired = associated;
                bulb.generation = isMesh ? Device.BULB_GENERATION_TWO : Device.BULB_GENERATION_ONE;
                bulb.setName(name);
                // The live state has not been observed yet, so it starts unknown regardless of the
                // imported values.
                bulb.setState(Device.STATE_UNKNOWN);
                bulb.setPowerState(powState ? Device.POWER_ON : Device.POWER_OFF);
                bulb.setMode(mode);
                bulb.setRed(red * 255);
                bulb.setGreen(green * 255);
                bulb.setBlue(blue * 255);
                bulb.setBrightness(brightness);
                bulb.setType(type);
                bulb.isDeleted = false;
                bulb.save();
                Log.d(TAG, "end");
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void importGroup(JSONArray groupsJSON) {
        // Groups are replaced wholesale; a malformed entry is skipped and the others still import.
        Group.deleteAll();
        for (int i = 0; i < groupsJSON.length(); i++) {

            try {

                JSONObject groupJSON = groupsJSON.getJSONObject(i);
                int groupId = groupJSON.getInt("gid");
                String name = groupJSON.getString("name");

                Group group = new Group();
                group.setgId(groupId);
                group.setName(name);
                group.save();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }


    }

    private void importTimer(JSONArray timerJSON) {
        // Timers reference bulbs by bid, so this must run after importBulbs; whatever
        // getLightBulbByBulbId returns for an unknown bid is attached as is.
        Timer.deleteAllTimer();
        for (int i = 0; i < timerJSON.length(); i++) {

            try {

                JSONObject timerObj = timerJSON.getJSONObject(i);
                int timerId = timerObj.getInt("timerIndex");
                int bulbId = timerObj.getInt("bid");
                boolean isTimerEnable = timerObj.getBoolean("enabled");
                boolean enablePowOn = timerObj.getBoolean("enablePowerOn");
                boolean enablePowOff = timerObj.getBoolean("enablePowerOff");
                String startTime = timerObj.getString("startTime");
                String endTime = timerObj.getString("endTime");
                boolean isRepeat = timerObj.getBoolean("shouldRepeat");
                String dayOfWeek = timerObj.getString("weekday");

                Timer timer = new Timer();
                timer.setTimerId(timerId);
                Device associatedBulb = Device.getLightBulbByBulbId(bulbId);
                timer.setBulb(associatedBulb);
                timer.setTimerEnable(isTimerEnable);
                timer.setEnablePowerOn(enablePowOn);
                timer.setEnablePowerOff(enablePowOff);
                // Times use the "H:m" pattern, e.g. "7:05"; a string that fails to parse yields a
                // null time rather than skipping the timer.
                timer.setStartTime(convertTimeStringToDate(startTime));
                timer.setEndTime(convertTimeStringToDate(endTime));
                timer.setRepeat(isRepeat);

                timer.setDayOfWeekFromJSONString(dayOfWeek);

                timer.save();

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    private void importGen1Timer(JSONArray timerJSON) {
        // Same replace-then-insert pattern as importTimer, for first-generation bulbs.
        Gen1Timer.deleteAll();
        for (int i = 0; i < timerJSON.length(); i++) {

            try {

                JSONObject timerObj = timerJSON.getJSONObject(i);
                int bulbId = timerObj.getInt("bid");
                String date = timerObj.getString("date");
                String onTime = timerObj.getString("onTime");
                String offTime = timerObj.getString("offTime");
                int onStatus = timerObj.getInt("onStatus");
                int offStatus = timerObj.getInt("offStatus");
                int slot = timerObj.getInt("slot");
                int duration = timerObj.getInt("duration");

                Gen1Timer timer = new Gen1Timer();
                Device associatedBulb = Device.getLightBulbByBulbId(bulbId);
                timer.device = associatedBulb;
                // The date uses day/month/year order with a four-digit year; on a parse failure
                // the field is null.
                timer.date = convertDateStringToDate(date);
                timer.time = convertTimeStringToDate(onTime);
                timer.offtime = convertTimeStringToDate(offTime);
                timer.status = Gen1Timer.Status.timerStatusFromInt(onStatus);
                timer.offstatus = Gen1Timer.Status.timerStatusFromInt(offStatus);
                // Status and duration are stored as the enum values mapped from the integers.
                timer.duration = Gen1Timer.Duration.durationFromInt(duration);
                timer.slot = slot;

                timer.save();

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

    }

    private void importGroupBulb(JSONArray groupBulbJSON) {
        // Membership rows link a bulb to a group, so both tables must already be imported, which
        // updateSetting's order ensures.
        LightGroup.deleteAll();
        for (int i = 0; i < groupBulbJSON.length(); i++) {

            try {

                JSONObject groupBulbJSONObj = groupBulbJSON.getJSONObject(i);
                int bulbId = groupBulbJSONObj.getInt("bid");
                int groupId = groupBulbJSONObj.getInt("gid");
                // groupIndex is optional and defaults to 0.
                int groupIndex = groupBulbJSONObj.optInt("groupIndex");

                LightGroup lightGroup = new LightGroup();
                Device associatedBulb = Device.getLightBulbByBulbId(bulbId);
                Group associatedGroup = Group.getGroup(groupId);
                lightGroup.setDevice(associatedBulb);
                lightGroup.setGroup(associatedGroup);
                lightGroup.setGroupIndex(groupIndex);
                lightGroup.save();


            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    private void importScene(JSONArray scenesJSON) {

        // Scenes and their per-bulb settings are both cleared, since settings are rebuilt from
        // each scene's nested array.
        Scene.deleteAll();
        SceneSettingInfo.deleteAll();
        for (int j = 0; j < scenesJSON.length(); j++) {

            // The scene row is saved before its settings, so a JSON error in a setting leaves the
            // scene with only the settings read before it.
            try {

                JSONObject sceneJSON = scenesJSON.getJSONObject(j);
                Scene scene = new Scene();
                int sceneId = sceneJSON.getInt("sid");
                String name = sceneJSON.getString("name");
                scene.setSceneId(sceneId);
                scene.setName(name);
                scene.save();

                JSONArray sceneSetting = sceneJSON.getJSONArray("sceneSettings");
                for (int i = 0; i < sceneSetting.length(); i++) {

                    JSONObject sceneSetJSON = sceneSetting.getJSONObject(i);
                    int bulbId = sceneSetJSON.getInt("bid");
                    float brightness = (float) sceneSetJSON.getDouble("brightness");
                    boolean isOn = sceneSetJSON.getBoolean("isOn");
                    int mode = sceneSetJSON.getInt("mode");
                    float red = (float) sceneSetJSON.getDouble("red");
                    float green = (float) sceneSetJSON.getDouble("green");
                    float blue = (float) sceneSetJSON.getDouble("blue");

                    Device settingBulb = Device.getLightBulbByBulbId(bulbId);
                    // Settings for bulbs that no longer exist are skipped; the index i + 1 is the
                    // 1-based position in the JSON array, so skipping leaves gaps, e.g. 1 and 3
                    // with no 2.
                    if (settingBulb == null) continue;
                    SceneSettingInfo sceneSettingInfo = new SceneSettingInfo((i + 1), sceneId, settingBulb);
                    sceneSettingInfo.setPowState(isOn ? Device.POWER_ON : Device.POWER_OFF);
                    sceneSettingInfo.setBrightness(brightness);
                    sceneSettingInfo.setMode(mode);
                    // Colours are scaled from fractions to 0–255 as in importBulbs.
                    sceneSettingInfo.setRed(red * 255);
                    sceneSettingInfo.setGreen(green * 255);
                    sceneSettingInfo.setBlue(blue * 255);
                    sceneSettingInfo.save();

                }
            } catch (JSONException je) {
                je.printStackTrace();
            }


        }
    }

    private void importController(JSONArray controllersJSON) {

        // Controller rows are replaced wholesale; each holds the group a device controls and its
        // position.
        ControllerSettings.deleteAll();
        for (int i = 0; i < controllersJSON.length(); i++) {

            try {

                JSONObject controllerJSON = controllersJSON.getJSONObject(i);
                ControllerSettings controller = new ControllerSettings();
                int gid = controllerJSON.getInt("gid");
                int deviceId = controllerJSON.getInt("deviceId");
                int position = controllerJSON.getInt("position");

                controller.controllingGroupId = gid;
                controller.deviceId = deviceId;
                controller.position = position;
                controller.save();

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    private void importVersion(int version) {

        // Stored under key "version" in the private "jsonVersion" preferences; commit writes
        // synchronously before returning.
        SharedPreferences json_version = mContext.getSharedPreferences("jsonVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = json_version.edit();
        editor.putInt("version", version);
        editor.commit();

    }

    private Date convertTimeStringToDate(String timeString) {

        // Only the hour and minute are set; other fields keep the formatter's defaults in the
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("H:m");
        Date date = null;
        try {
            date = dateFormat.parse(timeString);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return date;

    }

    private Date convertDateStringToDate(String dateString) {

        // Returns null when parsing fails, which callers store unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return date;

    }

    /**
     * Replaces any previous listener; because it is read only in onPostExecute, it can be set
     * after the download has started.
     */
    public void setListener(ImportResultListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the download off the main thread, then parses and imports on the main thread in
     * onPostExecute.
     */
    private class GetFileTask extends AsyncTask<Void, Void, Void> {

        String urlString;
        /**
         * Holds the file text once read back in onPostExecute.
         */
        String result;

        public GetFileTask(String urlString) {
            this.urlString = urlString;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Fixed name in internal storage, so each download overwrites the previous file.
            File file = new File(mContext.getFilesDir().getPath(), "setting.json");
            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // Connect timeout of 10 seconds and read timeout of 15 seconds; expiry raises an
                // IOException handled below.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(15000);


                urlConnection.connect();
                // Any status other than 200 is treated as an I/O failure, so the file is deleted
                // below.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + urlConnection.getResponseCode());
                }

                // createNewFile does nothing if the file exists; the FileOutputStream then
                // truncates it.
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length = 0;
                InputStream is = urlConnection.getInputStream();

                // read returns -1 at end of stream, ending the copy; each pass writes up to 1024
                // bytes.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);

                }
                fos.flush();
                fos.close();
                return null;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Deleting the file makes onPostExecute fail to open it and report failure.
                file.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            File file = new File(mContext.getFilesDir().getPath() + "/" + "setting.json");
            boolean success = true;
            try {
                FileInputStream fin = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with "\n", which changes only line endings; that is
                    // harmless for JSON parsing.
                    sb.append(line).append("\n");
                }
                reader.close();
                result = sb.toString();
                // False when the JSON lacks a required top-level section or cannot be parsed.
                success = resultUpdate(result);
                Log.d("ImportActivity: ", "File downloaded");


            } catch (Exception e) {
                e.printStackTrace();
                success = false;

            }finally {
                // In finally, so the toast and the listener fire on every outcome, including a
                // missing file or a runtime exception during import.
                Toast.makeText(mContext, success ? "Import Success" : "Import Failed", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.importFinished(success);
                }
            }
        }
    }

    /**
     * Callback told whether the download and import succeeded.
     */
    public interface ImportResultListener {
        void importFinished(boolean success);
    }
}
