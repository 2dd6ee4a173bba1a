/*
 * Entry screen with buttons that lead to login and registration; it fills in the welcome text,
 * labels a permission dialog and shows a privacy-agreement dialog until the user accepts it.
 * Acceptance is stored as an int flag in the app's shared-preference helper, and the agreement is
 * skipped once that flag is 1. Permission results update the permission dialog, which re-reads its
 * permissions on resume, and pressing back leaves the app entirely.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.CustomPromissDialog;

public class GuideLoginActivity extends AppCompatActivity {

    private TextView welcomeText;
    protected PhoneApplication app;
    private CustomDialog userAgreementDialog;
    private static final int PERMISSION_REQUEST_CODE = 1;
    private CustomPromissDialog permissionDialog;
    /**
     * 显示权限弹框
     */
    private void showPermissionDialog() {
        // Created once and reused; setCancelable(false) keeps back presses from closing it, and
        // the title and content are set again on every call.
        if (permissionDialog == null) {
            permissionDialog = new CustomPromissDialog(GuideLoginActivity.this);
            permissionDialog.setCancelable(false);
        }
        permissionDialog.setTitle("权限申请");
        permissionDialog.setContent(getResources().getString(R.string.app_name) + "需要允许以下权限才能正常使用车辆");
    }
    private void initViews() {
        welcomeText = (TextView) findViewById(R.id.txt_welcome_hini);
        welcomeText.setText(getResources().getString(R.string.login_welcome, getResources().getString(R.string.app_name)));
        Button loginBtn = (Button) findViewById(R.id.guide_login_btn);
        loginBtn.setText("进入" + app.getResources().getString(R.string.app_name));
        Button registerBtn = (Button) findViewById(R.id.register_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished before the login screen is started, so it is not left in
                // the back stack.
                GuideLoginActivity.this.finish();
                Intent intent = new Intent(GuideLoginActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GuideLoginActivity.this.startActivity(intent);
            }
        });
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideLoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

    }
    
    private void showUserAgreement() {
        // A stored value of 1 means the agreement was accepted; the default of 0 shows the dialog.
        int isfirstProtal = app.getSpHelper().getInt("sp_user_firast_protatol", 0);
        
        if (isfirstProtal == 1) {
            return;
        }
        
        // Built once; because back presses and outside taps cannot cancel it, only the confirm
        // button closes it.
        if (userAgreementDialog == null) {
            userAgreementDialog = new CustomDialog(this);
            userAgreementDialog.setDialogTitle("请阅读<隐私政策>");
            userAgreementDialog.setTitleColor(Color.BLUE, 1);
            userAgreementDialog.setDialogSize(280f, 220f);
            userAgreementDialog.setContentText("亲爱的用户,感谢您对i智行的支持！为了更好的保护您的权益，保护您的信息内容安全,请仔细阅读隐私政策，您点击同意，即表示同意以上条款");
            userAgreementDialog.setCancelable(false);
            userAgreementDialog.setCanceledOnTouchOutside(false);
            userAgreementDialog.setConfirmText("同意");
            userAgreementDialog.setCancelText("不同意");
            userAgreementDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                    // Declining only shows a toast and leaves the dialog open.
                    ToastUtils.Companion.showToast(GuideLoginActivity.this, "必须同意才能开始服务", Gravity.CENTER);
                }
        
                @Override
                public void onConfirmClick() {
                    // Saving the flag before dismissing means the dialog is skipped in every later
                    // onCreate.
                    app.getSpHelper().putInt("sp_user_firast_protatol", 1);
                    userAgreementDialog.dismiss();
                }
        
                @Override
                public void onTextTitleClick() {
                    // Tapping the title opens the agreement page in WebViewActivity through the
                    // web_url extra.
                    Intent intent = new Intent(GuideLoginActivity.this, WebViewActivity.class);
                    intent.putExtra("web_url", "http://gps.example:8099/userAgreement.html");
                    startActivity(intent);
                }
            });
    
        }
        try {
            // isShowing guards against a second show; any exception from show is logged and
            // otherwise ignored.
            if (!userAgreementDialog.isShowing()) {
                userAgreementDialog.show();
            }
        } catch (Exception mExcption) {
            LogUtils.i("mDialogUser", "---bt mDialogUser erorr---" + mExcption.getMessage());
        }
        
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, this finishes, sends the user to the home screen, then
        // kills the process and exits the VM, so back from this screen closes the whole app.
        super.onBackPressed();
        this.finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_login);
        ImmersionBar.with(this).init();
        app = (PhoneApplication) getApplication();
        initViews();
        showPermissionDialog();
        showUserAgreement();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getSpHelper().getInt("sp_user_firast_protatol", 0);
    }

    /**
     * 权限申请结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each of the four dialog request codes maps the first grant result to a state: 1 when
        // granted, and 0 when denied or when the results array is empty. Any other code goes to
        // the superclass.
        if (requestCode == CustomPromissDialog.LOCATION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(CustomPromissDialog.LOCATION_CODE, 1);
            } else {
                permissionDialog.updateState(CustomPromissDialog.LOCATION_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.BLUETOOTH_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 1);
            } else {
                permissionDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.PHONE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(CustomPromissDialog.PHONE_CODE, 1);
            } else {
                permissionDialog.updateState(CustomPromissDialog.PHONE_CODE, 0);
            }
        }else if (requestCode == CustomPromissDialog.STORAGE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog.updateState(CustomPromissDialog.STORAGE_CODE, 1);
            } else {
                permissionDialog.updateState(CustomPromissDialog.STORAGE_CODE, 0);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions can change while the activity is in the background, so the dialog re-reads
        // them on each resume while it is showing.
        if (permissionDialog!=null&&permissionDialog.isShowing()) {
            permissionDialog.refreshPermissions();
        }
    }
}
