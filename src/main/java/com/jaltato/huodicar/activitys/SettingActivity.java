/*
 * Drives the settings screen: onCreate looks up the update manager, database and preference
 * helpers, then initViews binds the layout's views and setupClickListeners attaches handlers that
 * read the shared session on app. Logout and account removal both write a record through
 * DbManager, clear the stored login flag and password, reset the session and token, and close the
 * screen. Online update runs a check whose callback opens UpdateDialog, and this activity is that
 * dialog's listener: onConfirm starts the download and shows its progress, while onCancel stores
 * the time of the refusal. onResume refreshes the log label and the cache size each time the
 * screen comes back.
 */
package com.jaltato.huodicar.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpLink;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.utils.CacheCleaner;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.CustomPromissDialog;
import com.jaltato.huodicar.views.LoadingView;
import com.jaltato.huodicar.views.ProgressDialogView;
import com.jaltato.huodicar.views.UpdateDialog;

/**
 * Implements UpdateDialog.onUpdateListener so the dialog's two buttons land in onCancel and
 * onConfirm below. initViews registers this activity on the dialog.
 */
public class SettingActivity extends BaseActivity implements UpdateDialog.onUpdateListener{
    /**
     * 退出登录按钮
     */
    private Button logoutButton;
    /**
     * 版本号文本视图
     */
    private TextView versionText;
    /**
     * 修改密码布局
     */
    private RelativeLayout modifyPasswordLayout;
    /**
     * 返回按钮
     */
    private ImageView backButton;
    /**
     * 推送开关
     */
    private Switch pushSwitch;
    /**
     * The views below are assigned in initViews. The helpers are assigned in onCreate before any
     * handler is attached, so no click handler sees them as null.
     */
    private RelativeLayout onlineUpdateLayout;
    private UpdateManage updateManager;
    /**
     * Stays null until onCreate copies it from app, so onCancel and the download callback depend
     * on onCreate having run.
     */
    private SpHelper spHelper = null;
    private UpdateDialog updateDialog;
    private DbManager dbHelper;

