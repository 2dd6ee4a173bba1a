/*
 * Shows a two-button confirmation dialog from the fragment_dialog_back layout and reports which
 * button was pressed. The constructor inflates the layout, looks up the four text views and wires
 * both buttons, so the text setters can be called at any time and update both the stored string
 * and the visible view. Sizing is deferred: setSize only stores dp values and onCreate applies
 * them when the dialog is first shown, so setSize must come before show() to have that effect. A
 * button press calls the matching listener method and then dismisses the dialog.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.DisplayUtils;

public class BackDialog extends Dialog {
    /**
     * Requested size in dp; 0 means keep the size given by the layout and style, because onCreate
     * skips applySize unless both values are non-zero.
     */
    private float height = 0, width = 0;
    private String title;
    private String content;
    private String cancelText;
    private String confirmText;
    private TextView titleText;
    private TextView contentText;
    private TextView cancelButton;
    private TextView confirmButton;
    private OnDialogActionClickListener actionListener = null;

    public BackDialog(Context context) {
        super(context, R.style.MySettingDialog);
        setContentView(R.layout.fragment_dialog_back);
        initViews();
        setClickListeners();
    }

    private void initViews() {
        confirmButton = findViewById(R.id.dialog_confirm_btn);
        cancelButton = findViewById(R.id.dialog_cancel_btn);
        titleText = findViewById(R.id.dialog_title);
        if (title != null) {
            titleText.setText(title);
        }
        contentText = findViewById(R.id.dialog_content);
        if (content != null) {
            contentText.setText(content);
        }
        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
    }

    /**
     * Converts the stored dp values to pixels through DisplayUtils.dpToPx and writes them into the
     * window's layout params. It can also be called directly after setSize to resize a dialog that
     * is already showing.
     */
    public void applySize() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.dpToPx(getContext(), width);
        params.height = DisplayUtils.dpToPx(getContext(), height);
        window.setAttributes(params);
    }

    public void setContent(String value) {
        this.content = value;
        if (contentText != null) {
            contentText.setText(value);
        }
    }

    public void setTitleText(String title) {
        this.title = title;
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setCancelText(String value) {
        this.cancelText = value;
        if (cancelButton != null) {
            cancelButton.setText(value);
        }
    }

    public void setConfirmText(String value) {
        this.confirmText = value;
        if (confirmButton != null) {
            confirmButton.setText(value);
        }
    }

    public void setActionListener(OnDialogActionClickListener listener) {
        this.actionListener = listener;
    }

    private void setClickListeners() {
        // Both buttons act only when a listener is set: the listener method runs first, then
        // dismiss(). With no listener a press does nothing and the dialog stays open until it is
        // cancelled another way, such as a touch outside it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消按钮被点击事件
                if (actionListener != null) {
                    actionListener.onCancelClick();
                    dismiss();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确认按钮被点击事件
                if (actionListener != null) {
                    actionListener.onConfirmClick();
                    dismiss();
                }
            }
        });
    }

    public void setSize(float width, float height) {
        this.height = height;
        this.width = width;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        // Example: setSize(280, 160) makes the window 280 by 160 dp, while setSize(280, 0) leaves
        // both dimensions at the layout defaults.
        if ((height != 0) && (width != 0)) {
            applySize();
        }
    }

    public interface OnDialogActionClickListener {
        void onConfirmClick();

        void onCancelClick();
    }

}
