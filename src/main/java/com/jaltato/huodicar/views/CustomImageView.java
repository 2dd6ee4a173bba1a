/*
 * Builds a vertical, centered button from an image, a label under it and a loading view that can
 * take the image's place. The three-argument constructor creates the children, reads the image,
 * label text and image size from styled attributes, and then layoutChildren adds the children.
 * setDisplayState swaps the image and the loading view, and setMySelected sets the image's
 * selected state and can replace the label. onMeasure keeps the children's measurement but
 * replaces this view's own size with one worked out from the parent's measure spec.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.log.LogUtils;

public class CustomImageView extends LinearLayout implements View.OnClickListener {
    /**
     * Log tag passed to the LogUtils calls in the measuring methods.
     */
    private String TAG = "MYView";
    private Context context;   // 环境上下文
    private ImageView imageView = null;
    private TextView textView = null;
    /**
     * Stays GONE until setDisplayState(1) swaps it in for the image.
     */
    private LoadingView loadingView = null;
    private String text;            // 按钮上的文字
    private int textSize;           // 字体大小
    private int textColor;          // 字体颜色
    private int defaultImageRes;    // 默认的图片

    private LinearLayout.LayoutParams imageParams;   // 图像LayoutParams
    private LinearLayout.LayoutParams textParams;    // 文字LayoutParams
    private LinearLayout.LayoutParams loadingParams;    // loadingViewLayoutParams

    private View spacer;

    /**
     * Chains to the three-argument constructor with null attributes, so the attribute reads there
     * fall back to their defaults.
     */
    public CustomImageView(Context context) {
        this(context,null);
    }

    /**
     * Runs once, at the end of construction. The children are added in the order loading view,
     * image, text, so the loading view stands where the image would when the two swap. Registering
     * itself as click listener makes the whole layout clickable, while onClick itself does
     * nothing. The loading view is added with the layout's default params.
     */
    private void layoutChildren() {
        setOnClickListener(this);

        if (loadingView != null ) {
            loadingView.setVisibility(GONE);
            addView(loadingView);
        }

        if (imageView != null ) {
            // Applies the styled image resource before the image view is attached.
            setImgResource(defaultImageRes);
            addView(imageView, imageParams);
        }

        if (textView != null ) {
            textView.setText(text);
            addView(textView,textParams);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The base pass measures the children first. This view's own size is then replaced by the
     * spec-based width and height below, starting from the background's suggested minimum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int minimumWidth = getSuggestedMinimumWidth();
        int minimumHeight = getSuggestedMinimumHeight();
        LogUtils.info(TAG, "--onMeasure"+("--minimumHeight = "+minimumHeight));
        setMeasuredDimension(measureWidth(minimumWidth,widthMeasureSpec),measureHeight(minimumHeight,heightMeasureSpec));
    }

    /**
     * Returns the height for this view. EXACTLY uses the spec size. AT_MOST adds the text height,
     * vertical padding and 50 px on top of the spec size, capped at the limit the parent
     * gave. UNSPECIFIED takes the larger of the minimum and the spec size.
     */
    private int measureHeight(int defaultHeight, int heightMeasureSpec) {
        int spaceDimen = 50;
        int specModel = MeasureSpec.getMode(heightMeasureSpec);
        int speHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The text view's height is 0 until it has been laid out, so the first pass adds nothing
        // for the text.
        LogUtils.info(TAG, "--measureHeight"+("-speSize = "+speHeightSize+", mTextView = "+textView.getHeight()+", getPaddingTop = "+getPaddingTop()));
        if (specModel != MeasureSpec.EXACTLY) {
            if (specModel != MeasureSpec.AT_MOST) {
                // Example: minimum 40 and spec size 0 give 40.
                if (specModel == MeasureSpec.UNSPECIFIED) {
                    defaultHeight = Math.max(defaultHeight,speHeightSize);
                    LogUtils.info(TAG, "---speSize = UNSPECIFIED"+(" defaultHeight = "+defaultHeight));
                }
            }else {
                // Example: spec 200, text 65, padding 10+10 gives 200+65+20+50 = 335, capped at 200.
                defaultHeight = Math.min(speHeightSize, speHeightSize + textView.getHeight() + getPaddingTop() + getPaddingBottom() + spaceDimen);
                LogUtils.info(TAG, "---speMode = AT_MOST"+(" defaultHeight = "+defaultHeight));
            }
        }else {
            LogUtils.info(TAG, "---speSize = EXACTLY"+(" defaultHeight = "+defaultHeight));
            defaultHeight = speHeightSize;
        }
        return defaultHeight;
    }

    /**
     * Width counterpart of measureHeight without the extra terms. EXACTLY and AT_MOST both take
     * the spec size, so a wrap_content width fills all the space the parent offers. UNSPECIFIED
     * takes the larger of the minimum and the spec size.
     */
    private int measureWidth(int defaultWidth, int widthMeasureSpec) {
        int specModel = MeasureSpec.getMode(widthMeasureSpec);
        int speWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specModel !=  MeasureSpec.EXACTLY) {
            if (specModel != MeasureSpec.AT_MOST) {
                if (specModel == MeasureSpec.UNSPECIFIED) {
                    defaultWidth = Math.max(defaultWidth,speWidthSize);
                }
            } else {
                defaultWidth = speWidthSize;

            }
        } else {
            defaultWidth = speWidthSize;
        }
        return defaultWidth;
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER);

        // The field initializers have already set imageView, loadingView and textView to null, so
        // each creation block below runs on every construction.
        if (imageView == null) {
            imageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            imageView = new ImageView(this.context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // These 150 px sizes are replaced by the attribute reads further down, which default
            // to the same value.
            imageParams.width = 150;
            imageParams.height = 150;
        }

        if (loadingView == null) {
            loadingParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            loadingView = new LoadingView(this.context);
            loadingParams.width = 150;
            loadingParams.height = 150;
        }

        if (textView == null) {
            textView = new TextView(this.context);
            textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The label gets a fixed height of 65 px and a 15 px gap above it.
            textParams.height = 65;
            textParams.topMargin = 15;
        }
        // Attributes are read by their index in R.styleable.CustomImageView: 0 image resource, 1
        // height, 2 width, 3 text, 4 text color.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
        text = typedArray.getString(3);
        textColor = typedArray.getColor(4, Color.BLACK);
        textSize = 25;
        defaultImageRes = typedArray.getResourceId(0, R.mipmap.icon_find_def);
        // The raw integers are used directly as pixel sizes for the image.
        imageParams.width = typedArray.getInt(2, 150);
        imageParams.height = typedArray.getInt(1, 150);
        //finish and clear
        typedArray.recycle();

        // Must come after the attribute reads, because it uses defaultImageRes and text.
        layoutChildren();
    }

    /**
     * 0 shows the image and hides the loading view, and 1 does the reverse. Any other value
     * changes nothing. The hidden view is GONE and takes no space, so the label stays right under
     * whichever view is visible.
     */
    public void setDisplayState(int type) {
        if (type == 0) {
            if (loadingView != null) {
                loadingView.setVisibility(GONE);
            }
            if (imageView != null) {
                imageView.setVisibility(VISIBLE);
            }
        } else if (type == 1) {
            if (loadingView != null) {
                loadingView.setVisibility(VISIBLE);
            }
            if (imageView != null) {
                imageView.setVisibility(GONE);
            }
        }
    }

    private void setImgResource(int resId) {
        if (resId == 0 ) {
            imageView.setImageResource(0);
        }else {
            imageView.setImageResource(resId);
        }
    }

    /**
     * Every constructor reaches the one that creates the image view, so this never sees null after
     * construction.
     */
    public boolean getMySelected() {
        return imageView.isSelected();
    }

    /**
     * A null str keeps the current label, and selection changes only the image's selected state.
     */
    public void setMySelected(boolean selected, String str) {
        if (imageView != null)
            imageView.setSelected(selected);

        if (str != null) {
            if (textView != null)
                textView.setText(str);
        }
    }
}
