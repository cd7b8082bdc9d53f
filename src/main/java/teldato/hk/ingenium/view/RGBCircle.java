/*
 * Draws a hue wheel as a disc filled by a sweep gradient and overlays a translucent round cursor.
 * The disc is cached in an off-screen bitmap that is rebuilt only when the canvas size changes.
 * The cursor starts at the centre, or, if setStartColor ran before the first draw, at a point
 * derived from that colour's hue; setCursor moves it later. getPixelColorAt reads colours back
 * from the cached bitmap, so it needs a first onDraw to have run.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 色相渐变的圆形色盘
 */
public class RGBCircle extends View {
    private static final int HUE_INCREMENT = 30;
    private static final int MAX_HUE = 360;
    /**
     * 360 / 30 + 1 = 13 gradient stops: twelve hues from 0 to 330, plus a copy of the first stop
     * to close the ring.
     */
    private static final int NUM_HUES = MAX_HUE / HUE_INCREMENT + 1;

    private Paint mPaint = new Paint(); //画笔
    private Paint mCursorPaint = new Paint(); //游标画笔
    private Paint mWhitePaint = new Paint(); //白色画笔

    private Bitmap mBitmap = null;
    private Canvas mBitmapCanvas = null;

    /**
     * The stops are filled once in the constructor and reused each time the shader is rebuilt.
     */
    int[] colors = new int[NUM_HUES]; //存放基本颜色

    private float[] mHsv = new float[3];

    int mCanvasWidth = 0;
    int mCanvasHeight = 0;
    private int mCanvasMin = 0;

    private int mCursorX = 0;
    private int mCursorY = 0;

    private boolean mShowCursor = false;

    private boolean RGBMode = true;

    private int predefinedColor; //默认颜色

    private boolean firstInit = true;

    private boolean hasColorSet = false;

    private static final float CURSOR_RADIUS = 50f;

    public RGBCircle(Context context) {
        this(context,null);
    }

    public RGBCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RGBCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        /**
         * 图像抖动是维持图像高质量的一种算法。因为系统字节数的原因，
         * 本来图像中的色彩数目很多，进行了采样之后，色彩数目大减，很有可能出现图像失真的情况
         * 出现了抖动后相反的处理可以让人的视觉效果更舒适。
         * 同时也会花费很多的cpu时间
         */
        mPaint.setDither(true);

        //初始化默认颜色
        mHsv[0] = 0f;
        mHsv[1] = 1f;
        mHsv[2] = 1f;
        //Hue: [0, 360] Satur: [0, 1] Value: [0, 1] Alpha: [0, 255]
        for(int i=0; i<NUM_HUES-1; i++) {
            colors[i] = Color.HSVToColor(mHsv);//颜色有红色渐变为黄色绿色青色紫色,最后还是红色，因为是圆环
            mHsv[0] += HUE_INCREMENT; //色相增加30 加完12次就到最后一个yanse 这里是环的意思。
        }
        // Repeating red at the end lets the sweep blend from 330 back to 0 instead of jumping at
        // the seam.
        colors[NUM_HUES-1] = colors[0];

        //设置游标画笔属性
        mCursorPaint.setColor(Color.WHITE);
        mCursorPaint.setAlpha(150);

        //设置白色画笔
        mWhitePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // This is also true on the first draw, since both sizes start at 0, so the cached disc is
        // always built before it is used.
        if((mCanvasWidth != canvas.getWidth()) || (mCanvasHeight != canvas.getHeight())){
            mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();
            mCanvasMin = Math.min(mCanvasWidth,mCanvasHeight);//得到画布较短的一边

            if(mBitmap != null) {
                // Frees the old bitmap's pixels before replacing it with one of the new size.
                mBitmap.recycle();
            }

            mBitmap = Bitmap.createBitmap(mCanvasWidth,mCanvasHeight, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);

            //SweepGradient -- 扫描渐变
            mSweepShader = new SweepGradient(mCanvasWidth / 2, mCanvasHeight / 2, colors, null);
            mPaint.setShader(mSweepShader);
            mBitmapCanvas.drawCircle(mCanvasWidth / 2, mCanvasHeight / 2,
                    mCanvasMin / 2, mPaint);
        }

