/*
 * Draws a color swatch as a full-size child view painted with the stored RGB, plus a small
 * check-mark child that stays hidden until the swatch is clicked. A click shows the mark and
 * reports colorId and the RGB values to the listener. setdefState hides the mark again, so the
 * caller must reset the other swatches to keep only one selected. Colors come either from raw RGB
 * or from a fixed table of ids 1 to 6.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltato.huodicar.R;

/*自定义调色控件，两种状态
 * 1.未选中：只显示填充颜色
 * 2.选中：填充颜色并打勾*/
public class CustomColorTextView extends RelativeLayout implements View.OnClickListener{

    private Context context;
    private RelativeLayout.LayoutParams hookParams ;       //打勾视图布局参数
    private RelativeLayout.LayoutParams fillParams ;       //填充视图布局参数
    private TextView colorView;       //填充颜色用
    private TextView hookView ;       //打勾图标
    private CustomColorTextViewListenner listener = null;

    /**
     * Starts at 0. An id outside 1–6 leaves the color unchanged, so a swatch that is never given
     * an id stays red.
     */
    public int colorId = 0;     //颜色ID号，点击这个视图时回调该ID
    private int red = 255 ;
    private int green = 0 ;
    private int blue = 0 ;


    public CustomColorTextView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CustomColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public CustomColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }


    /**
     * Every constructor lands here. It paints the default red (255, 0, 0) and registers the view
     * as its own click handler.
     */
    private void initViews(){
        setBackgroundResource(R.drawable.shape_color_def_bg );
        if(colorView == null )          colorView = new TextView(context );       //填充颜色背景
        if(hookView == null)              hookView = new TextView(context );
        if(fillParams == null) fillParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The size is in raw pixels, so the mark does not scale with screen density.
        if(hookParams == null) hookParams = new RelativeLayout.LayoutParams( 30,  30);

        addView(colorView, fillParams);
        addView(hookView, hookParams);
        hookView.setBackgroundResource(R.mipmap.ic_hook);
        hookView.setVisibility(View.GONE);

        setColor(red, green, blue);
        setOnClickListener(this );
    }

    /*设置RGB值*/
    public void setColor(int r, int g, int b) {
        red = r ;
        green = g;
        blue = b;
        if (colorView != null  )  {
            colorView.setBackgroundColor(Color.rgb(red , green ,blue));
        }
    }
    /*按ID设置预定义的RGB值，未知ID保持当前颜色*/
    public void setColorID(int CId) {
        // Example: setColorID(4) stores 255, 255, 0 and paints yellow, while setColorID(9)
        // repaints the previous values.
        colorId = CId ;
        switch (colorId) {
            case 1:     /*红    255 0 0*/
                red = 255 ;
                green = 0 ;
                blue = 0 ;
                break;
            case 2:      /*绿*/
                red = 0 ;
                green = 255 ;
                blue = 0 ;
                break;
            case 3:        /*蓝*/
                red = 0 ;
                green = 0 ;
                blue = 255 ;
                break;
            case 4:         /*黄*/
                red = 255 ;
                green = 255 ;
                blue = 0 ;
                break;
            case 5:       /*青*/
                red = 0 ;
                green = 255 ;
                blue = 255 ;
                break;
            case 6:       /*粉*/
                red = 255 ;
                green = 0 ;
                blue = 255 ;
                break;
            default:
                break;
        }
        setColor(red, green, blue);
    }


    @Override
    public void onClick(View arg0) {
         if(hookView != null ) hookView.setVisibility(View.VISIBLE);      //状态设为选中
         if( listener != null )  listener.changeColoer(colorId,  red,  green,  blue);     //回调当前颜色ID和RGB
    }


    public interface CustomColorTextViewListenner {
        public abstract void changeColoer(int CId, int R, int G, int B );
    }

    public void setMyOnClickListener(CustomColorTextViewListenner l) {
        listener = l;
    }

    /**
     * Repaints with the stored RGB and hides the mark; the listener is not called.
     */
    public void setdefState(){
        setColor(red , green ,blue);
        if(hookView != null ) hookView.setVisibility(View.GONE);      //设为未选中状态
    }
}
