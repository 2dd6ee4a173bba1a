/*
 * Shows a progress dialog that displays either a loading animation or cancel buttons, plus a
 * status text whose wording, size, colour and alignment depend on a numeric status and an optional
 * label. The constructor inflates the layout and keeps the screen on. It sizes the window to 90%
 * by 40% of the display and starts with both buttons hidden and the loading view shown. Callers
 * then drive it through updateButtons, setProgressState and setTitle. Tapping the main cancel
 * button dismisses the dialog and reports the static dialogMode to the registered listener; the
 * second button only dismisses.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaltato.huodicar.R;

public class ProgressDialogView extends Dialog implements View.OnClickListener {
    private ClickListenerInterface clickListener;
    private TextView cancelButton;
    private TextView cancelButtonOff;
    private LayoutInflater inflater;
    private Context context;
    private TextView progressText;
    private TextView titleView;
    private LoadingView loadingView;
    private View rootView;
    public static final int MODE_DEFAULT = 0x01;
    /**
     * Static, so one value is shared by every instance; onClick passes it to the listener.
     */
    public static int dialogMode;

    public interface ClickListenerInterface {
        /**
         * Called from onClick with the current dialogMode and always an empty tag.
         */
        public void onclik(int mode, String Tag);
    }

    public ProgressDialogView(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        setCancelable(true);
        // Both fractions are positive, so the proportional branches apply; on a 1080x2340 display
        // this gives 972x936 pixels.
        setWindowSize(0.9f, 0.4f);
        noop();
    }

    private void initViews() {
        // 获取自定义Dialog布局中的控件
        rootView = inflater.inflate(R.layout.progress_dialog, null);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(rootView);

        cancelButton = (TextView) rootView.findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(this);
        loadingView = (LoadingView) rootView.findViewById(R.id.load_view);
        titleView = (TextView) rootView.findViewById(R.id.dialog_title);
        progressText = (TextView) rootView.findViewById(R.id.txt_progress);
        cancelButtonOff = (TextView) rootView.findViewById(R.id.dialog_cancel_btn_off);
        cancelButtonOff.setVisibility(View.VISIBLE);
        cancelButtonOff.setOnClickListener(this);
        progressText.setText("");
        // Passing null hides both buttons and shows the loading view, so the visibility set on
        // cancelButtonOff just above does not last past construction.
        updateButtons(null);
    }

    /**
     * A fraction of zero or less falls back to 0.8 of the width or 0.5 of the height; results are
     * truncated to whole pixels, e.g. 0.9 of 1080 gives 972.
     */
    public void setWindowSize(float widthper, float heightper) {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        if (widthper <= 0) {
            lp.width = (int) (d.widthPixels * 0.80); // 宽度设置为屏幕的0.8
        } else
            lp.width = (int) (d.widthPixels * widthper); // 宽度按比例设置
        if (heightper <= 0) {
            lp.height = (int) (d.heightPixels * 0.5); // 高度设置为屏幕的0.5
        } else
            lp.height = (int) (d.heightPixels * heightper); // 高度按比例设置
        dialogWindow.setAttributes(lp);
    }

    /**
     * Non-null text shows both buttons, puts the text on the main one and hides the loading view;
     * null hides both buttons and shows the loading view instead.
     */
    public void updateButtons(String cancelButtontext) {

        if (cancelButtontext != null) {
            cancelButton.setText(cancelButtontext);
            cancelButton.setVisibility(View.VISIBLE);
            if (dialogMode == 2) {
                cancelButtonOff.setVisibility(View.VISIBLE);
            } else
                cancelButtonOff.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.GONE);
            cancelButtonOff.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after dismissing so the next show starts without stale text.
        progressText.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void show() {
        super.show();
    }

    public void setClickListener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }

    private void noop() {
    }


    /**
     * Status -4 locks the dialog, and -1 or -3 clear the text. Status -2 shows a red, left-aligned
     * warning, and any other value is shown as a percentage. Label "apk" (any case) gives green
     * 14sp text with a network hint, another non-null label is shown alone in red, and null gives
     * green text with device instructions. For example, status 45 with null gives "45%" followed
     * by four lines.
     */
    public void setProgressState(int status, String appname) {

        // The main button is hidden first; only status -4 shows it again.
        if (cancelButton.getVisibility() != View.GONE)
            cancelButton.setVisibility(View.GONE);
        // Status -4 makes the dialog non-cancelable and leaves only the main cancel button
        // visible; every other status makes it cancelable again.
        if (status == -4) {
            this.setCancelable(false);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButtonOff.setVisibility(View.GONE);
        } else
            this.setCancelable(true);

        if (!this.isShowing()) {
        }
        // Gravity and size are reset on every call because status -2 changes them; text colour is
        // not reset here, so it keeps whatever an earlier call set.
        progressText.setGravity(Gravity.CENTER);
        progressText.setTextSize((float) 18);
        if (status == -1)
            progressText.setText("");
        else if (status == -2) {
            progressText.setTextSize((float) 18);
            progressText.setText("升级过程中需要2分钟,不要退出界面.\n手机不要熄屏或接听电话等操作其它\n不要离开车辆,保证升级完成.\n升级失败请不要解绑车辆,重新升级");
            progressText.setTextColor(Color.RED);
            progressText.setGravity(Gravity.LEFT);
        } else if (status == -3)
            progressText.setText("");
        else {
            if (appname != null && appname.equalsIgnoreCase("apk")) {
                progressText.setTextSize((float) 14);
                progressText.setText(status + "%\n" + "1.请保持网络畅通");
                progressText.setTextColor(Color.parseColor("#ff00a020"));
            } else if (appname != null) {
                progressText.setText(appname);
                progressText.setTextColor(Color.RED);
            } else {
                progressText.setTextSize((float) 14);
                progressText.setText(status + "%\n" + "1.请保持蓝牙设备电源处于连接状态\n" +
                        "2.请保持手机和设备间距小于3米\n" +
                        "3.升级过程中,设备无法正常使用,黑屏和花屏属于正常现象,请勿断开电源\n" +
                        "4.升级过程中请勿切换到其它界面");
                progressText.setTextColor(Color.parseColor("#ff00a020"));
            }
        }

    }

    public void setTitle(String title) {
        // A null title is ignored and leaves the current title text in place.
        if (title != null && titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The main button notifies the listener after dismissing; the off button only
            // dismisses.
            case R.id.dialog_cancel_btn:
                dismiss();
                if (clickListener != null) {
                    clickListener.onclik(dialogMode,"");
                }
                break;
            case R.id.dialog_cancel_btn_off:
                dismiss();
                break;
            default:
                break;
        }
    }

}
