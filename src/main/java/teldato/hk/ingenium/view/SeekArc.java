/*
 * Circular brightness control. onSizeChanged fits the ring into the padded content area. onDraw
 * draws the full track, the progress sweep and the thumb at the sweep's end. onTouchEvent maps
 * touch angles to 0..100. Every change of value, from a drag or from setProgress, goes through
 * updateProgress, which clamps, drops repeats, tells the listener and redraws. A drag reports
 * onStartTrackingTouch, then progress changes, then onStopTrackingTouch on up or cancel.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular seek bar for brightness, 0..100, drawn as a 300 degree arc open at the bottom. The
 * thumb comes from android:thumb (a selector, drawn with the view's state). Touches away from the
 * ring are not taken, so views under its centre stay usable.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int MAX = 100;
    /** Angles in degrees, clockwise from 3 o'clock. */
    private static final float START_ANGLE = 120f;
    private static final float SWEEP_ANGLE = 300f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    private Drawable mThumb;
    private int mProgress = 0;
    /**
     * mArcWidth (8 dp) sets the track stroke, the initial progress stroke and the fallback thumb
     * size. In the code shown, mWhiteWidth (4 dp) is only handed out through getWhiteWidth.
     */
    private int mArcWidth;
    private int mWhiteWidth;
    private boolean mDrawWhite = false;
    private float mRadius;
    private OnSeekArcChangeListener mListener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mArcWidth = (int) (8 * density);
        mWhiteWidth = (int) (4 * density);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.thumb}, defStyle, 0);
        mThumb = a.getDrawable(0);
        a.recycle();
        if (mThumb != null) {
            // The callback routes the thumb's own invalidations to this view; verifyDrawable below
            // must accept the thumb for them to take effect.
            mThumb.setCallback(this);
        }

        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setStrokeWidth(mArcWidth);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setStrokeWidth(mArcWidth);
        mProgressPaint.setColor(Color.rgb(0x00, 0xBF, 0xFF));
        // In white mode the white stroke gets a grey rim so it shows on a light track.
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
        mOutlinePaint.setColor(Color.GRAY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        // The radius leaves room for whichever sticks out further, half the thumb or half the
        // stroke. For example, a 200 x 200 content area with a 48 px thumb and a 16 px stroke
        // gives 100 - 24 = 76.
        mRadius = Math.min(contentW, contentH) / 2f - Math.max(thumbSize() / 2f, mArcWidth / 2f);
        float cx = getPaddingLeft() + contentW / 2f;
        float cy = getPaddingTop() + contentH / 2f;
        mArcRect.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
    }

    private int thumbSize() {
        // With no thumb, or one without an intrinsic width, twice the arc width is used as the
        // thumb size.
        if (mThumb == null || mThumb.getIntrinsicWidth() <= 0) return mArcWidth * 2;
        return Math.max(mThumb.getIntrinsicWidth(), mThumb.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, progress 50 sweeps 150 degrees, ending at 270, which is straight up because
        // y grows downward.
        float sweep = SWEEP_ANGLE * mProgress / MAX;
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        if (mDrawWhite) {
            // The grey outline is 2 dp wider than the progress stroke and drawn under it, so 1 dp
            // of grey shows on each side.
            mOutlinePaint.setStrokeWidth(mProgressPaint.getStrokeWidth() + 2 * getResources().getDisplayMetrics().density);
            canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mOutlinePaint);
        }
        canvas.drawArc(mArcRect, START_ANGLE, sweep, false, mProgressPaint);

        if (mThumb != null) {
            // The thumb centre lies on the arc's centre line at the sweep's end angle.
            double angle = Math.toRadians(START_ANGLE + sweep);
            int x = (int) (mArcRect.centerX() + mRadius * Math.cos(angle));
            int y = (int) (mArcRect.centerY() + mRadius * Math.sin(angle));
            int half = thumbSize() / 2;
            mThumb.setBounds(x - half, y - half, x + half, y + half);
            mThumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dist = (float) Math.hypot(event.getX() - mArcRect.centerX(), event.getY() - mArcRect.centerY());
                // Only a touch on the ring (with a thumb's width of slack) starts a drag.
                if (Math.abs(dist - mRadius) > thumbSize()) return false;
                // Once a drag starts, the parent is told not to intercept the following moves.
                // Returning false above instead means this view gets no further events of that
                // gesture.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                // The value jumps to the touched point on first contact, not only on moves.
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    private int progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - mArcRect.centerY(), x - mArcRect.centerX()));
        // This shifts the angle so the arc's start is 0 and folds it into 0..360. atan2 gives
        // -180..180, so a touch straight up (-90) gives ((-210 % 360) + 360) % 360 = 150, which is
        // progress 50.
        double rel = ((angle - START_ANGLE) % 360 + 360) % 360;
        // The gap spans 300..360 and is split at 330. For example, rel 340 lies 20 degrees before
        // the start and gives 0, while rel 310 gives 100.
        if (rel > SWEEP_ANGLE) {
            // In the gap: snap to the nearer end.
            return rel > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : MAX;
        }
        // Rounded, so rel 1.6 degrees (0.53) already reads as 1.
        return (int) Math.round(rel / SWEEP_ANGLE * MAX);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Equal values return early, so a repeat causes neither a listener call nor a redraw.
        progress = Math.max(0, Math.min(MAX, progress));
        if (progress == mProgress) return;
        mProgress = progress;
        if (mListener != null) mListener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful thumb, such as a selector, takes the new drawable state; the setPressed
        // calls in onTouchEvent lead here.
        if (mThumb != null && mThumb.isStateful()) {
            mThumb.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mThumb || super.verifyDrawable(who);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    /** Like SeekBar: clamped to 0..100, and the listener hears of it only when the value changes. */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    /**
     * Only the progress stroke changes; the track, the radius and the touch band keep using
     * mArcWidth.
     */
    public void setProgressWidth(int width) {
        mProgressPaint.setStrokeWidth(width);
        invalidate();
    }

    public int getArcWidth() {
        return mArcWidth;
    }

    public int getWhiteWidth() {
        return mWhiteWidth;
    }

    /**
     * White mode adds the grey outline drawn under the progress arc in onDraw.
     */
    public void setDrawWhite(boolean drawWhite) {
        mDrawWhite = drawWhite;
        invalidate();
    }

    public Drawable getThumb() {
        return mThumb;
    }
}
