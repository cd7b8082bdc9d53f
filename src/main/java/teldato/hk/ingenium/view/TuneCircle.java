/*
 * Draws a disc filled with a left-to-right orange-to-white gradient and can draw a translucent
 * round cursor on top. The disc is cached in an off-screen bitmap that is rebuilt whenever the
 * canvas size changes. setCursor shows or hides the cursor. getPixelColorAt reads colours back
 * from the cached bitmap, which exists only after the first onDraw.
 */
package teldato.hk.ingenium.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 橙色到白色线性渐变的圆形色盘
 */
public class TuneCircle extends View {

    private Paint mPaint = new Paint(); //画笔
    private Paint mCursorPaint = new Paint(); //游标画笔
    private Paint mWhitePaint = new Paint(); //白色画笔

    private Bitmap mBitmap = null;
    private Canvas mBitmapCanvas = null;

    int mCanvasWidth = 0;
    int mCanvasHeight = 0;
    private int mCanvasMin = 0;

    private int mCursorX = 0;
    private int mCursorY = 0;

    /**
     * Starts false, so no cursor is drawn until setCursor gets a point other than (0, 0).
     */
    private boolean mShowCursor = false;

    private static final float CURSOR_RADIUS = 50f;

    public TuneCircle(Context context) {
        this(context, null);
    }

    public TuneCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuneCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        /**
         * 图像抖动是维持图像高质量的一种算法。因为系统字节数的原因，
         * 本来图像中的色彩数目很多，进行了采样之后，色彩数目大减，很有可能出现图像失真的情况
         * 出现了抖动后相反的处理可以让人的视觉效果更舒适。
         * 同时也会花费很多的cpu时间
         */
        mPaint.setDither(true);

        //设置游标画笔属性
        mCursorPaint.setColor(Color.WHITE);
        mCursorPaint.setAlpha(150);

        //设置白色画笔
        mWhitePaint.setColor(Color.WHITE);
    }

    /**
     * Unlike the hue wheel, this view is not forced square; the disc takes the shorter side as its
     * diameter.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Also true on the first draw, because both sizes start at 0.
        if((mCanvasWidth != canvas.getWidth()) || (mCanvasHeight != canvas.getHeight())){
            mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();
            mCanvasMin = Math.min(mCanvasWidth,mCanvasHeight);//得到画布较短的一边

            if(mBitmap != null) {
                mBitmap.recycle();
            }

            mBitmap = Bitmap.createBitmap(mCanvasWidth,mCanvasHeight, Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBitmap);

            // The gradient varies along x only, from orange at x = 0 to white at the right edge,
            // so a pixel's colour depends only on its column. The centre column is about (255,
            // 210, 127).
            LinearGradient linearGradient = new LinearGradient(0, 0, mCanvasWidth, 0,
                    Color.rgb(255, 165, 0), Color.rgb(255, 255, 255), Shader.TileMode.CLAMP);
            mPaint.setShader(linearGradient);
            // Opaque whatever a disabled draw left, so the cached disc is never transparent.
            mPaint.setAlpha(255);
            mBitmapCanvas.drawCircle(mCanvasWidth/2, mCanvasHeight/2, mCanvasMin/2, mPaint);



        }


        if(isEnabled()){
            mPaint.setAlpha(255);
        }else{
            // Alpha 0 hides the disc while the view is disabled, but the cursor is still drawn.
            mPaint.setAlpha(0);
        }

        canvas.drawBitmap(mBitmap, 0, 0, mPaint);

        //光标的位置    
        if(mShowCursor) {
            canvas.drawCircle(mCursorX, mCursorY, CURSOR_RADIUS, mCursorPaint);
        }
    
    }

    public void setCursor(int x, int y) {
        // (0, 0) hides the cursor and keeps its last position; any other point shows it there.
        if(x == 0 && y == 0) {
            mShowCursor = false;
        } else {
            mShowCursor = true;
            mCursorX = x;
            mCursorY = y;
        }
    }

    /**
     * 获取放置x,y位置的颜色
     * @return 颜色
     */
    public int getPixelColorAt(int x, int y){
        // Out-of-range coordinates throw rather than being clamped.
        if (x < 0 || y < 0 || x >= mBitmap.getWidth() || y >= mBitmap.getHeight()){
            throw new IndexOutOfBoundsException("Out side bounds");
        }
        return mBitmap.getPixel(x,y);
    }

    public void onDestroyView(){
        // Frees the cached pixels, so call it only once the view will not be drawn again.
        if (mBitmap != null){
            mBitmap.recycle();
        }
    }


}
