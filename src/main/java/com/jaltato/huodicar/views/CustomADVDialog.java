/*
 * Shows a dialog with an advertisement image, a title, text, and confirm and cancel buttons, and
 * opens a web page when the image is tapped. The constructor inflates the layout and finds the
 * views immediately, so the text and style setters can update views before or after show. onCreate
 * runs on the first show; it binds the button handlers and applies the window size.
 * showAdvertisement loads the image with Glide and shows the dialog, and the advUrl it stores
 * decides whether tapping the image launches WebViewActivity. Button taps go to the action
 * listener and then close the dialog unless autoDismiss is non-zero.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.WebViewActivity;
import com.jaltato.huodicar.utils.DisplayUtils;

public class CustomADVDialog extends Dialog {
    private TextView titleView, contentView, showTimeDelButton;

    private Context context;
    private PhoneApplication app;

    private TextView cancelButton;
    private TextView confirmButton;

    private String titleText;
    private String contentText;
    private String confirmText;
    private String cancelText;

    private OnDialogActionClickListener actionListener = null;
    private OnDialogonBackPressedListener backPressedListener = null;
    private RadioGroup.OnCheckedChangeListener checkedListener = null;


    private int titleColor = 0;
    /**
     * Window size in dp, applied in onCreate; a zero in either value leaves the window at its own
     * size.
     */
    private float heightDp = 280;
    private float widthDp = 330;
    /**
     * Set when an image load starts and never cleared in this class, so an instance loads and
     * shows its advertisement only once.
     */
    private boolean advLoading = false;

    private ImageView advImage;
    private String advUrl = null;
    /**
     * 0 means a button tap closes the dialog after the listener runs; any other value keeps it
     * open. Both setDismissOnClick and setTitleStyle write this field.
     */
    private int autoDismiss = 0;

    public CustomADVDialog(Context context) {
        super(context, R.style.MyDialog);
        app = (PhoneApplication) context.getApplicationContext();
        this.context = context;
        initViews();
    }


    public void setDismissOnClick(int open) {
        this.autoDismiss = open;
    }

    /**
     * Converts the dp fields to pixels with DisplayUtils and writes them into the window's layout
     * params.
     */
    public void applyWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = DisplayUtils.dp2px(getContext(), widthDp);
        layoutParams.height = DisplayUtils.dp2px(getContext(), heightDp);
        window.setAttributes(layoutParams);
    }


    private void bindClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an action listener a button tap does nothing, and the dialog does not
                // close either.
                if (actionListener != null) {
                    actionListener.onCancelClick();
                    if (autoDismiss == 0) {
                        dismiss();
                    }
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onConfirmClick();
                    if (autoDismiss == 0) {
                        dismiss();
                    }
                }
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onTextTitleClick();
                }

            }
        });
    }

    private void initViews() {
        setContentView(R.layout.advdialog);
        confirmButton = (TextView) findViewById(R.id.dialog_confirm_btn);
        cancelButton = (TextView) findViewById(R.id.dialog_cancel_btn);
        advImage = (ImageView) findViewById(R.id.adv_image);
        showTimeDelButton = (TextView) findViewById(R.id.show_time_del);
        // The close control dismisses the dialog directly, without calling any listener.
        showTimeDelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        advImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only URLs longer than 10 characters open the page; a shorter or empty advUrl
                // makes the tap do nothing.
                if (!TextUtils.isEmpty(advUrl) && advUrl.length() > 10) {
                    Intent viewIntent = new Intent(context, WebViewActivity.class);
                    // 设置其启动模式
                    viewIntent.putExtra("web_url", advUrl);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
                    // Activity.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewIntent);
                }
            }
        });
        titleView = (TextView) findViewById(R.id.dialog_title);
        if (titleText != null) {
            titleView.setText(titleText);
            if (titleColor != 0) {
                titleView.setTextColor(titleColor);
            }
        }
        contentView = (TextView) findViewById(R.id.dialog_content);
        if (contentText != null) {
            contentView.setText(contentText);
        }
        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }

        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
    }

    public void setContentText(String content) {
        contentText = content;
        // The view already exists once the constructor has run; the text is also kept in
        // contentText.
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    public void setContentTextSize(float size) {
        if (contentView != null) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    size);
        }
    }

    public void setTitleText(String title) {
        titleText = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Besides the title color, the second argument is stored as autoDismiss, so a non-zero value
     * here also keeps the dialog open after button taps. colorResId is passed to setTextColor as a
     * color value.
     */
    public void setTitleStyle(int colorResId, int underLine) {
        titleColor = colorResId;
        autoDismiss = underLine;
        if (titleColor != 0 && titleView != null) {
            titleView.setTextColor(colorResId);
        }
    }

    public void setTitleTextSize(float size) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    size);
        }
    }

    public void setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null) {
            cancelButton.setText(text);
        }
    }

    public void setCancelVisible(boolean visible) {
        if (cancelButton != null) {
            if (visible) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }

        }
    }

    public void onBackPressed() {
        // The default Dialog back handling cancels the dialog when it is cancelable, and the
        // listener is told after that.
        super.onBackPressed();
        if (backPressedListener != null) {
            backPressedListener.ononBackPressedListener();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once, so setWindowSize takes effect only if it is called before the first
        // show.
        setCanceledOnTouchOutside(false);
        bindClickListeners();
        if (heightDp != 0 && widthDp != 0) {
            applyWindowSize();
        }
    }

    public void setConfirmText(String text) {
        confirmText = text;
        if (confirmButton != null) {
            confirmButton.setText(text);
        }
    }


    public void setActionClickListener(OnDialogActionClickListener lis) {
        this.actionListener = lis;
    }

    public void setBackPressedListener(OnDialogonBackPressedListener lis) {
        this.backPressedListener = lis;
    }

    public void setCheckedChangeListener(RadioGroup.OnCheckedChangeListener lis) {
        this.checkedListener = lis;
    }

    /**
     * The arguments are in width-then-height order.
     */
    public void setWindowSize(float widthDp, float heightDp) {
        this.heightDp = heightDp;
        this.widthDp = widthDp;
    }

    public interface OnDialogonBackPressedListener {
        void ononBackPressedListener();
    }


    public interface OnDialogActionClickListener {
        void onCancelClick();

        void onConfirmClick();

        void onTextTitleClick();
    }


    /**
     * An empty image URL returns before advUrl is stored. If the dialog is already showing or a
     * load has started, nothing more happens. Otherwise Glide shows loading_b while fetching and
     * warn_icon on failure, and show() runs at once, so the dialog first appears with the
     * placeholder.
     */
    public void showAdvertisement(String url, String advertisementUrl) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        advUrl = advertisementUrl;
        if (!isShowing() && !advLoading) {
            advLoading = true;
            Glide.with(context)
                    .load(url)
                    .placeholder(R.mipmap.loading_b)
                    .error(R.mipmap.warn_icon)
                    .into(advImage);
            show();
        }
    }

}
