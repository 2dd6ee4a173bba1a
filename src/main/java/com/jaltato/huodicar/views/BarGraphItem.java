/*
 * Draws one bar of a bar chart. A full-size rectangle in colorBarBack forms the track, and a
 * bottom-to-top gradient fills a share of its height set by setRatio. onMeasure caches the
 * measured size for onDraw, and setRatio triggers a redraw.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.jaltato.huodicar.R;

public class BarGraphItem extends View {
    private static final String TAG = "BarGraphView";
    private int width;
    private int height;
    private Paint paint;
    private double ratio;
    private GradientDrawable background;

    public BarGraphItem(Context context) {
        super(context);
        initStyles();
    }


    public BarGraphItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initStyles();
    }

    public BarGraphItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyles();
    }


    private void initStyles() {
        paint = new Paint();
        //填充矩形
        paint.setStyle(Paint.Style.FILL);
        // 颜色的值为十六进制的AARRGGBB值
        paint.setColor(getResources().getColor(R.color.colorBarBack));
        paint.setAntiAlias(true);
        int colors[] = {getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorGradientGreen)};
        // The gradient runs from colorAccent at the bottom to colorGradientGreen at the top. The
        // eight corner radii set below are x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded by 15 px.
        background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        //设置渐变类型
        //LINEAR_GRADIENT 线性渐变
        //RADIAL_GRADIENT 径向渐变
        //SWEEP_GRADIENT 扫描线渐变
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        //设置圆角
        background.setCornerRadii(new float[]{15, 15, 15, 15, 0, 0, 0, 0});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, width, height, paint);
        // A ratio of 0 leaves only the track visible.
        if (ratio != 0) {
            // Rounds to the nearest pixel. A height of 200 with ratio 0.37 gives 74 + 0.5 = 74.5,
            // truncated to 74; a height of 201 with ratio 0.5 gives 100.5 + 0.5 = 101.
            int barHeight = (int) (height * ratio + 0.5);
            // Moves the origin down so the gradient, drawn from y 0, ends flush with the bottom
            // edge.
            canvas.translate(0, height - barHeight);
            background.setBounds(0, 0, width, barHeight);
            background.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onDraw uses these cached values for both the track and the bar, and they are refreshed
        // on every measure pass.
        width = getMeasuredWidth();
        height = getMeasuredHeight();

    }


    public void setRatio(double ratio) {
        this.ratio = ratio;
        invalidate();//Invalidate the whole view. If the view is visible, onDraw(android.graphics.Canvas) will be called at some point in the future. This must be called from a UI thread.
    }

}
