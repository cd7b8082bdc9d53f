/*
 * Exports the app's stored lighting setup. On start, if a mobile or Wi-Fi network is connected, it
 * gathers config, bulbs, timers, groups, group memberships, scenes and controller settings from
 * the database into one JSON object. It writes that object to setting.json in app storage, then
 * uploads the file in the background as a multipart POST. The server's JSON reply is expected to
 * carry a url, which is drawn as a 200x200 QR code into exportQR. The file is written on the main
 * thread before the upload task starts, and the QR step runs back on the main thread in
 * onPostExecute.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import teldato.hk.ingenium.R;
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
import teldato.hk.ingenium.other.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportActivity extends Activity {
    /**
     * Filled by ButterKnife.bind in onCreate. onPostExecute later sets the QR bitmap on it, so the
     * bind must happen before the upload task is started.
     */
    @Bind(R.id.export_image)
    ImageView exportQR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        ButterKnife.bind(this);

        // Without a connection nothing is built or written; only a toast is shown and exportQR
        // stays empty.
        if (isOnline()) {
            // Runs synchronously and writes setting.json, so it must come before creating the task
            // that reads that path.
            formJson();
            // Must match the path saveData writes. The two paths are built separately, so renaming
            // one without the other would upload a stale or missing file.
            File settingsFile = new File(getFilesDir().getPath() + "/setting.json");
            String url = "http://uploads.example/ingeniumblu2/api/upload-file";
            UploadFileTask uploadFile = new UploadFileTask(url, settingsFile);
            // execute() runs doInBackground off the main thread; the result comes back through
            // onPostExecute.
            uploadFile.execute();
        } else {
            Toast.makeText(this, "No network available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the mobile network first and looks at Wi-Fi only when mobile is not connected; either
     * being CONNECTED gives true. Any exception from the connectivity service is printed and leads
     * to false, so the export is skipped rather than attempted.
     */
    private boolean isOnline() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                haveConnectedMobile = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    haveConnectedWifi = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return haveConnectedWifi || haveConnectedMobile;
    }


    /**
     * Builds the export document with one key per table. A JSONException on any put stops the
     * remaining keys from being added, but saveData still runs, so a partial document can be
     * written and uploaded.
     */
    private void formJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("config", configJSON());
            json.put("bulbs", bulbsJSON());
            json.put("timers", timerJSON());
            json.put("gen1Timers", gen1TimerJSON());
            json.put("groups", groupJSON());
            json.put("groupBulb", groupBulbJSON());
            json.put("scenes", sceneJSON());
            json.put("controllerSettings", controllerJSON());
            json.put("version", readJsonVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveData(json.toString());
    }

    /**
     * Exports the network id and the next bulb and group indexes. On a JSONException it returns
     * null instead of a partial object.
     */
    private JSONObject configJSON() {
        JSONObject configJSON = new JSONObject();
        Config config = Config.getConfig();

        try {
            configJSON.put("networkId", config.getNetworkID());
            configJSON.put("nextBulbId", config.getNextDeviceIndex());
            configJSON.put("nextGroupId", config.getNextGroupIndex());
        } catch (JSONException je) {
            je.printStackTrace();
            configJSON = null;
        }

        return configJSON;
    }

    /**
     * Exports only live, paired bulbs: deleted or unpaired ones are skipped, so the associated
     * field written below is always true. Each bulb has its own try, so a bulb that fails is left
     * out while the others are still exported.
     */
    private JSONArray bulbsJSON() {
        JSONArray bulbsJSON = new JSONArray();
        List<Device> bulbs = Device.getAll();

        for (Device bulb : bulbs) {
            if (bulb.isDeleted || !bulb.isPaired()) {
                continue;
            }

            JSONObject bulbObj = new JSONObject();
            try {
                bulbObj.put("bid", bulb.bulbId);
                bulbObj.put("associated", bulb.isPaired());
                bulbObj.put("isMesh", bulb.isMesh());
                bulbObj.put("dimmingCurve", bulb.dimmingCurve.value);

                // Mesh bulbs carry their mesh identity, capability bitmaps, firmware state and
                // model list; other bulbs carry their password instead.
                if (bulb.isMesh()) {
                    // The hash is written as lowercase hex with no prefix, e.g. 255 becomes "ff".
                    bulbObj.put("deviceHash", String.format("%x", bulb.getUuidHash()));
                    bulbObj.put("deviceId", bulb.getMeshDeviceId());
                    bulbObj.put("groupsSupported", bulb.getMinGroupSupported());
                    bulbObj.put("supportBitmapLow", bulb.getSupportBitmapLow());
                    bulbObj.put("supportBitmapHigh", bulb.getSupportBitmapHigh());
                    bulbObj.put("firmwareVersion", bulb.firmwareVersion);
                    bulbObj.put("isUpdating", bulb.isUpgrading);
                    bulbObj.put("updateAvailable", bulb.updateAvailable);

                    JSONArray modelNumJSON = new JSONArray();
                    // Models are looked up by the mesh device id. A model that fails to serialize
                    // is skipped without dropping the bulb.
                    List<ModelNum> modelNums = ModelNum.getAllInLightBulb(bulb.getMeshDeviceId());
                    for (ModelNum modelNum : modelNums) {
                        JSONObject modelNumObj = new JSONObject();
                        try {
                            modelNumObj.put("modelNumber", modelNum.getModelId());
                            modelNumObj.put("numOfGroups", modelNum.getNum());
                            modelNumJSON.put(modelNumObj);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                    bulbObj.put("models", modelNumJSON);
                } else {
                    bulbObj.put("password", bulb.password);
                }

                bulbObj.put("macAddress", bulb.address);
                bulbObj.put("name", bulb.getName());
                // Any power state other than Device.POWER_ON exports as false.
                bulbObj.put("isOn", bulb.getPowerState() == Device.POWER_ON);
                bulbObj.put("mode", bulb.getMode());
                // Each channel is divided by 255, e.g. red 255 gives 1.0 and 128 gives about
                // 0.502.
                bulbObj.put("red", (bulb.getRed() / 255f));
                bulbObj.put("green", (bulb.getGreen() / 255f));
                bulbObj.put("blue", (bulb.getBlue() / 255f));
                bulbObj.put("brightness", bulb.getBrightness());
                bulbObj.put("type", bulb.getType());
                bulbObj.put("status", 0);

                bulbsJSON.put(bulbObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

        return bulbsJSON;
    }

    /**
     * Exports every timer, with weekday as the timer's binary day-of-week string. A timer that
     * fails is skipped without affecting the rest.
     */
    private JSONArray timerJSON() {
        JSONArray timersJSON = new JSONArray();
        List<Timer> timers = Timer.getAll();

        for (Timer timer : timers) {
            JSONObject timerObj = new JSONObject();

            try {
                timerObj.put("timerIndex", timer.getTimerId());
                timerObj.put("bid", timer.getBulbId());
                timerObj.put("enablePowerOn", timer.isEnablePowerOn());
                timerObj.put("enablePowerOff", timer.isEnablePowerOff());
                timerObj.put("startTime", timer.getStartTimeString());
                timerObj.put("endTime", timer.getEndTimeString());
                timerObj.put("enabled", timer.isTimerEnable());
                timerObj.put("shouldRepeat", timer.isRepeat());
                timerObj.put("weekday", timer.getDayOfWeekBinaryString());
                timersJSON.put(timerObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return timersJSON;
    }

    /**
     * Enum fields are written by ordinal, so reordering the duration or status enums changes the
     * exported numbers for the same timer. The date and times go through the Utils string
     * formatters, and the bulb is identified by the linked device's bulbId.
     */
    private JSONArray gen1TimerJSON() {
        JSONArray timersJSON = new JSONArray();

        List<Gen1Timer> timers = Gen1Timer.getAll();
        for (Gen1Timer timer : timers) {
            JSONObject timerObj = new JSONObject();

            try {
                timerObj.put("duration", timer.duration.ordinal());
                timerObj.put("date", Utils.getDateString(timer.date));
                timerObj.put("onTime", Utils.getTimeString(timer.time));
                timerObj.put("offTime", Utils.getTimeString(timer.offtime));
                timerObj.put("onStatus", timer.status.ordinal());
                timerObj.put("offStatus", timer.offstatus.ordinal());
                timerObj.put("slot", timer.slot);
                timerObj.put("bid", timer.device.bulbId);

                timersJSON.put(timerObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return timersJSON;
    }

    /**
     * Exports each group's id and name; bulb memberships are written separately by groupBulbJSON.
     */
    private JSONArray groupJSON() {
        JSONArray groupJSON = new JSONArray();
        List<Group> groups = Group.getAll();

        for (Group group : groups) {
            JSONObject groupObj = new JSONObject();

            try {
                groupObj.put("gid", group.getgId());
                groupObj.put("name", group.getName());

                groupJSON.put(groupObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return groupJSON;
    }

    /**
     * Writes one entry per bulb-group link, keeping the link's group index. Links whose group
     * lookup returns null are left out.
     */
    private JSONArray groupBulbJSON() {
        JSONArray groupBulbJSON = new JSONArray();
        List<LightGroup> lightGroups = LightGroup.getAll();

        for (LightGroup lightGroup : lightGroups) {
            JSONObject lightGroupObj = new JSONObject();

            try {
                if (lightGroup.getGroup() != null) {
                    lightGroupObj.put("bid", lightGroup.getBulbId());
                    lightGroupObj.put("gid", lightGroup.getGroupId());
                    lightGroupObj.put("groupIndex", lightGroup.getGroupIndex());
                    groupBulbJSON.put(lightGroupObj);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return groupBulbJSON;
    }

    private JSONArray modelNumJSON() {
        JSONArray modelNumJSON = new JSONArray();
        List<ModelNum> modelNums = ModelNum.getAll();

        for (ModelNum modelNum : modelNums) {
            JSONObject modelNumObj = new JSONObject();

            try {
                modelNumObj.put("deviceId", modelNum.getDeviceId());
                modelNumObj.put("modelId", modelNum.getModelId());
                modelNumObj.put("num", modelNum.getNum());

                modelNumJSON.put(modelNumObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return modelNumJSON;
    }

    /**
     * Nests each scene's per-bulb settings under sceneSettings. A setting that fails is dropped on
     * its own, while a failure on the scene's own sid or name drops the whole scene.
     */
    private JSONArray sceneJSON() {
        JSONArray scenesJSON = new JSONArray();
        List<Scene> scenes = Scene.getAll();

        for (Scene scene : scenes) {
            JSONObject sceneObj = new JSONObject();
            JSONArray sceneSettingJSON = new JSONArray();
            List<SceneSettingInfo> allSceneSettingInScene = SceneSettingInfo.getAllSceneSettingInScene(scene.getSceneId());

            try {
                sceneObj.put("sid", scene.getSceneId());
                sceneObj.put("name", scene.getName());

                for (SceneSettingInfo sceneSettingInfo : allSceneSettingInScene) {
                    JSONObject sceneSettingObj = new JSONObject();
                    try {
                        sceneSettingObj.put("bid", sceneSettingInfo.getBulbId());
                        sceneSettingObj.put("brightness", sceneSettingInfo.getBrightness());
                        sceneSettingObj.put("isOn", sceneSettingInfo.getPowState() == Device.POWER_ON);
                        sceneSettingObj.put("mode", sceneSettingInfo.getMode());
                        // Uses the same division by 255 as bulbs, e.g. 51 gives 0.2.
                        sceneSettingObj.put("red", (sceneSettingInfo.getRed() / 255f));
                        sceneSettingObj.put("green", (sceneSettingInfo.getGreen() / 255f));
                        sceneSettingObj.put("blue", (sceneSettingInfo.getBlue() / 255f));
                        sceneSettingJSON.put(sceneSettingObj);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                sceneObj.put("sceneSettings", sceneSettingJSON);
                scenesJSON.put(sceneObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        return scenesJSON;
    }

    /**
     * Writes one entry per controller settings row: the controlled group id, the device id and the
     * position.
     */
    private JSONArray controllerJSON() {
        JSONArray controllerJSON = new JSONArray();
        List<ControllerSettings> settingses = ControllerSettings.getAll();

        for (ControllerSettings settings : settingses) {
            JSONObject controllerObj = new JSONObject();

            try {
                controllerObj.put("gid", settings.controllingGroupId);
                controllerObj.put("deviceId", settings.deviceId);
                controllerObj.put("position", settings.position);
                controllerJSON.put(controllerObj);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return controllerJSON;
    }

    /**
     * Reads the private jsonVersion preferences file and returns 1 when no version has been
     * stored.
     */
    private int readJsonVersion() {
        SharedPreferences preferences = getSharedPreferences("jsonVersion", Context.MODE_PRIVATE);
        return preferences.getInt("version", 1);
    }

    /**
     * Replaces setting.json in the app's files directory with the given text, because FileWriter
     * opens without append. An IOException is only printed, which leaves any earlier file in place
     * for the upload.
     */
    private void saveData(String json) {
        try {
            FileWriter file = new FileWriter(getFilesDir().getPath() + "/setting.json");
            file.write(json);
            file.flush();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opaque ARGB colours for set and unset QR modules.
     */
    public static final int BLACK = 0xFF000000;
    public static final int WHITE = 0xFFFFFFFF;

    /**
     * Encodes the text as a 200x200 QR code and copies the bit matrix into an ARGB_8888 bitmap.
     * Returns null when the writer rejects the input with IllegalArgumentException; a
     * WriterException is passed to the caller, which shows a toast.
     */
    private Bitmap encodeToBitmap(String strEncoding) throws WriterException {
        Bitmap bitmap = null;
        BitMatrix result;

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            result = writer.encode(strEncoding, BarcodeFormat.QR_CODE, 200, 200);
        } catch (IllegalArgumentException iae) {
            return bitmap;
        }

        // The size comes from the matrix instead of the requested 200, so the pixel array matches
        // whatever the writer produced.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];

        for (int y = 0; y < h; y++) {
            // Pixels are row-major: module (x, y) goes to index y*w + x, e.g. (3, 2) in a 200-wide
            // matrix is index 403.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Posts the file as multipart/form-data and hands the reply to onPostExecute. response starts
     * as an empty string. It becomes the body on HTTP 200 and null on any other status, and stays
     * empty if an exception is thrown before either.
     */
    private class UploadFileTask extends AsyncTask<Void, Void, String> {
        String response = "";
        String crlf = "\r\n";
        String twoHyphens = "--";
        /**
         * The boundary declared in Content-Type must match the delimiter lines written into the
         * body, or the server cannot split the parts.
         */
        String boundary = "*****";
        /**
         * The file is streamed through this buffer in chunks of at most 1024 bytes.
         */
        byte[] buf = new byte[1024];
        String urlString;
        File file;

        public UploadFileTask(String urlString, File file) {
            this.urlString = urlString;
            this.file = file;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                FileInputStream fis = new FileInputStream(file);
                URL url = new URL(urlString);

                // Open a HTTP connection to the URL
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000 /* milliseconds */);
                connection.setConnectTimeout(15000 /* milliseconds */);
                connection.setRequestMethod("POST");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream dataOS = new DataOutputStream(connection.getOutputStream());

                // Body layout: a delimiter line, part headers naming the field setting and the
                // file name, a blank line, the raw file bytes, then CRLF and the closing delimiter
                // with trailing hyphens.
                dataOS.writeBytes(twoHyphens + boundary + crlf);
                dataOS.writeBytes("Content-Disposition: form-data; name=\"setting\";" + "filename=\"" + file.getName() + "\"" + crlf);
                dataOS.writeBytes(crlf);

                // read file and write it into form...
                try {
                    int num = 0;
                    // read returns -1 at end of file; only the num bytes actually read are
                    // written, so a short last chunk is not padded.
                    while ((num = fis.read(buf)) != -1) {
                        dataOS.write(buf, 0, num);
                    }
                } catch (IOException e) {
                    // A read failure is rethrown so the outer catch skips reading the response,
                    // leaving response empty.
                    throw new Exception(String.format("Error reading file!"));
                }

                dataOS.writeBytes(crlf);
                dataOS.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
                // The body is flushed and closed before getResponseCode, which reads the server's
                // reply.
                dataOS.flush();
                dataOS.close();

                // Response code from the server
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    // Get response
                    StringBuilder sb = new StringBuilder();
                    InputStream in = new BufferedInputStream(connection.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String inputString;
                    while ((inputString = br.readLine()) != null) {
                        // readLine strips line endings, so each line is rejoined with a newline.
                        sb.append(inputString).append("\n");
                    }
                    br.close();
                    response = sb.toString();
                    in.close();
                } else {
                    // A non-200 reply sets null, which onPostExecute reports with the URL is NULL
                    // toast.
                    response = null;
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Reads the field rather than s; both hold the value doInBackground returned. An empty
            // response, left when an exception occurred, is not null and fails JSON parsing, so it
            // shows the Cannot parse response toast.
            if (response != null) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // get throws JSONException when the reply has no url key, which also ends in
                    // the Cannot parse response toast.
                    String url = (String) responseJSON.get("url");

                    if (url != null) {
                        try {
                            // Runs on the main thread, so exportQR can be updated here directly.
                            Bitmap bitmap = encodeToBitmap(url);
                            Log.d("ExportActivity: ", url);
                            exportQR.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            Toast.makeText(ExportActivity.this, "Cannot parse url to QR code", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(ExportActivity.this, "Cannot parse response", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ExportActivity.this, "URL is NULL", Toast.LENGTH_LONG).show();
            }
        }
    }
}
