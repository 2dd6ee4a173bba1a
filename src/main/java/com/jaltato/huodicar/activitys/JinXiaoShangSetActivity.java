/*
 * Screen for the controller's advanced settings over Bluetooth. It registers itself as the BLE
 * tool's listener, requests the current settings, and passes every reply to seven setting views.
 * Settings data arrives in getdate and set results arrive in onBle_JxsState; both move onto the UI
 * thread before touching views. A set result with flag 1 schedules a fresh settings request seven
 * seconds later through messageHandler. The screen also stores a local advanced password per
 * device and shows warning dialogs for ignition and communication problems.
 */
package com.jaltato.huodicar.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CarSetView_JXS;
import com.jaltato.huodicar.views.CustomDialog;

public class JinXiaoShangSetActivity extends BaseActivity implements BleCTools.BleLissenner_jxs {
    private CarSetView_JXS speechLimitView;
    private CarSetView_JXS voltageView;
    private CarSetView_JXS gearHSpeechView;
    private CarSetView_JXS startModeView;
    private CarSetView_JXS currentView;
    private CarSetView_JXS overVoltageView;
    private CarSetView_JXS underVoltageView;

    private CustomDialog passwordDialog = null;
    private CustomDialog hintDialog;


    /**
     * Bound to the main looper, so the delayed refresh posted from onBle_JxsState sends its
     * request from the UI thread; messages with any other what are passed to super and otherwise
     * ignored.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            // Message 2: request the controller settings again
            if(msg.what == 2){
                app.getBleTools().sendJxsMode(1,
                        0,0,
                        0,0,
                        0
                );
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jin_xiao_shang_set);
        ImmersionBar.with(this).statusBarColor(R.color.costom_activity_title_bg_bule).init();
        RelativeLayout titleBar = findViewById(R.id.black_title_bar_container);
        titleBar.setBackgroundColor(getResources().getColor(R.color.costom_activity_title_bg_bule));
        // Registered before the first request below so that a reply arriving right after sending
        // has a receiver; onDestroy clears it again.
        app.getBleTools().setJxsListener(this);
        initViews();
        initData();


        // Initial settings request; initViews has already bound the views, so getdate can forward
        // the replies to them.
        app.getBleTools().sendJxsMode(1,
                    0,0,
                    0,0,
                    0
            );

        // This hint appears whenever ignitionState is anything other than 1; it tells the user the
        // settings only take effect with the ignition on.
        if(app.getBleTools().ignitionState != 1){
            showHintDialog("提示","高级设置需要在车辆点火的情况下才会生效，请确定车辆是否点火");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this screen so later BLE replies are not delivered to this activity's views
        // after destruction.
        app.getBleTools().clearJxsListener();
    }

    private void initData(){
    }

    private void initViews(){
        TextView center_bar = findViewById(R.id.title_white_bar);
        center_bar.setText("高级设置");

        View backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });




        RelativeLayout updatepassw = findViewById(R.id.jxs_mode_setpassword);
        updatepassw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordDialog(JinXiaoShangSetActivity.this);
            }
        });

        // These seven views receive every settings reply and every set result, and getdate and
        // onBle_JxsState use them without null checks, so each id must exist in the layout.
        speechLimitView = findViewById(R.id.set_ecu_speech_limit);
        voltageView = findViewById(R.id.set_ecu_votalge);
        gearHSpeechView = findViewById(R.id.set_ecu_gear_h_speech);
        startModeView = findViewById(R.id.set_ecu_start_mode);
        currentView = findViewById(R.id.set_ecu_dianliu);
        overVoltageView = findViewById(R.id.set_ecu_votalge_guoya);
        underVoltageView = findViewById(R.id.set_ecu_votalge_qianya);


    }

    private void showPasswordDialog(Activity activity){
        // A second tap while the dialog is open is ignored; otherwise a new dialog replaces the
        // old reference on each call.
        if(passwordDialog != null && passwordDialog.isShowing()) return;
        passwordDialog = new CustomDialog(activity);
        passwordDialog.setAutoDismiss(1);
        passwordDialog.setCanceledOnTouchOutside(true);
        passwordDialog.setInputVisible(true,"请输入新密码");
        passwordDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
                if(passwordDialog.isShowing()){
                    passwordDialog.dismiss();
                }
            }

            @Override
            public void onConfirmClick() {

                // Input is trimmed first, so whitespace-only entry counts as empty, and anything
                // of three or more characters is accepted: " abc " becomes "abc" and is saved,
                // while "ab" only shows a toast and leaves the dialog open.
                String pass = passwordDialog.getInputText().trim();
                if(TextUtils.isEmpty(pass)){
                    ToastUtils.Companion.showToast(activity,"密码不能为空", Gravity.CENTER);
                }else if(pass.length()<3){
                    ToastUtils.Companion.showToast(activity,"密码要大于3位数", Gravity.CENTER);
                }else{
                    ToastUtils.Companion.showToast(activity,"修改成功", Gravity.CENTER);
                    // The key includes the session's device id, so each device keeps its own
                    // password; for example, device A1 uses set_psw_A1.
                    app.getSpHelper().putString("set_psw_"+app.session.deviceId,pass);
                    if(passwordDialog.isShowing()){
                        passwordDialog.dismiss();
                    }
                }

            }

            @Override
            public void onTextTitleClick() {

            }
        });
        passwordDialog.setDialogTitle("修改高级密码");
        passwordDialog.setContentText("修改密码是临时密码,解绑设备,密码可以恢复原始密码");
        passwordDialog.setConfirmText("确定");
        passwordDialog.setCancelText("取消");
        // A failure while showing is only logged, so the dialog stays hidden and no error reaches
        // the caller.
        try{
            if(!passwordDialog.isShowing()){
                passwordDialog.show();
            }
        }catch (Exception e){
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.getMessage());
        }

    }

    private void showHintDialog(String title,String content){
        // Built once and reused, so repeated warnings update one dialog instead of stacking
        // several.
        if(null == hintDialog){
            hintDialog = new CustomDialog(this);
            hintDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                    hintDialog.dismiss();
                }

                @Override
                public void onConfirmClick() {
                    hintDialog.dismiss();
                }

                @Override
                public void onTextTitleClick() {

                }
            });
        }

        hintDialog.setTitleColor(0,1);
        hintDialog.setConfirmText("确定");
        hintDialog.setCancelText("取消");
        // With cancel hidden and outside touches ignored, confirm is the only button left on the
        // dialog to close it.
        hintDialog.setCancelVisible(false);
        hintDialog.setCanceledOnTouchOutside(false);

        try {
            hintDialog.setDialogTitle(title);
            hintDialog.setContentText(content);
            // If the dialog is already up, only its title and text change, so a communication
            // warning replaces the ignition hint in place.
            if(!hintDialog.isShowing()){
                hintDialog.show();
            }
        }catch (Exception e){
            LogUtils.i("mDialogCustomHini", "---bt mDialogCustomHini erorr---" + e.getMessage());
        }

    }



    @Override
    public void getdate(int state, byte [] data) {
        // Posts to the UI thread because the dialog and views are updated inside.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A state of 0 only adds the warning; the same state and data are still passed to
                // every view below.
                if(state == 0) showHintDialog("提示","设备控制器模块通讯状态异常,请确认模块通讯");
                speechLimitView.onDataReceived(state, 1,data);
                voltageView.onDataReceived(state, 1,data);
                gearHSpeechView.onDataReceived(state, 1,data);
                startModeView.onDataReceived(state, 1,data);
                currentView.onDataReceived(state, 1,data);
                overVoltageView.onDataReceived(state, 1,data);
                underVoltageView.onDataReceived(state, 1,data);
            }
        });
    }

    @Override
    public void onBle_JxsState(int state, int flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechLimitView.onSetResult(state, flag);
                voltageView.onSetResult(state, flag);
                gearHSpeechView.onSetResult(state, flag);
                startModeView.onSetResult(state, flag);
                currentView.onSetResult(state, flag);
                overVoltageView.onSetResult(state, flag);
                underVoltageView.onSetResult(state, flag);

                // Removing before sending keeps at most one pending refresh; results at 0 s and 3
                // s lead to a single request at 10 s.
                if(flag == 1){
                    messageHandler.removeMessages(2);
                    messageHandler.sendEmptyMessageDelayed(2,7000);
                }
            }
        });
    }
}
