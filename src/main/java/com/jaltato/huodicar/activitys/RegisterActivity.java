/*
 * onCreate reads both mode flags from the extras before initViews, because initViews uses them to
 * pick the title, the visible fields and the button text. Reset is tested before modify in both
 * initViews and submit, so it wins when both extras are set. The submit button runs the shared
 * checks in submit and then makes one of three calls: resetPassword or modifyPassword with inline
 * listeners, or the RegisterPagerPresenter, which reports back through this activity's
 * IBaseCallback methods. Every outcome is shown as a toast, and every success closes the screen.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.interfaces.IBaseCallback;
import com.jaltato.huodicar.login.RegisterPagerPresenter;

/**
 * Registers a new account (GuideLoginActivity). Opened with the extra "modify" (SettingActivity,
 * MineFragment) it changes the logged-in account's password instead; with the extra "reset"
 * (LoginActivity's 忘记密码) it resets a forgotten password with a code sent by SMS.
 */
public class RegisterActivity extends BaseActivity implements IBaseCallback {

    /**
     * True only when the extra "modify" holds exactly the string "modify"; a missing extra or any
     * other value leaves it false.
     */
    private boolean modifyMode;
    /**
     * Set the same way from the extra "reset". It is checked before modifyMode everywhere, so it
     * takes precedence.
     */
    private boolean resetMode;
    private EditText accountInput;
    private EditText codeInput;
    /**
     * Visible only in modify mode. submit reads it in every mode but requires it only in modify
     * mode.
     */
    private EditText oldPasswordInput;
    private EditText passwordInput;
    private EditText confirmInput;
    /**
     * Created on the first register submit, with this activity as its callback, and reused for
     * later attempts.
     */
    private RegisterPagerPresenter registerPresenter;

    private void initViews() {
        TextView titleText = findViewById(R.id.title_text);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        accountInput = findViewById(R.id.register_account);
        oldPasswordInput = findViewById(R.id.register_old_password);
        passwordInput = findViewById(R.id.register_password);
        confirmInput = findViewById(R.id.register_password_confirm);
        codeInput = findViewById(R.id.register_code);
        Button submitButton = findViewById(R.id.register_btn);
        // Only reset mode makes the code row visible and wires the send-code button; the other
        // branches leave that row as the layout declares it.
        if (resetMode) {
            titleText.setText("忘记密码");
            oldPasswordInput.setVisibility(View.GONE);
            findViewById(R.id.register_code_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.register_get_code).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCode();
                }
            });
            submitButton.setText("重置密码");
        } else if (modifyMode) {
            titleText.setText("修改密码");
            // The password of the logged-in account is changed, so its name is shown, not edited.
            accountInput.setText(app.session.userName);
            accountInput.setEnabled(false);
            oldPasswordInput.setVisibility(View.VISIBLE);
            submitButton.setText("确认修改");
        } else {
            titleText.setText("注册");
            oldPasswordInput.setVisibility(View.GONE);
            submitButton.setText("注册");
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Sends the code for the trimmed account, and an empty account stops before any request. A
     * failure shows the server's message, or a fixed fallback when that message is empty.
     */
    private void sendCode() {
        String account = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpManager.getInstance(app).sendSmsCode(account, new HttpResultListener.HttpModifyPasswordListener() {
            @Override
            public void success() {
                Toast.makeText(RegisterActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void fail(String msg) {
                Toast.makeText(RegisterActivity.this, TextUtils.isEmpty(msg) ? "验证码发送失败" : msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The checks run in a fixed order and stop at the first failure with a toast: account, old
     * password (modify mode only), new password, then a match with the confirmation. Only the
     * account and the code are trimmed, so passwords are compared and sent as typed; "abc " does
     * not match "abc".
     */
    private void submit() {
        String account = accountInput.getText().toString().trim();
        String oldPassword = oldPasswordInput.getText().toString();
        // Final because the modify success listener stores it in the session and the database
        // after the request returns.
        final String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (modifyMode && TextUtils.isEmpty(oldPassword)) {
            Toast.makeText(this, "请输入原密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirm)) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (resetMode) {
            // Sends the account, the new password and the trimmed code. On success the screen
            // closes so the user logs in with the new password.
            HttpManager.getInstance(app).resetPassword(account, password, codeInput.getText().toString().trim(),
                    new HttpResultListener.HttpModifyPasswordListener() {
                        @Override
                        public void success() {
                            Toast.makeText(RegisterActivity.this, "密码重置成功，请登录", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void fail(String msg) {
                            Toast.makeText(RegisterActivity.this, TextUtils.isEmpty(msg) ? "密码重置失败" : msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else if (modifyMode) {
            // Takes the account from the session rather than from the input, which is disabled in
            // this mode. The new password is passed before the old one.
            HttpManager.getInstance(app).modifyPassword(app.session.userName, password, oldPassword,
                    new HttpResultListener.HttpModifyPasswordListener() {
                        @Override
                        public void success() {
                            // The session and the login row keep the new password, so the
                            // automatic re-login (MainActivity) sends it.
                            app.session.password = password;
                            DbManager.getInstance(app).updateLoginIdAndPassword(app.session.userName,
                                    app.session.loginId, app.session.loginId, password);
                            Toast.makeText(RegisterActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void fail(String msg) {
                            Toast.makeText(RegisterActivity.this, TextUtils.isEmpty(msg) ? "密码修改失败" : msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // Only register mode creates the presenter, so only it can reach onReqFailed and
            // onReqSuccess.
            if (registerPresenter == null) {
                registerPresenter = new RegisterPagerPresenter(app, this);
            }
            registerPresenter.registerAccount(account, password);
        }
    }

    @Override
    public void onReqFailed(String msg) {
        // A failure without a message falls back to the fixed register-failed text.
        Toast.makeText(this, TextUtils.isEmpty(msg) ? "注册失败" : msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReqSuccess() {
        Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ImmersionBar.with(this).init();
        // getStringExtra returns null when the extra is absent, and "modify".equals(null) is
        // false, so a missing extra just means the mode is off.
        modifyMode = "modify".equals(getIntent().getStringExtra("modify"));
        resetMode = "reset".equals(getIntent().getStringExtra("reset"));
        initViews();
    }
}
