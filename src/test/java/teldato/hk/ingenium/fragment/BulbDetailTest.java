/*
 * Drives the lamp detail screen under Robolectric. Each test stores a paired lamp row, opens
 * DetailControlActivity for its bulbId, pushes a state update through the MegamanBleManager
 * singleton, and runs the main looper before checking views or the database. setUp starts a fresh
 * Host process first, so screens from earlier tests do not receive these updates. One test draws a
 * TuneCircle directly with native graphics instead of opening a screen.
 */
package teldato.hk.ingenium.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import teldato.hk.ingenium.Host;
import teldato.hk.ingenium.R;
import teldato.hk.ingenium.activity.DetailControlActivity;
import teldato.hk.ingenium.database.Device;
import teldato.hk.ingenium.model.MegamanBleManager;
import teldato.hk.ingenium.view.TuneCircle;

/** The lamp screens' rules: the picture shows power, a chosen dimming curve is stored. */
@RunWith(RobolectricTestRunner.class)
public class BulbDetailTest {

    /**
     * Builds and saves a paired lamp of the given generation and type in state 3, the state the
     * switch test later stores to enable the screen's switches. The row must be saved because the
     * screen reads it back by bulbId.
     */
    private static Device connectedAndOff(int generation, int type) {
        Device device = Device.newLightBulb("Lamp");
        device.generation = generation;
        device.setType(type);
        device.setIsPaired(true);
        device.setState(3);
        device.save();
        return device;
    }

    private static DetailControlActivity open(Device device) {
        // The screen finds its lamp only through the "bulbId" extra, so the device must already be
        // saved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailControlActivity.class).putExtra("bulbId", device.bulbId);
        DetailControlActivity screen = Robolectric.buildActivity(DetailControlActivity.class, intent).setup().get();
        // setup() runs the activity from create to resume. Idling the main looper then runs
        // whatever the screen posted while starting, so the first view check sees a settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess(); // no screen of an earlier test hears this test's updates
    }

    @Test
    public void aStateUpdateShowsAConnectedLampThatIsOffAsOff() {
        // Each row is {generation, lamp type, expected off picture}: a gen-1 standard white lamp
        // and gen-2 DTW and CCT lamps each have their own off drawable.
        int[][] screens = {{1, Device.BulbTypeSTDWhite, R.drawable.detail_off_std_white},
                {2, Device.BulbTypeDTW, R.drawable.detail_bulb_off_dtw}, {2, Device.BulbTypeCCT, R.drawable.detail_off_dtw}};
        for (int[] screen : screens) {
            DetailControlActivity detail = open(connectedAndOff(screen[0], screen[1]));
            // Idling after the update lets the view changes posted by the screen run before the
            // picture is read.
            MegamanBleManager.getInstance().notifyStateUpdate(detail);
            shadowOf(Looper.getMainLooper()).idle();
            ImageView picture = (ImageView) detail.findViewById(R.id.detail_bulb_view);
            assertEquals(screen[2], shadowOf(picture.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aStateUpdateEnablesTheSwitchesOfALampThatConnectedAndShowsAnOffColourLampsPicture() throws Exception {
        int[][] screens = {{1, Device.BulbTypeSTDWhite}, {2, Device.BulbTypeDTW}, {2, Device.BulbTypeCCT},
                {2, Device.BulbTypeRGBW}, {2, Device.BulbTypeDimmer}};
        for (int[] screen : screens) {
            Device device = connectedAndOff(screen[0], screen[1]);
            // State 0 is stored before the screen opens, so the power switch starts disabled.
            // Storing 3 and notifying must then enable it without reopening the screen.
            device.setState(0);
            device.save();
            DetailControlActivity detail = open(device);
            assertFalse(detail.findViewById(R.id.toggle_btn).isEnabled());
            device.setState(3);
            device.save();
            MegamanBleManager.getInstance().notifyStateUpdate(detail);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(detail.findViewById(R.id.toggle_btn).isEnabled());
            // Only the RGBW screen has the second toggle and the colour view. After the update it
            // must show the off colour picture with the colour view hidden.
            if (screen[1] == Device.BulbTypeRGBW) {
                assertTrue(detail.findViewById(R.id.rw_toogle_btn).isEnabled());
                assertEquals(View.GONE, detail.findViewById(R.id.detail_rgb_bulb_view).getVisibility());
                assertEquals(R.drawable.detail_off_rgb, shadowOf(((ImageView) detail.findViewById(R.id.detail_bulb_view)).getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTuneCircleDrawnWhileDisabledAtAnotherSizeShowsItsDiscWhenEnabled() {
        TuneCircle circle = new TuneCircle(RuntimeEnvironment.getApplication());
        circle.setEnabled(false);
        // Two draws at 100 and 120 pixels while disabled. After enabling, the pixel at (60, 60),
        // the centre of the last size, must be fully opaque (alpha 255).
        circle.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        circle.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        circle.setEnabled(true);
        assertEquals(255, Color.alpha(circle.getPixelColorAt(60, 60)));
    }

    @Test
    public void aDimmersChosenCurveIsStored() {
        Device dimmer = connectedAndOff(2, 6);
        DetailControlActivity detail = open(dimmer);
        detail.findViewById(R.id.set_dimming_curve_btn).performClick();
        // Position 2 in the dialog's list is its third item, which must be stored as
        // DIMMING_CURVE_3.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        // The column is read with raw SQL, so the check is against what was written to the Device
        // table rather than a Device object held in memory.
        try (Cursor row = ActiveAndroid.getDatabase().rawQuery("SELECT DimmingCurve FROM Device WHERE bulbId = ?",
                new String[] {String.valueOf(dimmer.bulbId)})) {
            row.moveToFirst();
            assertEquals(Device.DimmingCurve.DIMMING_CURVE_3.name(), row.getString(0));
        }
    }
}
