/*
 * Checks sharing a lamp set through the test web server. makeSet fills the ActiveAndroid tables.
 * export goes through the setup tab's menu, builds ExportActivity from the intent the app started,
 * and decodes the QR bitmap with zxing to get the upload URL. importScanned hands a scanned Result
 * back as the capture activity's result. counts() takes a snapshot of row counts per table, so two
 * database states can be compared as strings. setUp runs before every test: it makes AsyncTasks
 * run inline and starts the server and bridge, and tearDown stops the server.
 */
package teldato.hk.ingenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import teldato.hk.ingenium.activity.CaptureActivityAnyOrientation;
import teldato.hk.ingenium.activity.ExportActivity;
import teldato.hk.ingenium.activity.MainActivity;
import teldato.hk.ingenium.database.Config;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.database.Group;
import com.calterex.mesh.MeshBridge;

import teldato.hk.ingenium.database.LightGroup;
import teldato.hk.ingenium.database.Scene;
import teldato.hk.ingenium.database.SceneSettingInfo;
import teldato.hk.ingenium.model.Model;

/** Sharing a lamp set: export, import by QR code, master and slave, with the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareSetTest {
    /**
     * The tables counts() reports, in a fixed order so that two snapshots compare as equal
     * strings. A table missing from this list is not covered by the import comparisons.
     */
    private static final String[] TABLES = {"Config", "ControllerSettings", "Device", "FirmwareInfo", "Gen1Timer",
            "UserGroup", "LightGroup", "ModelNum", "Scene", "SceneSettingInfo", "Timer"};
    /**
     * Written into the mesh lamp by makeSet and checked after import. Together with the value
     * below, it shows the hash and support bitmap survive export and import.
     */
    private static final int MESH_HASH = 0x9ABCDEF0;
    private static final long MESH_MODELS = 0x1_8000_0003L;

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, stopped in tearDown.
     */
    private WebServer web;
    /**
     * Set by makeSet. The bad-value test uses its bulbId to change the row and then to look it up.
     */
    private Device desk;
    private Device mesh;

    @Before
    public void setUp() throws Exception {
        // The app's AsyncTasks run in line when started; their results arrive with the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        web = WebServer.start(new File("no-firmware"));
        MeshBridge.install(app, "00:02:5B:00:00:01");
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /** A set with a gen-1 lamp, a mesh lamp, a remote, their timers, a group, a scene and a network ID. */
    private void makeSet() {
        desk = Device.newLightBulb("Desk");
        desk.address = "12:34:56:78:12:34";
        desk.setIsPaired(true);
        desk.save();
        desk.initTimers();
        // A mesh lamp is added by its device id 0x8001, then read back to set its support bitmap,
        // type, generation and paired flag before saving.
        Device.addBulb(0x8001, MESH_HASH, "Lamp", MESH_MODELS);
        mesh = Device.getBulb(0x8001);
        mesh.setSupportBitmapHigh(0x8000_0000L);
        mesh.setType(Device.BulbTypeRGBW);
        mesh.generation = Device.BULB_GENERATION_TWO;
        mesh.isPaired = true;
        mesh.save();
        // Records 16 supported groups for the lamp.
        mesh.setNumSupportedGroups(0x8001, 16, 0);
        mesh.initTimers();
        // A remote with device id 0x8002. Its controller settings rows come from
        // initControllerSettings.
        Device.addBulb(0x8002, 0x1234, "Remote", 1L);
        Device remote = Device.getBulb(0x8002);
        remote.setType(Device.BulbTypeController);
        remote.generation = Device.BULB_GENERATION_TWO;
        remote.isPaired = true;
        remote.save();
        remote.initControllerSettings();
        Group group = Group.createNewGroup();
        group.setName("Lounge");
        group.save();
        // Puts the mesh lamp in the group, giving one groupBulb row.
        new LightGroup(mesh, group, 0).save();
        Scene scene = Scene.createNewScene();
        scene.setName("Evening");
        scene.save();
        // One scene setting row for each lamp. The bad-value test counts what is left of these
        // after import.
        SceneSettingInfo.saveSceneSettingInfo(scene.getSceneId(), desk);
        SceneSettingInfo.saveSceneSettingInfo(scene.getSceneId(), mesh);
        Config config = Config.getConfig();
        config.setNetworkID("net-42");
        // Next device index set to the remote's id. It is checked again after import.
        config.setNextDeviceIndex(0x8002);
        config.save();
    }

    /**
     * Builds a string such as "Config=1 Device=3 ", one table=count pair per entry of TABLES, each
     * followed by a space.
     */
    private static String counts() {
        StringBuilder counts = new StringBuilder();
        for (String table : TABLES) {
            counts.append(table).append('=').append(DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), table)).append(' ');
        }
        return counts.toString();
    }

    /** Taps the setup tab's "share set" and picks an entry of its menu. */
    private void shareSet(MainActivity home, int item) {
        // Switching to the setup tab and settling makes the share-set view available before it is
        // clicked.
        home.findViewById(R.id.tab_setup).performClick();
        Host.settle();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 2000);
        home.findViewById(R.id.setup_share_set).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 0 of the menu is import. Any other item id picks entry 1, export.
        shadowOf(menu).clickOnItem(item == R.id.menu_import ? 0 : 1);
        Host.settle();
    }

    /** Exports from the setup tab and reads the export screen's QR code as the scanner would. */
    private Result export(MainActivity home) throws Exception {
        shareSet(home, R.id.menu_export);
        // Robolectric only records started activities, so the export screen is built by hand from
        // the recorded intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ExportActivity screen = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        Host.settle();
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.export_image)).getDrawable()).getBitmap();
        // The bitmap's pixels are copied as ARGB ints, with the row stride equal to the width. The
        // binarizer turns their luminance into black and white for the QR reader. The decoded text
        // is the upload URL.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))));
    }

    /** Imports from the setup tab: the scan screen opens and returns the scanned code as the zxing library does. */
    private void importScanned(MainActivity home, Result scanned) {
        shareSet(home, R.id.menu_import);
        // The recorded start-for-result must target the capture activity. The result is then
        // delivered as RESULT_OK, with the intent that CaptureManager builds from the scanned
        // Result.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
                CaptureManager.resultIntent(new BarcodeResult(scanned, null), null));
        Host.settle();
    }

    /**
     * True when Host.find returns a TextView for the text anywhere under the window's decor view.
     */
    private static boolean shows(MainActivity home, String text) {
        return Host.find(home.getWindow().getDecorView(), TextView.class, text) != null;
    }

    @Test
    public void exportUploadsEveryTableAndShowsTheAddressAsQrCode() throws Exception {
        MainActivity home = Host.launch().get();
        makeSet();
        String url = export(home).getText();
        // The URL is passed as the failure message, so a wrong address shows up in the report.
        assertTrue(url, url.startsWith("http://uploads.example/"));
        JSONObject set;
        // The set is fetched from the web server at the scanned address and parsed as UTF-8 JSON.
        try (InputStream in = new URL(url).openStream()) {
            set = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("net-42", set.getJSONObject("config").getString("networkId"));
        String[] arrays = {"bulbs", "timers", "gen1Timers", "groups", "groupBulb", "scenes", "controllerSettings"};
        // The sizes line up with the names above by index. The 3 bulbs are the desk lamp, the mesh
        // lamp and the remote, and the group, groupBulb and scene rows come from makeSet.
        int[] sizes = {3, 3, 7, 1, 1, 1, 4};
        for (int i = 0; i < arrays.length; i++) {
            assertEquals(arrays[i], sizes[i], set.getJSONArray(arrays[i]).length());
        }

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no mobile and no wifi network info, the app sees no network. Clearing the recorded
        // starts makes the next read return the new export intent, not the earlier one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(app).clearNextStartedActivities();
        shareSet(home, R.id.menu_export);
        ExportActivity offline = Robolectric.buildActivity(ExportActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("No network available", ShadowToast.getTextOfLatestToast());
        // When offline, no QR image is set.
        assertNull(((ImageView) offline.findViewById(R.id.export_image)).getDrawable());
    }

    @Test
    public void importOnAFreshInstallReplacesEveryTableAndMakesTheAppASlave() throws Exception {
        MainActivity first = Host.launch().get();
        makeSet();
        // Snapshot taken right after makeSet, to be compared with the database after import on the
        // reinstalled app.
        String exported = counts();
        Result qr = export(first);

        // Export and import happen on either side of a reinstall, so the import starts from an
        // empty set.
        Host.reinstall();
        MainActivity home = Host.launch().get();
        importScanned(home, qr);
        assertEquals("Import Success", ShadowToast.getTextOfLatestToast());
        // Equal strings mean every table in TABLES has as many rows as it had when exported.
        assertEquals(exported, counts());
        assertEquals("net-42", Config.getConfig().getNetworkID());
        assertEquals(0x8002, Config.getConfig().getNextDeviceIndex());
        Device lamp = Device.getBulb(0x8001);
        assertEquals(MESH_HASH, lamp.getUuidHash());
        assertEquals(MESH_MODELS, lamp.getSupportBitmapLow());
        assertEquals(0x8000_0000L, lamp.getSupportBitmapHigh());
        // The scene's link to the imported lamp still resolves.
        assertNotNull(SceneSettingInfo.getSceneSettingInSceneWithBulb(Scene.getAll().get(0).getSceneId(), lamp));

        // The home screen is launched again to show the imported data.
        home = Host.launch().get();
        assertTrue(shows(home, "Desk"));
        assertTrue(shows(home, lamp.getName()));
        int[] tabs = {R.id.tab_groups, R.id.tab_scenes};
        String[] names = {"Lounge", "Evening"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            Host.settle();
            assertTrue(names[i], shows(home, names[i]));
        }
        // On both the lamps tab and the groups tab, adding a lamp gives the slave warning.
        // Dismissing it each time means the next latest dialog is a new one.
        for (int tab : new int[]{R.id.tab_all_lamps, R.id.tab_groups}) {
            home.findViewById(tab).performClick();
            home.findViewById(R.id.add_bulb_btn).performClick();
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.slave_warning_title), shadowOf(warning).getTitle());
            warning.dismiss();
        }
        home.findViewById(R.id.tab_setup).performClick();
        Host.settle();
        assertEquals("Slave Device", ((TextView) home.findViewById(R.id.master_slave_text)).getText().toString());
    }

    @Test
    public void upgradeToMasterNeedsTheNetworkId() throws Exception {
        // Starts as a slave that already holds network ID net-42.
        Model.getInstance().setAsSlave(true);
        Config config = Config.getConfig();
        config.setNetworkID("net-42");
        config.save();
        MainActivity home = Host.launch().get();
        home.findViewById(R.id.tab_setup).performClick();
        Host.settle();
        // An empty entry and a wrong one both keep the app a slave. Only the matching ID makes it
        // master. Each entry is used as the assertion message.
        for (String entry : new String[]{"", "net-41", "net-42"}) {
            home.findViewById(R.id.setup_upgrade_to_master).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(entry);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.settle();
            assertEquals(entry, !entry.equals("net-42"), Model.getInstance().isSlave());
        }
        // The last toast still comes from the empty entry, so neither later attempt showed a
        // toast.
        assertEquals("Network ID cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("Master Device", ((TextView) home.findViewById(R.id.master_slave_text)).getText().toString());
        // As a master, the upgrade block is hidden.
        assertFalse(home.findViewById(R.id.upgrade_block).isShown());
    }

    @Test
    public void aFailedDownloadOrAFileThatIsNoSettingsFileImportsNothing() throws Exception {
        MainActivity home = Host.launch().get();
        makeSet();
        String url = export(home).getText();
        String before = counts();
        // The URL with "-gone" added is not on the server, so the download fails. No setting.json
        // is left in the files directory.
        importScanned(home, new Result(url + "-gone", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Import Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getFilesDir(), "setting.json").exists());
        // Reset so that the next assertion reads only the second attempt's toast.
        ShadowToast.reset();
        // An address the server answers, whose body is not a settings file.
        importScanned(home, new Result(BuildConfig.BASE_URL + "/get-config", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Import Failed", ShadowToast.getTextOfLatestToast());
        // Neither failure changed a table or made the app a slave.
        assertEquals(before, counts());
        assertFalse(Model.getInstance().isSlave());
    }

    @Test
    public void aLampWithABadValueIsLeftOutAndTheRestIsImported() throws Exception {
        MainActivity first = Host.launch().get();
        makeSet();
        // A brightness of 2 is written directly with SQL into the desk lamp's row. It is the bad
        // value the import must leave out.
        ActiveAndroid.execSQL("UPDATE Device SET brightness = ? WHERE bulbId = ?", new Object[]{2f, desk.bulbId});
        Result qr = export(first);

        Host.reinstall();
        importScanned(Host.launch().get(), qr);
        assertEquals("Import Success", ShadowToast.getTextOfLatestToast());
        assertNull(Device.getLightBulbByBulbId(desk.bulbId));
        assertNotNull(Device.getBulb(0x8001));
        assertEquals(1, Group.getAll().size());
        // Of the two scene settings made by makeSet, only the mesh lamp's remains, because the
        // desk lamp was not imported.
        assertEquals(1, SceneSettingInfo.getAll().size());
        assertEquals(4, DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "ControllerSettings"));
    }
}
