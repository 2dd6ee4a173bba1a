/*
 * Builds a general confirm/cancel dialog with an optional title, content text, input field and
 * radio group, sized in onCreate. Its views are inflated in the constructor, so setters act on
 * them at once, even before show. Button clicks go to one action listener and close the dialog
 * when autoDismiss is 0. Back presses and radio selection changes go to their own listeners.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.DisplayUtils;

public class CustomDialog extends Dialog {

    private Context context;

    private PhoneApplication application;

    private OnDialogonBackPressedListener backPressedListener = null ;
    private OnDialogActionClickListener actionListener = null;
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = null;
    private String title;
    private TextView titleView;
    private int titleColor = 0;

    private String content;
    private TextView contentView;

    private String confirmText;
    private TextView confirmButton;
    private String cancelText;
    private TextView cancelButton;

    private float height = 210;

    private float width = 250;

    private boolean showRadioGroup = false;
    private RadioGroup radioGroup;
    private EditText inputView;

    private int autoDismiss = 0;       // 为 0 时点击按钮后自动关闭对话框


    /**
     * Views are inflated here while every field initViews reads still holds its default, so title,
     * texts and radio visibility must come through the setters afterwards.
     */
    public CustomDialog(Context context) {
        super(context, R.style.MyDialog);
        application = (PhoneApplication) context.getApplicationContext();
        this.context = context;
        initViews();
    }


    /**
     * Because this runs from the constructor, showRadioGroup is still false and the group starts
     * hidden. The radio listener is installed once and forwards to whatever checkedChangeListener
     * is set when a change happens, so that listener can be set later.
     */
    private void initViews() {
        setContentView(R.layout.fragment_dialog);
        confirmButton = (TextView) findViewById(R.id.dialog_confirm_btn);
        cancelButton = (TextView) findViewById(R.id.dialog_cancel_btn);
        titleView = (TextView) findViewById(R.id.dialog_title);
        inputView = (EditText) findViewById(R.id.edi_dialog_msg);
        radioGroup = (RadioGroup) findViewById(R.id.dialog_hini_radioGrop);

        if (showRadioGroup) {
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            radioGroup.setVisibility(View.GONE);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(arg0, arg1);
                }
            }
        });

        if (title != null) {
            titleView.setText(title);
            if (titleColor != 0) {
                titleView.setTextColor(titleColor);
            }
        }
        contentView = (TextView) findViewById(R.id.dialog_content);
        if (content != null) {
            contentView.setText(content);
        }
        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }

    }

    /**
     * While no action listener is set, the buttons do nothing, not even close. Example: with
     * autoDismiss 1, confirm calls onConfirmClick and leaves the dialog open for the caller to
     * close.
     */
    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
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
            public void onClick(View arg0) {
                if (actionListener != null) {
                    actionListener.onConfirmClick();
                    if (autoDismiss == 0) {
                        dismiss();
                    }
                }
            }
        });

        // A title click never dismisses the dialog.
        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(actionListener != null){
                    actionListener.onTextTitleClick();
                }
            }
        });
    }


    public void applyWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.dpToPx(getContext(), width);
        params.height = DisplayUtils.dpToPx(getContext(), height);
        window.setAttributes(params);
    }

    public void setAutoDismiss(int dismiss) {     // 0 时点击按钮后关闭对话框
        autoDismiss = dismiss;
    }

    public String getInputText() {
        if (inputView != null) {
            return inputView.getText().toString();
        }else {
            return null;
        }
    }

    public void setContentText(String contentText) {
        content = contentText;
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    public void setContentTextSize(float contentSize) {
        if (contentView != null) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);   // 单位 SP
        }
    }

    /**
     * An id of -1 means no selection and clears the group; any other id is passed to check.
     */
    public void setCheckedId(int id) {

        if (radioGroup != null) {
            if (id == -1) {
                radioGroup.clearCheck();
            } else {
                radioGroup.check(id);
            }
        }
    }

    public void setConfirmText(String text) {
        confirmText = text;
        if (confirmButton != null) {
            confirmButton.setText(confirmText);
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

    public void setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null) {
            cancelButton.setText(cancelText);
        }
    }

    /**
     * A null or empty hint keeps the current hint.
     */
    public void setInputVisible(boolean visible, String HintText) {
        if (inputView != null) {
            if (visible) {
                inputView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(HintText)) {
                    inputView.setHint(HintText);
                }
            } else {
                inputView.setVisibility(View.GONE);
            }
        }

    }

    public void setInputText(String text) {
        if (inputView != null) {
            inputView.setText(text);
        }
    }

    // 设置输入类型，是数字，文字等属性
    public void setInputType(int type) {
        if (inputView != null) {
            inputView.setInputType(type);
        }
    }


    public void setDialogTitle(String text) {
        title = text;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleTextSize(float contentSize) {
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        }
    }

    /**
     * Also sets autoDismiss, so this call decides whether the buttons close the dialog. A color of
     * 0 keeps the layout's own color.
     */
    public void setTitleColor(int tColor, int flagDismiss) {
        titleColor = tColor;
        if (titleColor != 0) {
            if (titleView != null) {
                titleView.setTextColor(titleColor);
            }
        }
        setAutoDismiss(flagDismiss);

    }

    /**
     * The listener runs after the default back handling, which cancels the dialog when it is
     * cancelable.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(backPressedListener != null) backPressedListener.ononBackPressedListener();
    }

    /**
     * Listeners are attached here, on first show. autoDismiss is read only once for the
     * outside-touch setting, while the button handlers read it again on each click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (autoDismiss == 0) {
            setCanceledOnTouchOutside(true);     // 点击外部区域时关闭
        }
        bindListeners();
        if (height != 0 && width != 0) {
            applyWindowSize();
        }
    }

    public void setActionListener(OnDialogActionClickListener listener) {
        this.actionListener = listener;
    }

    // 设置返回键监听器
    public void setBackPressedListener(OnDialogonBackPressedListener listener) {
        this.backPressedListener = listener;
    }

    public void setCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Read only in onCreate, so it must be set before the first show; a zero in either value keeps
     * the default window size.
     */
    public void setDialogSize(float mWidth, float mHeight) {
        this.height = mHeight;
        this.width = mWidth;
    }

    /**
     * Also updates the view right away, because it already exists after construction.
     */
    public void setRadioGroupVisible(boolean ishow) {
        showRadioGroup = ishow;
        if (radioGroup != null) {
            if (ishow) {
                radioGroup.setVisibility(View.VISIBLE);
            } else {
                radioGroup.setVisibility(View.GONE);
            }
        }
    }

    public interface OnDialogActionClickListener {
        public abstract void onCancelClick();

        public abstract void onConfirmClick();

        public abstract void onTextTitleClick();
    }

    public interface OnDialogonBackPressedListener{
        public abstract void ononBackPressedListener();
    }
}
