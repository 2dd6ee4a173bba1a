/*
 * Provides a horizontal slider whose thumb the user drags, or whose arrows the user taps, to send
 * left or right events to a listener; setCarState switches its look among four states.
 * ViewDragHelper captures only the thumb and clamps it between leftPoint and rightPoint. Once the
 * thumb passes a threshold away from its rest point, a direction is recorded; on release that
 * direction is reported, otherwise the thumb animates back. The bounds, rest point and threshold
 * are computed once at the first layout. Until then both bound x values are 0, which locks the
 * thumb and makes setCarState return early.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.customview.widget.ViewDragHelper;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.interfaces.SlideCarViewDragHelperListenner;

public class SlideCarViewDragHelper extends RelativeLayout {


    private ViewDragHelper dragHelper;
    private ImageView thumbImage;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private int thumbBottom;
    /**
     * Last clamped thumb position, compared with the next one to tell which way the thumb is
     * moving.
     */
    private int lastX;

    private Point leftPoint = new Point();
    private Point rightPoint = new Point();
    /**
     * Rest position of the thumb, set to leftPoint or rightPoint by setCarState and used when a
     * drag is released without a direction.
     */
    private Point settlePoint = new Point();
    /**
     * Starts at 30 and has the background's left offset added at first layout.
     */
    private int threshold = 30;
    /**
     * 0 means no direction yet, 1 left, 2 right; reset to 0 on every release.
     */
    private int dragDirection = 0;

    /**
     * True from the first clamped move until release; setCarState does nothing while it is set.
     */
    private boolean dragging = false;
    private boolean initialized = false;
    private TextView hintText;
    private TextView bgText;
    private LoadingView loadingView;
    private PhoneApplication app;
    private SlideCarViewDragHelperListenner listener;

    public SlideCarViewDragHelper(Context context) {
        this(context, null);
    }

    public SlideCarViewDragHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideCarViewDragHelper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        app = (PhoneApplication) context.getApplicationContext();
        // Zero bounds mark the view as not yet laid out; the drag callback and setCarState both
        // check for this.
        rightPoint.x = 0;
        leftPoint.x = 0;
        initDragHelper();
    }

    //ViewDragHelper设置监听器
    class DragCallback extends ViewDragHelper.Callback {


        @Override
        public boolean tryCaptureView(View child, int pointerId) {        //当用户的手指按下某一子View时
            // Only the thumb can be captured; touches on other children start no drag.
            return thumbImage == child;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {          //当用户拖动子View时
            // Before the first layout both bounds are 0, so the thumb stays at 0.
            if (leftPoint.x == 0 && rightPoint.x == 0) {
                return 0;
            }

            final int leftBound = getPaddingLeft();
            final int rightBound = getWidth() - thumbImage.getWidth();

            // Clamps into [leftPoint.x, rightPoint.x]; with bounds 17 and 888, a requested left of
            // 950 becomes 888.
            final int newLeft = Math.min(Math.max(left, leftPoint.x), rightPoint.x);


            // The first qualifying move fixes the direction for the whole gesture. With threshold
            // 50 and rightPoint 888, moving right past 50 from a left rest gives 2. Moving left
            // below 888 - 50 + 30 = 868 from a right rest gives 1.
            if (lastX < newLeft) {
                if (newLeft > threshold) {
                    if (dragDirection == 0) {
                        if (settlePoint.x < rightPoint.x) {
                            dragDirection = 2;
                        }
                    }
                }
            } else if (lastX > newLeft) {


                if (newLeft < (rightPoint.x - threshold + 30)) {
                    if (dragDirection == 0) {
                        if (settlePoint.x > leftPoint.x) {
                            dragDirection = 1;
                        }
                    }
                }
            }
            dragging = true;
            lastX = newLeft;
            return newLeft;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {    //当用户拖动子View时
            return 0;
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {            //当用户触摸在边缘，且该边缘有子View时触发回调
            super.onEdgeTouched(edgeFlags, pointerId);
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {  //当用户释放手指时
            super.onViewReleased(releasedChild, xvel, yvel);
            dragging = false;
            // When a direction was recorded it is reported and the thumb is not settled back; only
            // a drag without one animates back to the rest point.
            if (dragDirection == 2) {
                if (listener != null)
                    listener.SlideCarViewDragHelperDir(0, SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT);
            } else if (dragDirection == 1) {
                if (listener != null)
                    listener.SlideCarViewDragHelperDir(0, SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT);
            } else {
                dragHelper.settleCapturedViewAt(settlePoint.x, settlePoint.y);
                invalidate();
            }
            // Resets so the next gesture starts fresh from the rest position.
            lastX = settlePoint.x;
            dragDirection = 0;
        }
    }

    private void initDragHelper() {
        // A sensitivity of 10 makes the helper start a drag after far less movement than the
        // default of 1.
        dragHelper = ViewDragHelper.create(this, 10.0f, new DragCallback());
        // 设置左边缘可以触发横向的拖动
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_RIGHT);
    }

    /**
     * Positions a child by margins. The new params carry width, height and margins only, so any
     * RelativeLayout rules the child had are not kept.
     */
    private  void moveView(View view,int left,int top){
        ViewGroup.MarginLayoutParams margin=new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        //设置左边距和上边距
        margin.leftMargin=left;
        margin.topMargin=top;
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each call advances the settle animation one step and keeps requesting redraws until it
        // finishes.
        if (dragHelper.continueSettling(true)) {
            invalidate();
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbImage = (ImageView) findViewById(R.id.car_draghelper_thum);
        leftArrow = (ImageView) findViewById(R.id.drag_img_left);
        rightArrow = (ImageView) findViewById(R.id.drag_img_right);
        hintText = (TextView) findViewById(R.id.drag_txt_hini);
        loadingView = (LoadingView) findViewById(R.id.drag_load_view);
        bgText = (TextView) findViewById(R.id.txt_draghelper_bg);
        setBackground(getResources().getDrawable(R.color.transparent));
        bgText.setBackground(getResources().getDrawable(R.drawable.shap_car_drag_bg_off));
        // The arrows give a tap alternative that sends the same events as a completed drag.
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.SlideCarViewDragHelperDir(0, SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_LEFT);
            }
        });
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.SlideCarViewDragHelperDir(0, SlideCarViewDragHelperListenner.SlideCarViewDragHelperEVENT.VIEW_RIGHT);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once only, so later layout changes do not move the bounds. For example, with width
        // 1000, background left 20 and thumb width 100, leftPoint.x is 17, rightPoint.x is 888 and
        // threshold becomes 50.
        if (!initialized) {
            leftPoint.x = bgText.getLeft() - 3;
            leftPoint.y = thumbImage.getTop();

            settlePoint.x = leftPoint.x;
            settlePoint.y = thumbImage.getTop();
            thumbBottom = thumbImage.getBottom();
            rightPoint.x = this.getWidth() - bgText.getLeft() - thumbImage.getWidth() + 8;
            rightPoint.y = thumbImage.getTop();
            threshold += bgText.getLeft();
            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Consumes every event so the helper receives the whole gesture.
        return true;
    }

    /**
     * Time of the last accepted setCarState call, used to drop calls that come less than 200 ms
     * apart.
     */
    private long lastSetTime = 0;

    public void setCarState(int state) {
        if (dragHelper == null || thumbImage == null)
            return;
        // Calls within 200 ms of the last accepted one, calls before the first layout, and calls
        // during a drag are ignored.
        if ((System.currentTimeMillis() - lastSetTime) > 200) {
            if (leftPoint.x == 0 && rightPoint.x == 0)
                return;
            if (dragging) {
                return;
            }
            lastSetTime = System.currentTimeMillis();
            // State -1 clears the throttle so its recursive call is accepted. It then picks state
            // 0 when app.levelType is 1 or 4, and state 2 otherwise.
            if (state == -1) {
                lastSetTime = 0;
                if (app.levelType == 1 || app.levelType == 4)
                    setCarState(0);
                else
                    setCarState(2);
            } else if (state == 0) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText("左滑或左按熄火");
                hintText.setTextColor(getResources().getColor(R.color.color_draghelper_text_on));
                loadingView.setVisibility(View.GONE);
                thumbImage.setVisibility(View.VISIBLE);
                thumbImage.setImageResource(R.mipmap.car_drag_thumb_on);
                bgText.setBackground(getResources().getDrawable(R.drawable.shap_car_drag_bg_on));
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.GONE);

                // State 0 rests the thumb at the right and offers only the left arrow. If a settle
                // animation is still running, the thumb is not moved.
                lastX = settlePoint.x = rightPoint.x;
                if (!dragHelper.continueSettling(true)) {
                    moveView(thumbImage,settlePoint.x,settlePoint.y);
                } else {
                    Log.i("xhd", "-continueSettling is no = " + state);
                }
            } else if (state == 1) {
                // States 1 and 3 show only the loading view, with the thumb and both arrows
                // hidden; they differ in loading view mode and background.
                hintText.setVisibility(View.GONE);
                loadingView.setloading_view(4);
                loadingView.setVisibility(View.VISIBLE);
                thumbImage.setVisibility(View.GONE);
                bgText.setBackground(getResources().getDrawable(R.drawable.shap_car_drag_bg_off));
                hintText.setTextColor(getResources().getColor(R.color.color_draghelper_text_off));
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);

            } else if (state == 2) {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText("右滑右按点火");
                loadingView.setVisibility(View.GONE);
                thumbImage.setVisibility(View.VISIBLE);
                thumbImage.setImageResource(R.mipmap.car_drag_thumb_off);
                bgText.setBackground(getResources().getDrawable(R.drawable.shap_car_drag_bg_off));
                hintText.setTextColor(getResources().getColor(R.color.color_draghelper_text_off));
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
                // State 2 mirrors state 0: the thumb rests at the left and only the right arrow is
                // shown.
                lastX = settlePoint.x = leftPoint.x;
                if (!dragHelper.continueSettling(true)) {
                    moveView(thumbImage,settlePoint.x,settlePoint.y);
                } else {
                    Log.i("xhd", "-continueSettling is no = " + state);
                }
            } else if (state == 3) {
                hintText.setVisibility(View.GONE);
                loadingView.setloading_view(5);
                loadingView.setVisibility(View.VISIBLE);
                thumbImage.setVisibility(View.GONE);
                bgText.setBackground(getResources().getDrawable(R.drawable.shap_car_drag_bg_on));
                hintText.setTextColor(getResources().getColor(R.color.color_draghelper_text_on));
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            }
        }
    }

    public void setSlideCarViewDragHelperListenner(SlideCarViewDragHelperListenner listener) {
        this.listener = listener;
    }
}
