/*
 * Collects the account and password, checks that both are filled, and hands them to a
 * LoginPagerPresenter created on first use. The presenter reports back through the
 * ILoginPagerCallback methods here. Success opens the main screen and closes this one; failure
 * keeps the user here with a toast.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.interfaces.ILoginPagerCallback;
import com.jaltato.huodicar.login.LoginPagerPresenter;

/**
 * Password login, opened from GuideLoginActivity. A successful login (HttpManager.login stores the
 * session and the local login row) opens MainActivity; a failure shows the server's message.
 * 忘记密码 opens RegisterActivity in its reset mode.
 */
public class LoginActivity extends BaseActivity implements ILoginPagerCallback {

    private EditText accountInput;
    private EditText passwordInput;
    /**
     * Created on the first login tap and reused for retries.
     */
    private LoginPagerPresenter loginPresenter;

    private void initViews() {
        accountInput = findViewById(R.id.login_account);
        passwordInput = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_btn);
        // The last account of this phone is offered again.
        if (!TextUtils.isEmpty(app.session.userName)) {
            accountInput.setText(app.session.userName);
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.login_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The "reset" extra is what makes RegisterActivity open in reset mode.
                intent.putExtra("reset", "reset");
                startActivity(intent);
            }
        });
    }

    private void login() {
        // The account is trimmed, but the password is taken exactly as typed, spaces included.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (loginPresenter == null) {
            // This activity is passed as the callback, so the result arrives in
            // passwordLoginSuccess or passwordLoginFail.
            loginPresenter = new LoginPagerPresenter(app, this);
        }
        // Login type 1, as MainActivity's re-login uses.
        loginPresenter.loginPassword(account, password, 1);
    }

    @Override
    public void passwordLoginSuccess() {
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // The main screen is started and this page is finished, so Back does not return to the
        // login form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void passwordLoginFail(String error) {
        // Falls back to a generic message when the failure carries no text.
        Toast.makeText(this, TextUtils.isEmpty(error) ? "登录失败" : error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ImmersionBar.with(this).init();
        initViews();
    }
}