        // The white centre has radius min / √8, e.g. 400 / 2.83 ≈ 141 px against a disc radius of
        // 200. It is painted onto the cached bitmap itself.
        if(!RGBMode){
            //若为MonoMode 使中心区域为白色
            mBitmapCanvas.drawCircle(mCanvasWidth/2,mCanvasHeight/2, (int) (mCanvasMin/Math.sqrt(8)), mWhitePaint);

        }

        if(isEnabled()){
            mPaint.setAlpha(255);
        }else{
            // Alpha 0 hides the disc while the view is disabled; the cursor below is still drawn.
            mPaint.setAlpha(0);
        }

        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        //第一次显示时光标在中心，若设置了起始颜色则按颜色定位
        if (firstInit) {
            // This branch runs only once, so a start colour set after the first draw no longer
            // moves the cursor.
            if (!hasColorSet) {
                mCursorX = mCanvasWidth / 2;
                mCursorY = mCanvasHeight / 2;

            } else {
                setCursorByColor(predefinedColor);
            }
            firstInit = false; //只初始化一次，下次不再初始化为中心点。
        }

        //光标的位置
        canvas.drawCircle(mCursorX, mCursorY, CURSOR_RADIUS, mCursorPaint);
    }

    /**
     * Passes the width spec for both dimensions, which makes the view square. setCursorByColor
     * relies on this, because it uses half the width as the centre on both axes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //强制将高度设置为和宽度相同
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setCursor(int x, int y) {
        // (0, 0) stands for the centre, so the top-left pixel itself cannot be chosen as the
        // cursor position.
        if(x == 0 && y == 0) {
            mCursorX = mCanvasWidth / 2;
            mCursorY = mCanvasHeight / 2;

        } else {
            mCursorX = x;
            mCursorY = y;
        }
    }

    /**
     * 获取放置x,y位置的颜色
     * @return 颜色
     */
    public int getPixelColorAt(int x, int y){
        // Coordinates are bitmap pixels, which match view coordinates because the bitmap is drawn
        // at 0, 0.
        if (x < 0 || y < 0 || x >= mBitmap.getWidth() || y >= mBitmap.getHeight()){
            throw new IndexOutOfBoundsException("Out side bounds");
        }
        return mBitmap.getPixel(x,y);
    }

    private void setCursorByColor(int pixelColor) {
        // White has no hue, so it maps to the centre.
        if (pixelColor == Color.WHITE) {
            setCursor(mCanvasWidth / 2, mCanvasHeight / 2);
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(pixelColor, hsv);
            float hue = hsv[0]; //0~359
            float r = mCanvasWidth / 2f;
            // Places the cursor at half the disc radius along the hue's angle, measured clockwise
            // from the right in screen coordinates, just as the sweep runs. For width 400, r =
            // 200: hue 0 gives (300, 200) and hue 90 gives (200, 300).
            int x = (int) (r + Math.cos(hue / 360 * 2 * Math.PI) * r / 2);
            int y = (int) (r + Math.sin(hue / 360 * 2 * Math.PI) * r / 2);
            Log.d("test", String.format("calcXYForColor - r : %d, g : %d, b : %d === x : %d, y : %d",
                    Color.red(pixelColor), Color.green(pixelColor), Color.blue(pixelColor), x, y));

            setCursor(x, y);
        }
    }

    public void setStartColor(int color) {
        // The colour is only stored here; it is applied on the first onDraw.
        hasColorSet = true;
        predefinedColor = color;
    }

    /**
     * Recycles the cached bitmap, so call it only once the view will not be drawn again.
     */
    public void onDestroyView(){
        if (mBitmap != null){
            mBitmap.recycle();
        }
    }



    /**
     * A sweep gradient over the colour stops, centred on the canvas and replaced on each rebuild.
     */
    Shader mSweepShader = null;
}
