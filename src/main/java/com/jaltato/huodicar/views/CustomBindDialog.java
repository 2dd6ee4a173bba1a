/*
 * Runs a Bluetooth pairing dialog as a small state machine held in mode, for one of two pairing
 * types chosen by setType. The confirm button drives the transitions. A first press starts
 * pairing, sends an event through the application's BLE tools and arms a main-thread timeout.
 * Later presses either open the system Bluetooth settings or retry. Every state change goes
 * through setMode, which keeps BindingDeviceActivity.bindSuccess (type 0) or autoPairing (type 1),
 * the pending timeout and the progress bar in step. Views exist only after onCreate, so setters
 * called before show only store text, which initViews applies later.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.ble.BluetoothHelper;
import com.jaltato.huodicar.utils.DisplayUtils;

public class CustomBindDialog extends Dialog {
    /**
     * Only one message code is used. setMode removes it on every state other than 1, so a stale
     * timeout cannot overwrite a later result.
     */
    private static final int MSG_PAIR_TIMEOUT = 3;          //配对超时消息

    /*配对类型：0 或 1*/
    private int type;

    /**
     * Used to start the system settings screen; the intent is given FLAG_ACTIVITY_NEW_TASK so the
     * start also works from a non-activity context.
     */
    private Context context;

    private PhoneApplication application;

    private OnDialogActionClickListener actionListener = null;

    private String title;
    private TextView titleView;
    private int titleColor = 0;

    private String content;
    private TextView contentView;

    private String confirmText;
    private TextView confirmButton;
    private String cancelText;
    private TextView cancelButton;
    private ProgressBar progressBar;

    /**
     * Height and width are passed to DisplayUtils.dpToPx in applyWindowSize; if either is 0,
     * onCreate skips resizing and the window keeps its default size.
     */
    private float height = 200;

    private float width = 250;

    private int mode = 0;          /**0 初始状态 , 1 配对中 , 2 配对失败 ，3 配对成功 ，4 已跳转系统蓝牙设置 ， 5 取消时关闭对应参数*/

    private boolean showRadioGroup = false;
    private RadioGroup radioGroup;
    private EditText inputView;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread and may touch views. Because
     * it overrides dispatchMessage, every message goes straight to the switch. The timeout fires
     * 40 s after a first start or 30 s after a retry.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAIR_TIMEOUT:
                    // Type 0 reports failure using the device name and offers manual connection.
                    // Mode 2 then clears bindSuccess and hides the progress bar.
                    String name = application.getDeviceName();
                     if(type == 0) {
                         setContent("连接失败，请检查是否允许了蓝牙权限，若搜索连接不上蓝牙:" + name + "请断开电源空开三十秒后重新连接");
                         setConfirmText("手动连接");
                         setMode(2);
                     }
                     else if(type == 1){
                         if(application.singleDevicePaired ==1 ){
                             setMode(3);              //超时时只有一台设备，视为配对成功
                         }
                         else{
                             // A type 1 failure names the BLE name rather than the device name.
                             // Its button label offers a retry, which the confirm handler turns
                             // back into mode 1.
                             name = application.getBleName();
                             setContent("配对失败，请检查是否允许了蓝牙权限，若搜索连接不上蓝牙:" + name + "请断开电源空开三十秒后重新连接");
                             setConfirmText("重新配对");
                             setMode(2);
                         }
                     }
                    break;

            }
        }
    };

    /**
     * Casts the application context to PhoneApplication, so the dialog only works inside this app;
     * views are not inflated until onCreate.
     */
    public CustomBindDialog(Context context) {
        super(context, R.style.MyDialog);
        application = (PhoneApplication) context.getApplicationContext();
        this.context = context;
    }


    /**
     * Inflates the layout and copies in any text that earlier setters stored. The progress bar
     * starts hidden and only setMode shows it. The title color is applied only together with a
     * non-null title.
     */
    private void initViews() {
        setContentView(R.layout.fragment_bindhini_dialog);
        progressBar = (ProgressBar) findViewById(R.id.my_loading);
        progressBar.setVisibility(View.GONE);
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
     * Confirm behaviour depends on both mode and type; cancel always resets to mode 0 and
     * dismisses.
     */
    private void bindListeners() {

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if( mode == 0 ) {          //初始状态，开始配对
                    setContent("正在连接车辆配对中......");
                    setConfirmText("手动连接");
                    setMode(1);
                    // Example: type 0 in mode 0 moves to mode 1, sends event 27 with value 1,
                    // starts a device search, and then arms a 40 000 ms timeout.
                    if (type == 0) {
                        application.getBleTools().sendEventState(27 ,1);
                        BluetoothHelper.startSearch(context, application.getBleTools().getBluetoothAdapter());
                    }
                    else if(type == 1){
                        application.getBleTools().sendEventState(14 ,1);
                    }

                    // Clearing before arming keeps a single pending timeout even if the button is
                    // pressed again quickly.
                    handler.removeMessages(MSG_PAIR_TIMEOUT);
                    handler . sendEmptyMessageDelayed (MSG_PAIR_TIMEOUT, 40*1000);
                }
                else if(mode == 1 || mode == 2 || mode == 5 ){
                	if(type == 0){
                		setMode(4);
                		application.getBleTools().sendEventState(27, 1);
                   	 	handler.removeMessages(MSG_PAIR_TIMEOUT);
                   		Intent i1 = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);      //去到系统的蓝牙界面 
                   		i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                   		context.startActivity(i1);
                   		dismiss();
                   }
                   else if (type == 1){
                	   // In this branch setMode is not called, so mode stays 1 while the settings
                	   // screen opens and the dialog closes.
                	   if(mode == 1){
                		   Intent i1 = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);      //去到系统的蓝牙界面 
                		   i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                		   context.startActivity(i1); 
                		   dismiss();
                	   }
                	   else if (mode == 2){          //配对失败后重新配对
                  setContent("正在连接车辆配对中......");
                  setConfirmText("手动连接");
                  setMode(1);
                  application.getBleTools().sendEventState(14, 1);
                  handler. removeMessages (MSG_PAIR_TIMEOUT);
                  // A retry waits 30 000 ms instead of the first attempt's 40 000 ms.
                  handler . sendEmptyMessageDelayed (MSG_PAIR_TIMEOUT, 30*1000);
                	   }
                	   else dismiss();
                   }
                }
                else if( mode == 3) {       //配对成功， 点击确认
                     // Going back to 0 clears the pairing flag again, so the next show starts from
                     // the initial state.
                     setMode(0);
                     dismiss();
                }

                // Runs after every confirm click whatever branch ran, including after dismiss, and
                // also in mode 4 where no branch matched.
                if(actionListener != null ) actionListener.onConfirmClick();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // A cancel in mode 5 sends event 26 with value 0 first. setMode(0) then clears the
                // flags and the timeout for every mode.
                if(mode == 5){
                    application.getBleTools().sendEventState(26,0);
                }

                setMode(0);
                if(actionListener != null) actionListener.onCancelClick();
                dismiss();
            }
        });

    }

    /**
     * Needs the window to exist; onCreate calls it once, so a size change after that needs another
     * call.
     */
    public void applyWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.dpToPx(getContext(), width);
        params.height = DisplayUtils.dpToPx(getContext(), height);
        window.setAttributes(params);
    }


   /**切换对话框状态，并同步配对标志、超时消息与进度条*/
    public void setMode(int m){
        mode = m;
        if( m == 0 || m == 2 ) {              //初始或失败：结束配对过程
            if(type == 0)  BindingDeviceActivity.bindSuccess = false;
            else if(type == 1)   application.getBleTools().autoPairing =false;
            handler . removeMessages (MSG_PAIR_TIMEOUT);
            if(progressBar != null)  progressBar.setVisibility(View.GONE);
        }else if( m == 1 ){      //配对中
           // Event 27 is sent only when bindSuccess changes from false to true, so repeated calls
           // to setMode(1) do not resend it.
           if(type == 0 ){
               if(!BindingDeviceActivity.bindSuccess) application.getBleTools().sendEventState(27, 1);
               BindingDeviceActivity.bindSuccess = true ;
           }
           else if(type == 1){
               application.getBleTools ().autoPairing = true;
           }

           if(progressBar != null)  progressBar.setVisibility(View.VISIBLE);
       }else if(m == 4 || m == 5){
           if(type == 0)   BindingDeviceActivity.bindSuccess = true ;
           else if (type == 1)  application.getBleTools ().autoPairing = false;
           handler . removeMessages (MSG_PAIR_TIMEOUT);
           if(progressBar != null)  progressBar.setVisibility(View.GONE);
       }else if(m == 3){               //配对成功
           if(type == 0) BindingDeviceActivity.bindSuccess = false;
           else if(type == 1)  application.getBleTools ().autoPairing =false;

           // Mode 3 rewrites the content and the button label itself, so the next confirm press
           // goes to the mode 3 branch and closes the dialog.
           setContent("感应配对成功");
          setConfirmText("确认");
          if(progressBar != null)  progressBar.setVisibility(View.GONE);
          handler . removeMessages (MSG_PAIR_TIMEOUT);
        }
    }

    public int getMode(){
        return mode;
    }


    /**
     * Returns null until onCreate has inflated the layout.
     */
    public String getInputText() {
        if (inputView != null) {
            return inputView.getText().toString();
        }else {
            return null;
        }

    }

    public void setInputVisible(boolean visible) {
        if (inputView != null) {
            if (visible) {
                inputView.setVisibility(View.VISIBLE);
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


    public void setContent(String contentText) {
        content = contentText;
        if(contentView != null ) contentView.setText(content);
    }

    public void setConfirmText(String text) {
        confirmText = text;
        if (confirmButton != null) {
            confirmButton.setText(confirmText);
        }
    }

    public void setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null) {
            cancelButton.setText(cancelText);
        }
    }

    public void setDialogTitle(String text) {
        title = text;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only stores the color, which initViews applies once and only when a title is also set; a
     * call after show changes nothing on screen.
     */
    public void setTitleColor(int tColor, int flagDismiss) {
        titleColor = tColor;

    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Views must be inflated before bindListeners runs, because it dereferences the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        if (height != 0 && width != 0) {
            applyWindowSize();
        }
    }

    public void setActionListener(OnDialogActionClickListener listener) {
        this.actionListener = listener;
    }

    /**
     * Read only by initViews, so it must be set before the first show.
     */
    public void setShowRadioGroup(boolean ishow) {
        showRadioGroup = ishow;
    }

    public void setDialogSize(float mWidth, float mHeight) {
        this.height = mHeight;
        this.width = mWidth;
    }

    /**
     * Confirm fires after the dialog's own state change; cancel fires after the reset to mode 0
     * and before dismiss.
     */
    public interface OnDialogActionClickListener {
        public void onCancelClick();

        public void onConfirmClick();

        public void onTextTitleClick();

    }

}
