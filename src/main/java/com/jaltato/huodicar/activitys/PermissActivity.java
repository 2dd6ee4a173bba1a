/*
 * Shows a permission-settings screen with one row for each system setting the app depends on:
 * battery-optimization exemption, drawing over other apps, auto-start and power usage, plus a
 * button that opens the app-details page. Each button builds an Intent for a system or vendor
 * settings screen. When the vendor screen cannot be started, the catch blocks fall back to the
 * standard app-details page. The power and overlay labels show the current state read from
 * PowerManager and Settings.canDrawOverlays; setupContent sets them, onResume refreshes them after
 * the user returns, and onActivityResult refreshes the power label for request 111. findViews must
 * run before setupContent, which uses the view fields it fills.
 */
package com.jaltato.huodicar.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.log.LogUtils;

public class PermissActivity extends BaseActivity {

    private TextView powerHint;
    private TextView powerButton;

    private TextView windowHint;
    private TextView windowButton;

    private TextView backappHint;
    private TextView backappButton;

    private TextView otherButton;

    private TextView powerLowHint;
    private TextView powerLowButton;

    /**
     * Compared case-insensitively in openAutoStartSettings, and shown in the title on a long
     * press.
     */
    private static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    //打开华为权限管理界面
    private void openHuaweiPermissionManager() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupContent() {
        ((TextView) findViewById(R.id.title_white_bar)).setText("权限设置");

        // Each hint string takes the app name as its format argument.
        powerHint.setText(getResources().getString(R.string.permiss_power_hini, getResources().getString(R.string.app_name)));
        windowHint.setText(getResources().getString(R.string.permiss_widow_hini, getResources().getString(R.string.app_name)));
        backappHint.setText(getResources().getString(R.string.permiss_backapp_hini, getResources().getString(R.string.app_name)));
        powerLowHint.setText(getResources().getString(R.string.power_low_hini, getResources().getString(R.string.app_name)));

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // isIgnoringBatteryOptimizations and canDrawOverlays exist only from API 23, so on older
        // versions both buttons keep the text from the layout.
        if (Build.VERSION.SDK_INT >= 23) {// 忽略电池优化
            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
            //  判断当前APP是否已加入电池优化的白名单
            if (hasIgnored) {
                powerButton.setText(getResources().getString(R.string.permiss_power_btnOff));
            } else {
                powerButton.setText(getResources().getString(R.string.permiss_power_btnOn));
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {//上层显示
            if (Settings.canDrawOverlays(PermissActivity.this)) {
                windowButton.setText(getResources().getString(R.string.permiss_widow_btnOff));

            } else {
                windowButton.setText(getResources().getString(R.string.permiss_widow_btnOn));
            }
        }

        powerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 忽略电池优化
                requestIgnoreBattery();
            }
        });

        windowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(PermissActivity.this)) {
                        // Opens the system overlay-permission page for this package with request
                        // code 300. onActivityResult has no branch for 300; the label is refreshed
                        // in onResume when the user comes back.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
                        startActivityForResult(intent, 300);
                    } else {
                        Toast.makeText(PermissActivity.this, getResources().getString(R.string.permiss_widow_btnOff), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        backappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the static helper, which chooses a vendor screen from the manufacturer.
                openAutoStartSettings(app);
            }
        });

        otherButton.setOnClickListener(new View.OnClickListener() {//其他

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Targets the settings app's installed-app details component explicitly, with this
                // package as data.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
                intent.setComponent(comp);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });


        powerLowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //跳转至电量使用界面
                Intent intent = new Intent();

                // Tries the power-usage summary screen first. If startActivity throws, the same
                // Intent is reused: the action is overwritten, but the launcher category added
                // here stays, and the data is set to this package.
                try {
                    intent.setAction("android.intent.action.MAIN");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$PowerUsageSummaryActivity");
                    intent.setComponent(cn);
                    startActivity(intent);
                } catch (Exception e) {//显示详细界面
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
                    intent.setComponent(comp);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Acts only on API 23 and later, and only when the app is not yet exempt. resolveActivity is
     * checked first, so if no activity handles the request nothing starts. An app that is already
     * exempt gets a toast with the "off" label. Exceptions are printed and swallowed.
     */
    private void requestIgnoreBattery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String packname = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                boolean hasIgnored = pm.isIgnoringBatteryOptimizations(packname);
                if (!hasIgnored) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packname));
                    if (intent.resolveActivity(getPackageManager()) != null) {//检查意图充分
                        startActivityForResult(intent, 111);
                    }
                } else {
                    Toast.makeText(PermissActivity.this, getResources().getString(R.string.permiss_power_btnOff), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void findViews() {
        findViewById(R.id.title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Returning true consumes the long press, so no further long-click handling runs.
        findViewById(R.id.title).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //显示当前手机厂商
                ((TextView) findViewById(R.id.title)).setText("当前手机型号：" + getManufacturer());
                return true;
            }
        });

        powerHint = findViewById(R.id.power_hini);
        powerButton = findViewById(R.id.power_btn);

        windowHint = findViewById(R.id.window_hini);
        windowButton = findViewById(R.id.window_btn);

        backappHint = findViewById(R.id.backapp_hini);
        backappButton = findViewById(R.id.backapp_btn);

        otherButton = findViewById(R.id.other_btn);

        powerLowHint = findViewById(R.id.power_low__hini);
        powerLowButton = findViewById(R.id.power_low_btn);
    }

    /**
     * Picks an auto-start screen by manufacturer. One branch sets only an action and leaves cn
     * null; an unmatched manufacturer leaves both the component and the action unset. If
     * startActivity throws for any reason, the catch logs it and opens the standard app-details
     * page for the given context's package instead. FLAG_ACTIVITY_NEW_TASK lets the call work with
     * a non-activity context.
     */
    public static void openAutoStartSettings(Context context) {
        Intent intent = new Intent();
        ComponentName cn = null;

        try {
            if (getManufacturer().equalsIgnoreCase("Xiaomi")) {
                cn = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (getManufacturer().equalsIgnoreCase("Letv")) {
                intent.setAction("com.letv.android.permissionautoboot");
            } else if (getManufacturer().equalsIgnoreCase("samsung")) {
                cn = new ComponentName("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
            } else if (getManufacturer().equalsIgnoreCase("HUAWEI") || getManufacturer().equalsIgnoreCase("honor")) {
                cn = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
            } else if (getManufacturer().equalsIgnoreCase("vivo")) {
                cn = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (getManufacturer().equalsIgnoreCase("Meizu")) {
                cn = ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity");
            } else if (getManufacturer().equalsIgnoreCase("OPPO")) {
                cn = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (getManufacturer().equalsIgnoreCase("ulong")) {
                cn = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            }

            // setComponent(null) clears any component, so for the action-only branch resolution
            // relies on the action alone.
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            LogUtils.i("permiss", "--start eorror--" + e.getMessage());

            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            cn = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));

            context.startActivity(intent);
        }
    }

    /**
     * Only request 111 is handled. resultCode is ignored because the state is re-read straight
     * from PowerManager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (Build.VERSION.SDK_INT >= 23) {// 忽略电池优化

                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
                //  判断当前APP是否已加入电池优化的白名单
                if (hasIgnored) {
                    powerButton.setText(getResources().getString(R.string.permiss_power_btnOff));
                } else {
                    powerButton.setText(getResources().getString(R.string.permiss_power_btnOn));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permiss);

        ImmersionBar.with(this).init();

        findViews();
        setupContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both states are re-read on every resume, so the labels follow changes the user made in the
     * settings screens.
     */
    @Override
    protected void onResume() {
        super.onResume();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= 23) {// 忽略电池优化

            boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(this.getPackageName());
            //  判断当前APP是否已加入电池优化的白名单
            if (hasIgnored) {
                powerButton.setText(getResources().getString(R.string.permiss_power_btnOff));
            } else {
                powerButton.setText(getResources().getString(R.string.permiss_power_btnOn));
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {//上层显示
            if (Settings.canDrawOverlays(PermissActivity.this)) {
                windowButton.setText(getResources().getString(R.string.permiss_widow_btnOff));

            } else {
                windowButton.setText(getResources().getString(R.string.permiss_widow_btnOn));
            }
        }
    }
}