    /**
     * State for the hidden log switch. A lastClickTime of 0 means no tap has been counted yet, and
     * clickCount holds how many taps in a row came less than 500 ms apart.
     */
    private long lastClickTime = 0;
    private int clickCount = 0;
    private TextView logText;
    private RelativeLayout logSwitchLayout;
    private RelativeLayout clearCacheLayout;
    private TextView cacheSizeText;
    /**
     * Shown while an online update check is running. Each handled result code of that check hides
     * it again.
     */
    private LoadingView loadingView;
    private RelativeLayout colorLayout;
    private RelativeLayout permissionSetLayout;
    private RelativeLayout otaUpdateLayout;
    private RelativeLayout wxPushLayout;
    /**
     * 获取版本号名称
     *
     * @return 当前应用的版本号
     */
    private String getVersionName()
    {
        // Stays null if the package lookup fails, so the caller shows no version text in that
        // case.
        String name = null;
        try
        {
            // The flags argument does not affect versionName, which the PackageInfo always
            // carries.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return name;
    }

    private void setupClickListeners()
    {
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The bound flag is read at click time rather than when the screen opens, so a
                // session that changed in the meantime is still honoured.
                if (app.session.bound)
                {
                    // The record and the database update both read userName and loginId before
                    // app.session.reset(). Moving the reset above them would store an entry
                    // without the current user's details.
                    dbHelper.saveDeviceMessage(new Announcement(app.session.userName,
                            app.session.loginId, "退出登录", System.currentTimeMillis()), 1);
                    Toast.makeText(SettingActivity.this, "退出登录", Toast.LENGTH_SHORT).show();
                    // The per-user key is built from the user name, so user "abc" clears
                    // "fxft_login_abc". Two accounts on one device keep separate flags.
                    app.getSpHelper().putInt("fxft_login_" + app.session.userName, 0);
                    app.getSpHelper().putBoolean("key_is_login", false);
                    DbManager.getInstance(SettingActivity.this).updateLoginIdAndPassword(app.session.userName, app.session.loginId, "", null);
                    app.session.reset();
                    // Clearing the HTTP token after the session reset means later requests from
                    // other screens go out without the old credentials.
                    HttpLink.getInstance(SettingActivity.this).setToken("", 0);
                    finish();
                } else
                {
                    Toast.makeText(SettingActivity.this, "当前没有登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.app_pro_yinsi).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("web_url", "http://portal.example:8099/userfile.html");
                startActivity(intent);
            }
        });
        // Visibility is decided once, when the screen is built. The click handler still checks
        // bound again, because the session can end while the screen stays open.
        if (app.session.bound)
        {
            findViewById(R.id.un_rigste_access).setVisibility(View.VISIBLE);
        } else
        {
            findViewById(R.id.un_rigste_access).setVisibility(View.GONE);
        }
        findViewById(R.id.un_rigste_access).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (app.session.bound)
                {
                    showUnregisterDialog("注销用户会删除所有信息，确定注销？");
                } else
                {
                    Toast.makeText(SettingActivity.this, "当前没有登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 修改密码按钮
        modifyPasswordLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // RegisterActivity receives the extra "modify" under the key "modify", which asks
                // it to open in password-change mode rather than registration.
                if (app.session.bound)
                {
                    Intent intent = new Intent(SettingActivity.this, RegisterActivity.class);
                    intent.putExtra("modify", "modify");
                    startActivity(intent);
                } else
                {
                    Toast.makeText(SettingActivity.this, "您当前还没有登录账号", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //在线更新
        onlineUpdateLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The spinner is shown before the check starts and is hidden only inside the
                // callback. A result code outside the handled set leaves it visible.
                loadingView.setVisibility(View.VISIBLE);
                updateManager.updateJson=null;
                updateManager.checkUpdate(new UpdateManage.UPdateChekLissenner()
                {
                    @Override
                    public void updateChekResult(int requst, String vnumber)
                    {
                        // The result arrives through a listener and every UI change is posted with
                        // runOnUiThread, so the callback is treated as possibly off the main
                        // thread. Codes 6 and 1 both open the update dialog, 0 means up to date, 2
                        // means an update is already running. For -1 only the loading view is
                        // hidden.
                        switch (requst)
                        {
                            case 6:
                            case 1:
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadingView.setVisibility(View.GONE);
                                        updateDialog.setContent("版本号：" + vnumber);
                                        // A DialogFragment that is already added throws
                                        // IllegalStateException if shown again. The isAdded check
                                        // stops a second quick result from opening the same dialog
                                        // twice.
                                        if (!updateDialog.isAdded())
                                        {
                                            updateDialog.show(getSupportFragmentManager(), "update_dialog");
                                        }
                                    }
                                });
                                break;
                            case 0:
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadingView.setVisibility(View.GONE);
                                        Toast.makeText(app, "已是最新版本", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 2:
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadingView.setVisibility(View.GONE);
                                        Toast.makeText(app, "正在更新中", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case -1:
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
                                break;
                        }
                    }
                }, 0);
            }
        });
        clearCacheLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Empties the navi_message table before the file cache is cleared. The toast
                // reports only the result of CacheCleaner.clearCache, not of this table clear.
                DbManager.getInstance(app).clearTable("navi_message");
                if (CacheCleaner.clearCache(SettingActivity.this))
                {
                    Toast.makeText(SettingActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
                } else
                {
                    Toast.makeText(SettingActivity.this, "清除失败", Toast.LENGTH_SHORT).show();
                }

                try
                {
                    // The size is measured again after clearing so the label shows what is left.
                    // Any exception from the measurement is caught and the old text stays.
                    cacheSizeText.setText(CacheCleaner.getTotalCacheSize(SettingActivity.this));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // 快速连续点击10次开启日志
        logSwitchLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once LogUtils.logEnabled reads true, further taps only show a toast and the
                // counter is no longer touched.
                if (!LogUtils.logEnabled)
                {
                    // Worked count: the first tap only starts the timer with clickCount 0, and
                    // each later tap within 500 ms adds one. So from a fresh start, the eleventh
                    // quick tap brings clickCount to 10 and turns logging on.
                    if (lastClickTime == 0)
                    {
                        lastClickTime = System.currentTimeMillis();
                        clickCount = 0;
                    } else
                    {
                        if ((System.currentTimeMillis() - lastClickTime) < 500)
                        {
                            clickCount++;
                            if (clickCount >= 10)
                            {
                                logText.setVisibility(View.VISIBLE);
                                LogUtils.enableLog(SettingActivity.this);
                            }
                            lastClickTime = System.currentTimeMillis();
                        } else
                        {
                            // A gap of 500 ms or more makes this tap the new starting point. Its
                            // timestamp is kept and the count goes back to 0 rather than 1.
                            lastClickTime = System.currentTimeMillis();
                            clickCount = 0;
                        }
                    }
                } else
                {
                    Toast.makeText(SettingActivity.this, "日志已开启", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission()
    {
        // Runtime permission checks exist only from API 23 (M) upward. On older versions the
        // permission is granted at install time, so no dialog is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            if (permissionDialog == null)
            {
                permissionDialog = new CustomPromissDialog(this);
            }
            // The dialog object is reused between calls, so its items are cleared first. Otherwise
            // each call would add another storage row.
            permissionDialog.clearItems();
            permissionDialog.setTitleText("储存权限申请");
            permissionDialog.setCancelable(true);
            permissionDialog.setMode(1);
            permissionDialog.setContent(getResources().getString(R.string.app_name) + "需要储存权限才能使用相关功能");
            // STORAGE_CODE ties this row to the STORAGE_CODE branch in onRequestPermissionsResult,
            // which reports the user's answer back to the same dialog.
            permissionDialog.addItem("储存权限", "用于更新和升级--始终允许", Manifest.permission.WRITE_EXTERNAL_STORAGE, CustomPromissDialog.STORAGE_CODE, 0);
            permissionDialog.showIfNeeded();
        }
    }

    private void initViews()
    {
        colorLayout = findViewById(R.id.lin_color);
        colorLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, LampActivity.class);
                // FLAG_ACTIVITY_NEW_TASK starts LampActivity as a new task from this activity
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        wxPushLayout = findViewById(R.id.lin_wx_tuisong);
        // The WeChat push entry is made visible only for app type 1. For any other type its
        // visibility is left as the layout sets it.
        if (app.getAppType() == 1)
        {
            wxPushLayout.setVisibility(View.VISIBLE);
        }
        wxPushLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, WebViewActivity.class);
                intent.putExtra("web_url", "http://portal.example:8099/wxtuisong.html");
                intent.putExtra("web_title", "微信推送");
                startActivity(intent);
            }
        });
        permissionSetLayout = findViewById(R.id.lin_permiss_set);
        permissionSetLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, PermissActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        otaUpdateLayout = findViewById(R.id.lin_ota_update);
        otaUpdateLayout.setVisibility(View.VISIBLE);
        otaUpdateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SettingActivity.this, OTAToolsActivity.class);
                startActivity(intent);
            }
        });
        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText("设置");
        logoutButton = (Button) findViewById(R.id.un_login);
        versionText = (TextView) findViewById(R.id.version_code);
        modifyPasswordLayout = (RelativeLayout) findViewById(R.id.modify_password);
        backButton = (ImageView) findViewById(R.id.back_img);
        onlineUpdateLayout = (RelativeLayout) findViewById(R.id.online_update);
        pushSwitch = (Switch) findViewById(R.id.push_switch);
        // Both branches hide the push switch, so it is hidden whatever the app type is.
        if (app.getAppType() == 1)
        {
            pushSwitch.setVisibility(View.GONE);
        } else
        {
            pushSwitch.setVisibility(View.GONE);
        }
        TextView tv1Text = (TextView) findViewById(R.id.tv1);
        loadingView = (LoadingView) findViewById(R.id.load_view);
        cacheSizeText = (TextView) findViewById(R.id.cache_file_size);
        clearCacheLayout = findViewById(R.id.clear_cache);
        logText = findViewById(R.id.log);
        logSwitchLayout = (RelativeLayout) findViewById(R.id.log_switch);

        // Filled once here. The download callback sets it again after a successful update.
        versionText.setText(getVersionName());
        // 版本升级dialog初始化
        if (updateDialog == null)
        {
            updateDialog = new UpdateDialog();
        }
        updateDialog.setTitle("版本升级确认");
        updateDialog.setUpdateListener(this);
    }

    /**
     * 注销账户确认对话框
     */
    private CustomDialog customDialog;

    private void showUnregisterDialog(String content)
    {
        // The dialog and its listener are built only on the first call. Later calls just swap the
        // message text, so the confirm action stays the one set here.
        if (customDialog == null)
        {
            customDialog = new CustomDialog(this);
            customDialog.setDialogTitle("提示");
            customDialog.setContentText(content);
            customDialog.setConfirmText("确定");
            customDialog.setCancelText("取消");
            customDialog.setActionListener(new CustomDialog.OnDialogActionClickListener()
            {
                @Override
                public void onCancelClick()
                {
                }

                @Override
                public void onConfirmClick()
                {
                    try
                    {
                        // The user name is saved under "sp_phone_user_register" before the session
                        // is reset, while the name can still be read from the session.
                        app.getSpHelper().putString("sp_phone_user_register", app.session.userName);
                        app.getSpHelper().putBoolean("key_is_login", false);
                        Toast.makeText(SettingActivity.this, "注销账户", Toast.LENGTH_SHORT).show();
                        // This follows the logout steps except that the per-user "fxft_login_" key
                        // is left unchanged. An exception in any step skips the steps after it,
                        // including finish(), and the screen stays open.
                        dbHelper.saveDeviceMessage(new Announcement(app.session.userName,
                                app.session.loginId, "退出登录", System.currentTimeMillis()), 1);
                        DbManager.getInstance(SettingActivity.this).updateLoginIdAndPassword(app.session.userName, app.session.loginId, "", null);
                        app.session.reset();
                        HttpLink.getInstance(SettingActivity.this).setToken("", 0);
                        finish();
                    } catch (Exception e)
                    {
                    }
                }

                @Override
                public void onTextTitleClick()
                {

                }
            });
        } else
        {
            customDialog.setContentText(content);
        }
        try
        {
            // Calling show on a dialog that is already showing is avoided. Failures from show are
            // caught and logged, so they do not crash the screen.
            if (!customDialog.isShowing())
            {
                customDialog.show();
            }
        } catch (Exception e)
        {
            LogUtils.i("mDialogUserHini", "---bt dialog erorr---" + e.getMessage());
        }
    }

    @Override
    public void onCancel()
    {
        updateDialog.dismiss();
        // Records when the user declined the update, under the same key that a successful download
        // writes in onConfirm.
        spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
    }

    @Override
    public void onConfirm()
    {
        //开始更新
        Toast.makeText(this, "开始更新", Toast.LENGTH_SHORT).show();
        // The callback reports download states by type: 1 is success, -1 is failure, 3 carries
        // progress in vname, and 0 and 2 are ignored. UI work is posted to the main thread, but
        // the preference write for type 1 runs on the callback's own thread.
        updateManager.download(new UpdateManage.UPdateLissenner()
        {
            @Override
            public void updateState(int type, String vname)
            {
                switch (type)
                {
                    case 0:
                        break;
                    case 1:
                        spHelper.putLong("sp_update_app_time", System.currentTimeMillis());
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(SettingActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                                versionText.setText(getVersionName());
                            }
                        });

                        break;
                    case -1:
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(SettingActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    case 2:
                        break;
                    case 3:
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (progressDialog == null)
                                {
                                    progressDialog = new ProgressDialogView(SettingActivity.this);
                                    progressDialog.setTitle("下载更新中");
                                    progressDialog.updateButtons(null);
                                }
                                // vname must hold a decimal integer here. Text that is not a
                                // number makes Integer.valueOf throw NumberFormatException inside
                                // the posted Runnable.
                                progressDialog.setProgressState(Integer.valueOf(vname), "apk");
                                if (!progressDialog.isShowing())
                                {
                                    progressDialog.show();
                                }
                            }
                        });
                        break;
                }
            }
        }, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is visible. The flag is tied to this window,
        // so leaving the screen ends it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        ImmersionBar.with(this).init();
        updateManager = UpdateManage.getInstance(getApplicationContext());
        dbHelper = DbManager.getInstance(this);
        spHelper = app.getSpHelper();
        // The order matters: initViews assigns the view fields that setupClickListeners attaches
        // handlers to. Swapping the two calls would cause a NullPointerException on the first
        // setOnClickListener.
        initViews();
        setupClickListeners();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Each of the four known request codes sets the row's state to 1 when granted and 0
        // otherwise. An empty grantResults array, as from a cancelled request, counts as denied.
        // These branches need permissionDialog to exist, and it is created only in
        // requestStoragePermission.
        if (requestCode == CustomPromissDialog.LOCATION_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionDialog.updateState(CustomPromissDialog.LOCATION_CODE, 1);
            } else
            {
                permissionDialog.updateState(CustomPromissDialog.LOCATION_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.BLUETOOTH_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 1);
            } else
            {
                permissionDialog.updateState(CustomPromissDialog.BLUETOOTH_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.PHONE_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionDialog.updateState(CustomPromissDialog.PHONE_CODE, 1);
            } else
            {
                permissionDialog.updateState(CustomPromissDialog.PHONE_CODE, 0);
            }
        } else if (requestCode == CustomPromissDialog.STORAGE_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permissionDialog.updateState(CustomPromissDialog.STORAGE_CODE, 1);
            } else
            {
                permissionDialog.updateState(CustomPromissDialog.STORAGE_CODE, 0);
            }
        } else
        {
            // Request codes not raised by the permission dialog go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the screen, so a log switch turned on elsewhere shows up without
        // rebuilding the screen.
        if (LogUtils.logEnabled)
        {
            logText.setVisibility(View.VISIBLE);
        } else
        {
            logText.setVisibility(View.GONE);
        }
        try
        {
            String cacheSize = CacheCleaner.getTotalCacheSize(SettingActivity.this);
            // Only a size string ending in "GB" triggers an automatic clear. The label then shows
            // the size measured before clearing, so "1.5GB" is still shown until the next refresh.
            if (cacheSize != null && cacheSize.endsWith("GB")) {
                CacheCleaner.clearCache(SettingActivity.this);
            }
            cacheSizeText.setText(cacheSize);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 进度对话框
     */
    private ProgressDialogView progressDialog;
    /**
     * 权限校验框
     */
    private CustomPromissDialog permissionDialog;
}
