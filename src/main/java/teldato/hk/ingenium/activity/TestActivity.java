/*
 * Shows a color wheel and, as a finger presses or drags on it, moves the wheel's cursor to the
 * touched pixel and prints that pixel's color as hex.
 */
package teldato.hk.ingenium.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import teldato.hk.ingenium.R;
import teldato.hk.ingenium.view.RGBCircle;

public class TestActivity extends Activity {

    private RGBCircle mColorCircle;
    private int mCurrentColor = Color.rgb(0, 0, 0);
    private TextView colorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);
        mColorCircle = (RGBCircle)findViewById(R.id.color_circle);
        mColorCircle.setOnTouchListener(colorCircleTouch);
        colorText = (TextView)findViewById(R.id.color_text);
        // Masking keeps only the RGB bits, e.g. Color.rgb(255, 128, 0) prints "#FF8000".
        colorText.setText(String.format("#%06X", (0xFFFFFF & mCurrentColor)));
    }

    private View.OnTouchListener colorCircleTouch = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getActionMasked();
            // Down and move are consumed even when ignored, so a drag that starts off the wheel
            // still delivers later moves; other actions return false.
            if (
                    action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_MOVE
                ) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                RGBCircle colorCircle = (RGBCircle)v;
                int pixel = 0;
                // Touches outside the bitmap throw and are ignored, and pixels that are not fully
                // opaque are skipped too.
                try {
                    pixel = colorCircle.getPixelColorAt(x, y);
                } catch (IndexOutOfBoundsException e) {
                    return true;
                }
                if (Color.alpha(pixel) < 255)
                    return true;

                mColorCircle.setCursor(x, y);
                mColorCircle.invalidate();

                // The color is rebuilt from its RGB parts alone, so its alpha ends up as 255.
                mCurrentColor = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
                colorText.setText(String.format("#%06X", (0xFFFFFF & mCurrentColor)));
                return true;
            }
            return false;
        }
    };
}
