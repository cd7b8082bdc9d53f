/*
 * Draws a tile centred in the view: an outer ring, a thinner ring just inside it and an optional
 * drawable. All are sized from the view's current width and height on each draw. The setters
 * change one paint or the image and ask for a redraw.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bulb tile of the old grid: the bulb image inside a ring in the circle colour, lined inside with
 * the progress colour.
 */
public class BulbView extends View {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mImage;

    public BulbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The outer ring is 4 dp wide and the inner ring half that.
        float width = 4 * getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(width);
        mCirclePaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(width / 2);
        mProgressPaint.setColor(Color.GRAY);
    }

    public void setImageId(int resId) {
        mImage = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setCricleColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public void setCricleProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float w = mCirclePaint.getStrokeWidth();
        // This radius puts the outer stroke's outer edge on the shorter side. For example, a 100 x
        // 80 px view at density 2 gives w = 8 and r = 40 - 4 = 36.
        float r = Math.min(cx, cy) - w / 2;
        canvas.drawCircle(cx, cy, r, mCirclePaint);
        // r - 0.75w puts the half-width ring's outer edge at the outer ring's inner edge (r -
        // w/2), so the two rings touch.
        canvas.drawCircle(cx, cy, r - w * 0.75f, mProgressPaint);
        if (mImage != null) {
            // The image's half-size is 70% of the radius left inside both rings. With r = 36 and w
            // = 8 it is (36 - 12) * 0.7 = 16.8, truncated to 16 px.
            int inner = (int) ((r - w * 1.5f) * 0.7f);
            mImage.setBounds((int) cx - inner, (int) cy - inner, (int) cx + inner, (int) cy + inner);
            mImage.draw(canvas);
        }
    }
}
