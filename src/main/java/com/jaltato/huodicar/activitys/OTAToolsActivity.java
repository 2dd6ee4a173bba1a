/*
 * Runs the firmware-upgrade screen: a RadioGroup swaps a connect fragment and an update fragment
 * in one container, and VIEW or SEND intents that carry a ".ufw" file bring up a save dialog.
 * startUpgrade creates the OtaController only while BleCTools reports a connection, hands it the
 * file path, waits a second, then starts the upgrade with upgradeCallback. The callback drives the
 * shared progressDialog through runOnUiThread. On stop or error the controller is released and set
 * to null, so the next initUpgrader builds a fresh one; onDestroy and releaseUpgrader clear it the
 * same way.
 */
package com.jaltato.huodicar.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.fragments.OTAConnectFragment;
import com.jaltato.huodicar.fragments.OTAUpdateFragment;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.update.OtaController;
import com.jaltato.huodicar.utils.FileUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.ProgressDialogView;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.i.b_2;

/**
 * Ota 升级工具
 */
public class OTAToolsActivity extends AppCompatActivity {

    /**
     * Static, so it is read and written without an instance: onCreate sets it true and onDestroy
     * sets it false, even though both assign through this.
     */
    public static boolean running;
    /**
     * Becomes true only when the save dialog's confirm step gets a non-empty path back; nothing in
     * this class resets it.
     */
    public boolean fileSaved = false;
    private RadioGroup switchPager;
    private OTAConnectFragment connectFragment;
    private OTAUpdateFragment updateFragment;

