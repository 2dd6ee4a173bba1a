/*
 * A navigation map view that paints into an off-screen bitmap instead of the screen, so the
 * picture can be fetched. onMeasure records the sizes from the measure specs as the bitmap size,
 * onDraw creates the bitmap once at that size and draws the map into it, and getDrawBitMap hands
 * out a copy.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.jaltato.huodicar.log.LogUtils;

public class MyAmapView extends AMapNaviView {
    private static final String TAG = "MyAmapView";

    public MyAmapView(Context context) {
        super(context);
    }

    public MyAmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAmapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyAmapView(Context context, AMapNaviViewOptions options) {
        super(context, options);
    }

    private int measuredWidth;
    private int measuredHeight;
    /**
     * Returns null until the first onDraw; after that it returns a mutable RGB_565 copy, so
     * callers get a separate bitmap at lower colour depth while drawing continues into the
     * original.
     */
    public Bitmap getDrawBitMap() {
        if (bitmap==null)
            return null;
        LogUtils.i(TAG,"----getDrawBitMap----"+bitmap.getWidth()+","+bitmap.getHeight());
        return bitmap.copy(Bitmap.Config.RGB_565,true);
    }
    /**
     * These defaults apply only if onDraw runs before onMeasure, which overwrites them.
     */
    private int bitmapWidth=1080;
    private int bitmapHeight=2265;
    private Canvas drawCanvas=new Canvas();
    private Bitmap bitmap;
    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is created only once, so later size changes from onMeasure do not resize it.
        if (bitmap==null) {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        LogUtils.i(TAG,"----onDraw----"+bitmap.getWidth()+","+bitmap.getHeight());
        // super.onDraw paints into the bitmap through drawCanvas rather than the screen (the
        // system canvas is hardware-backed and takes no bitmap).
        drawCanvas.setBitmap(bitmap);
        super.onDraw(drawCanvas);
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.i(TAG,"onLayout = " + getChildCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the sizes from the incoming specs, not the measured dimensions that
        // super.onMeasure set.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        bitmapWidth = measuredWidth;
        bitmapHeight = measuredHeight;
        LogUtils.i(TAG,"----onMeasure----"+"measureWidth = " + measuredWidth + ",measureHeight = " + measuredHeight + ",measureWidthMode = " + measureWidthMode + ",measureHeightMode = " + measureHeightMode);
    }
}
