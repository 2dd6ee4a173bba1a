/*
 * An image view that spins its drawable while attached to a window and picks its image from a type
 * value. Attaching starts a runnable that reposts itself, adding 30 degrees every 100 ms and
 * redrawing; detaching clears the flag the runnable checks, which stops it. onDraw rotates the
 * canvas around the view's centre before the image is drawn.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.jaltato.huodicar.R;

/**
 * A custom implementation {@link android.widget.ImageView} that continuously rotate itself
 */
public class LoadingView extends AppCompatImageView {
    private int rotationAngle = 0;
    /**
     * Read by the runnable before each repost; false ends the animation loop.
     */
    private boolean attached = false;

    public LoadingView(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        post(new Runnable() {
            @Override
            public void run() {
                rotationAngle += 30;
                // Angles run 30, 60 and on up to 360; the next step gives 390, which is reset to
                // 0.
                rotationAngle = rotationAngle <= 360 ? rotationAngle : 0;
                invalidate();

                if (attached) postDelayed(this, 100);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating before super.onDraw turns the drawn image while the view's bounds stay the
        // same.
        canvas.rotate(rotationAngle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    //type -1,1,2,3,4,5
    public void setloading_view(int type) {
        switch (type) {
            case -1:
                setImageResource(R.mipmap.loading);
                break;
            case 1:
                setImageResource(R.mipmap.loading_c);
                break;
            case 2:
                setImageResource(R.mipmap.loading_u);
                break;
            case 3:
                setImageResource(R.mipmap.loading_v);
                break;
            case 4:
                setImageResource(R.mipmap.loading_b);
                break;
            case 5:
                setImageResource(R.mipmap.loading_w);
                break;
        }
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
        // Reads the first attribute of the LoadingView styleable and defaults to -1, which picks
        // the plain loading image.
        int type = typedArray.getInt(0, -1);
        typedArray.recycle();
        switch (type) {
            case -1:
                setImageResource(R.mipmap.loading);
                break;
            case 1:
                setImageResource(R.mipmap.loading_c);
                break;
            case 2:
                setImageResource(R.mipmap.loading_u);
                break;
            case 3:
                setImageResource(R.mipmap.loading_v);
                break;
            case 4:
                setImageResource(R.mipmap.loading_b);
                break;
            case 5:
                setImageResource(R.mipmap.loading_w);
                break;
            default:
                setImageResource(R.mipmap.loading);
        }
    }
}
