/*
 * Lets the user drag a marker over a round picture and reports the color of the pixel under the
 * marker. init reads the picture radius, marker size and marker color from XML attributes, scales
 * the picture to a 2·radius square and puts the marker at its center. onMeasure always requests
 * that square. onTouchEvent moves the marker with the finger, clamping it to a circle of radius
 * minus strokeWidth through pointOnCircle and angleBetween, then passes the bitmap pixel at the
 * marker to the listener. onDraw paints the picture first and the marker dot over it.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaltato.huodicar.R;

public class ColorPickView extends View {

    private Context context;
    private int radius;
    private int strokeWidth;
    private int color;
    private Paint bitmapPaint;
    private Paint colorPaint;

    private OnColorChangedListener listener;

    private Point center;
    private Point spotPosition;

    private Bitmap spotBitmap;

    private int distance;

    public ColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(attrs);
    }

    public ColorPickView(Context context) {
        super(context);
        this.context = context;
        init(null);
    }

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Attributes are read by index within color_picker: 0 is the marker color (default white),
        // 1 is strokeWidth (default 10 px) and 2 is the picture radius (default 100 px).
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.color_picker);
        try {
            radius = typedArray.getDimensionPixelOffset(2, 100);
            strokeWidth = typedArray.getDimensionPixelOffset(1, 10);
            color = typedArray.getColor(0, Color.WHITE);
        } finally {
            typedArray.recycle();
        }

        spotBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_spot);
        // Scaling to exactly 2·radius pixels makes bitmap coordinates match view coordinates, so
        // getPixel can use the marker position directly.
        spotBitmap = Bitmap.createScaledBitmap(spotBitmap, radius * 2, radius * 2, false);

        int xy = radius;
        center = new Point(xy, xy);
        spotPosition = new Point(center);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        colorPaint = new Paint();
        colorPaint.setColor(color);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // strokeWidth serves as the radius of the marker dot.
        canvas.drawBitmap(spotBitmap, 0, 0, bitmapPaint);
        canvas.drawCircle(spotPosition.x, spotPosition.y, strokeWidth, colorPaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs, so the view is always the picture's size.
        setMeasuredDimension(radius * 2, radius * 2);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                distance = (int) distance(event.getX(), event.getY(), center.x, center.y);
                // A press outside the usable circle is consumed but leaves the marker in place,
                // and this early return also skips the redraw below.
                if (distance > radius - strokeWidth) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                distance = (int) distance(event.getX(), event.getY(), center.x, center.y);
                if (distance <= radius - strokeWidth) {
                    spotPosition.set((int) event.getX(), (int) event.getY());
                } else {
                    // With radius 100 and strokeWidth 10 the limit is 90. A move to (220,100) is
                    // 120 from the center (100,100), so the marker is placed on that circle at
                    // angle 0, at (190,100).
                    spotPosition = pointOnCircle(center, new Point((int) event.getX(), (int) event.getY()), radius - strokeWidth);
                }
                if (listener != null) {
                    // The color is sampled from the scaled picture at the marker, so it is
                    // whatever the image shows there.
                    listener.onColorChange(spotBitmap.getPixel(spotPosition.x, spotPosition.y));
                }
                break;
        }
        invalidate();
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public static Point pointOnCircle(Point center, Point from, int radius) {
        float angle = angleBetween(center, from);

        int x = center.x + (int) (radius * Math.cos(angle));
        int y = center.x + (int) (radius * Math.sin(angle));

        return new Point(x, y);
    }

    public static int distance(float px, float py, float cx, float cy) {
        // Euclidean distance, truncated to a whole number of pixels.
        return (int) Math.sqrt(Math.pow(px - cx, 2) + Math.pow(py - cy, 2));
    }

    public static float angleBetween(Point center, Point from) {
        float s = from.x - center.x;
        float t = from.y - center.y;

        // acos of the x share gives 0 to π whichever side the point is on, so the sign step below
        // picks the half, with y growing downward on screen. Example: center (100,100) and from
        // (100,50) give s=0, t=-50 and acos(0)=π/2, negated to −π/2, a point straight above the
        // center.
        float len = (float) Math.acos(s / (float) Math.sqrt(s * s + t * t));

        int sign = 1;
        if (from.y < center.y) {
            sign = -1;
        }

        return len * sign;
    }

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }
}