    private Context context;
    private OtaController otaUpgrader;
    private CustomDialog saveDialog;
    /**
     * Shared by startUpgrade and every callback: whichever runs first creates it and later calls
     * reuse it, so titles and progress update one window.
     */
    private ProgressDialogView progressDialog = null;
    /**
     * Each handler that touches views posts its work with runOnUiThread, so the callback may be
     * invoked from any thread.
     */
    private IUpgradeCallback upgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialogView(context);
                        // Made non-cancelable when first created here or in startUpgrade, so the
                        // user cannot dismiss it while the transfer runs; the other lazy creations
                        // leave cancelability at the dialog's default.
                        progressDialog.setCancelable(false);
                        progressDialog.setClickListener(clickListener);
                    }

                    progressDialog.setTitle("开始固件更新");
                    progressDialog.updateButtons(null);

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            });

        }

        @Override
        public void onStopOTA() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialogView(context);
                        progressDialog.setClickListener(clickListener);
                    }

                    progressDialog.setTitle("更新完成");
                    // dialogMode is static on ProgressDialogView, so the value is shared by every
                    // dialog instance; the error path sets 2 instead of 1.
                    ProgressDialogView.dialogMode = 1;
                    progressDialog.setProgressState(-3, null);
                    progressDialog.updateButtons("确定");

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    ToastUtils.Companion.showToast(context, "更新完成", Gravity.CENTER);

                    // The controller is released and nulled once the upgrade stops, so a later
                    // startUpgrade goes through initUpgrader and builds a new one.
                    otaUpgrader.release();
                    otaUpgrader = null;

                    System.gc();
                }
            });
        }

        @Override
        public void onCancelOTA() {
        }

        // Only the dialog work is posted to the UI thread; logging, release, the sleep and the
        // disconnect run on the thread that delivered onError.
        @Override
        public void onError(final b_2 code) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, "更新出错：" + code.b(), Toast.LENGTH_LONG).show();
                    progressDialog.setTitle("");

                    ProgressDialogView.dialogMode = 2;
                    progressDialog.updateButtons("确定");
                    progressDialog.setProgressState(-4, "升级出错,请检查车辆是否点火，重新升级。\n " + code.b());

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            });
            LogUtils.writeLog("ota", "更新出错：" + code.b());
            otaUpgrader.release();
            otaUpgrader = null;

            // The sleep blocks the delivering thread, so closeConnection(false) runs about 2000 ms
            // after the controller is released.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BleCTools.getInstance(context).closeConnection(false);
        }

        @Override
        public void onNeedReconnect(String address, boolean change) {
        }

        // Type 0 shows the verification title; any other type shows the upgrade title. The float
        // progress is cast to int, which truncates, so 42.9 is shown as 42.
        @Override
        public void onProgress(final int type, final float progress) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialogView(context);
                        progressDialog.setClickListener(clickListener);
                    }
                    if (type == 0) {
                        progressDialog.setTitle("文件校验中");
                        progressDialog.updateButtons(null);
                        progressDialog.setProgressState((int) progress, null);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    } else {
                        progressDialog.setTitle("固件升级中");
                        progressDialog.updateButtons(null);
                        progressDialog.setProgressState((int) progress, null);
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
            });
        }
    };
    /**
     * Does nothing, so the dialog's button clicks have no effect from this activity.
     */
    private ProgressDialogView.ClickListenerInterface clickListener = new ProgressDialogView.ClickListenerInterface() {
        @Override
        public void onclik(int progressDialofMode, String data) {
        }
    };

    /**
     * Each fragment is created once and reused on later tab switches. The listener is attached
     * before check(), so check() can fire it and replace the container with connectFragment a
     * second time; replace still leaves just that one fragment in place.
     */
    private void setupPager() {
        switchPager = findViewById(R.id.switch_pager);
        switchPager.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.ota_connect) {
                    if (connectFragment == null) {
                        connectFragment = new OTAConnectFragment();
                    }
                    showFragment(connectFragment);
                } else if (checkedId == R.id.ota_update) {
                    if (updateFragment == null) {
                        updateFragment = new OTAUpdateFragment();
                    }
                    showFragment(updateFragment);
                }
            }
        });

        if (connectFragment == null) {
            connectFragment = new OTAConnectFragment();
        }

        showFragment(connectFragment);
        switchPager.check(R.id.ota_connect);
    }

    /**
     * The dialog and its listener are built only on the first call. Later calls only replace the
     * content text, which is why it is set again below.
     */
    private void showSaveDialog(String tip) {

        if (saveDialog == null) {
            saveDialog = new CustomDialog(context);
            saveDialog.setDialogTitle("保存升级文件");
            saveDialog.setTitleColor(0xFF0000FF, 0);
            saveDialog.setContentText(tip);
            saveDialog.setConfirmText("保存");
            saveDialog.setCancelText("取消");
            saveDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onConfirmClick() {
                    /* 保存升级文件*/
                    String tmpFilePath = FileUtils.getFilePathFromUri(context, fileUri, 1);
                    if (!TextUtils.isEmpty(tmpFilePath)) {
                        ToastUtils.Companion.showToast(context, "保存成功", Gravity.CENTER);
                        fileSaved = true;
                    }
                }

                @Override
                public void onCancelClick() {

                }

                @Override
                public void onTextTitleClick() {

                }
            });
        }

        saveDialog.setContentText(tip);
        // show() is wrapped so that an exception is logged instead of propagating to the caller.
        try {
            if (!saveDialog.isShowing())
                saveDialog.show();
        } catch (Exception e) {
            LogUtils.i("mDialogFileSave", "---bt mDialogFileSave erorr---" + e.getMessage());
        }
    }

    private void showFragment(Fragment fragment) {
        // commitNow applies the replacement synchronously, so the fragment is attached before the
        // method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.ota_content_fragment, fragment).commitNow();
    }

    public void releaseUpgrader() {
        if (otaUpgrader != null) {
            otaUpgrader.release();
            otaUpgrader = null;
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {//非默认值
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    public void initUpgrader() {
        // Does nothing if a controller already exists or BLE is not connected, so callers must
        // check otaUpgrader for null afterwards, as startUpgrade does.
        if (otaUpgrader == null && BleCTools.getInstance(context).isConnected()) {
            otaUpgrader = new OtaController(context);
            otaUpgrader.initOta();
        }
    }

    /* 接受分享 */
    public static final String otaUpdatePath = "/otaupdate/";
    Uri fileUri = null;

    /**
     * Acts only on VIEW or SEND intents that carry a non-null MIME type. The URI comes from the
     * intent data, or from EXTRA_STREAM when the data is null.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (type != null && ("android.intent.action.VIEW".equals(action) || "android.intent.action.SEND".equals(action))) {
            fileUri = intent.getData();
            if (fileUri == null) {
                fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            String filePath = FileUtils.getFilePathFromUri(context, fileUri, 0);

            // The suffix check is case-sensitive, so a path ending ".UFW" gets no save dialog.
            if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".ufw")) {//固件升级文件
                showSaveDialog(filePath);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor(R.color.colorWhite).autoDarkModeEnable(true).fitsSystemWindows(true).init();
        setContentView(R.layout.activity_ota);
        context = this;
        this.running = true;

        // The pager is set up before the launch intent is handled, so the connect tab is already
        // showing when a save dialog appears.
        setupPager();

        handleIntent(getIntent());
        initUpgrader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.running = false;

        if (otaUpgrader != null) {
            otaUpgrader.release();
            otaUpgrader = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

        if (connectFragment == null) {
            connectFragment = new OTAConnectFragment();
        }
        showFragment(connectFragment);
        switchPager.check(R.id.ota_connect);
    }

    /**
     * The progress dialog is shown before a controller is ensured. The file path is handed to the
     * option object returned by getBluetoothOption, and the calling thread sleeps 1000 ms before
     * startOTA.
     */
    public void startUpgrade(String tmpFile) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialogView(context);
            progressDialog.setCancelable(false);
            progressDialog.setClickListener(clickListener);
        }
        progressDialog.setTitle("开始升级");
        progressDialog.updateButtons(null);

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // If BLE is not connected, initUpgrader leaves otaUpgrader null. The dialog is then
        // closed and the user is told.
        if (otaUpgrader == null) {
            initUpgrader();
        }
        if (otaUpgrader == null) {
            progressDialog.dismiss();
            ToastUtils.Companion.showToast(context, "蓝牙未连接", Gravity.CENTER);
            return;
        }

        try {
            otaUpgrader.getBluetoothOption().r(tmpFile);

            Thread.sleep(1000);

            otaUpgrader.startOTA(upgradeCallback);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("ota", "-----starOta ---- erorr------" + e.getMessage());
        }
    }

}
