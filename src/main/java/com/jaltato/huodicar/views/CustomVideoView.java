/*
 * VideoView that fills whatever size its parent offers instead of keeping the video's aspect
 * ratio.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** 
 * 自定义VideoView
 */  
public class CustomVideoView extends VideoView {  
  
    public CustomVideoView(Context context) {  
        super(context);  
    } 
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
	        // getDefaultSize returns the spec size for EXACTLY and AT_MOST and 0 for UNSPECIFIED,
	        // replacing the aspect-fitted size computed by super.onMeasure.
	        int width = getDefaultSize(0, widthMeasureSpec);  
	        int height = getDefaultSize(0, heightMeasureSpec);  
	        setMeasuredDimension(width, height);  
    } 
    
  
    public CustomVideoView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
  
    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  

}
