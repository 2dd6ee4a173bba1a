/*
 * The steps are chained by callbacks: the check button runs checkUpdate, whose result may open the
 * confirm dialog, whose confirm runs download, whose success calls startOta with the downloaded
 * path. OtaController then reports through upgradeCallback. Every listener result is posted to the
 * UI thread before it touches the views. The OtaController is created lazily and released after a
 * stop, an error or on destroy. The downloaded file is deleted only after a finished update, and
 * progress, completion and errors share one ProgressDialogView.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.update.OtaController;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.views.CustomDialog;
import com.jaltato.huodicar.views.ProgressDialogView;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.i.b_2;

import java.io.File;

/**
 * Cloud-box firmware update ("云盒升级" of YunBoxActivity, shown once a box is added): the unit's
 * cloud-box firmware ("yunbox_ota_version" of the update server, UpdateManage type 2) is checked,
 * downloaded and written over the car's BLE link (OtaController), as YunBoxActivity does before a
 * box is added.
 */
public class YunBtUpdateActivity extends BaseActivity {

    private TextView versionText;
    private TextView stateText;
    private UpdateManage updateManager;
    private OtaController otaManager;
    private ProgressDialogView progressDialog;
    private CustomDialog confirmDialog;
    /**
     * Path of the last downloaded firmware, kept so onStopOTA can delete it; an error leaves it in
     * place.
     */
    private String downloadedFile;

    private final IUpgradeCallback upgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // -1 is passed as the progress value when the update starts.
                    showProgress("开始固件更新", -1);
                }
            });
        }

        @Override
        public void onNeedReconnect(String address, boolean isNewReconnectWay) {
        }

        @Override
        public void onProgress(final int type, final float progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Type 0 shows the file-check label and any other type the upgrade label. The
                    // float progress is truncated, so 42.7 shows as 42.
                    showProgress(type == 0 ? "文件校验中" : "固件升级中", (int) progress);
                }
            });
        }

        @Override
        public void onStopOTA() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Releasing first makes the next update create a fresh controller. After that,
                    // the downloaded firmware file is removed.
                    releaseOta();
                    deleteDownloadedFile();
                    if (progressDialog != null) {
                        progressDialog.setTitle("更新完成");
                        // dialogMode is static, so this value applies to every ProgressDialogView
                        // and is set before the progress state.
                        ProgressDialogView.dialogMode = 1;
                        progressDialog.setProgressState(-3, null);
                        progressDialog.updateButtons("返回");
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                    stateText.setText("更新完成");
                    // Shows app.getVersion() again, the same value set in onCreate.
                    versionText.setText(app.getVersion());
                }
            });
        }

        @Override
        public void onCancelOTA() {
        }

        @Override
        public void onError(final b_2 error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On error the controller is released but the downloaded file is kept, and the
                    // error's b() text is shown both in the dialog and in the state line.
                    releaseOta();
                    if (progressDialog != null) {
                        progressDialog.setTitle("");
                        ProgressDialogView.dialogMode = 2;
                        progressDialog.updateButtons("确定");
                        progressDialog.setProgressState(-4, "升级出错，请确认车辆已点火后重新升级\n" + error.b());
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                    stateText.setText("升级出错：" + error.b());
                }
            });
        }
    };

    /**
     * The dialog is built once, cannot be cancelled, and its button only dismisses it. Each call
     * sets the title and progress and clears the buttons by passing null.
     */
    private void showProgress(String title, int progress) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogView(this);
            progressDialog.setCancelable(false);
            progressDialog.setClickListener(new ProgressDialogView.ClickListenerInterface() {
                @Override
                public void onclik(int mode, String tag) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
        progressDialog.setTitle(title);
        progressDialog.updateButtons(null);
        progressDialog.setProgressState(progress, null);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void checkUpdate() {
        // Both the session flag and a live BLE link are required before anything is requested.
        if (!app.session.connected || !app.getBleTools().isConnected()) {
            stateText.setText("请先检查蓝牙连接或者设备是否绑定成功");
            return;
        }
        // The same ignition rule as YunBoxActivity's update.
        if (app.getBleTools().ignitionState != 1 && app.getBleTools().headerCount >= 1) {
            stateText.setText("请先将车辆点火");
            return;
        }
        stateText.setText("检测中...");
        // Clearing updateJson before each check means every tap starts without a cached answer.
        updateManager.updateJson = null;
        updateManager.checkUpdate(new UpdateManage.UPdateChekLissenner() {
            @Override
            public void updateChekResult(final int codeType, final String version) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 1 offers the new version, 0 reports none, 2 keeps the checking
                        // text, and any other code reports an error.
                        if (codeType == 1) {
                            stateText.setText("检测到新版本：" + version);
                            showConfirmDialog(version);
                        } else if (codeType == 0) {
                            stateText.setText("未检测到新版本");
                        } else if (codeType == 2) {
                            stateText.setText("检测中...");
                        } else {
                            stateText.setText("更新异常");
                        }
                    }
                });
            }
        }, 2);
    }

    private void showConfirmDialog(String version) {
        // Built once with a listener that always downloads; each call only replaces the version
        // text.
        if (confirmDialog == null) {
            confirmDialog = new CustomDialog(this);
            confirmDialog.setDialogTitle("检测到新版本，确认升级");
            confirmDialog.setConfirmText("升级");
            confirmDialog.setCancelText("取消");
            confirmDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
                @Override
                public void onCancelClick() {
                }

                @Override
                public void onConfirmClick() {
                    download();
                }

                @Override
                public void onTextTitleClick() {
                }
            });
        }
        confirmDialog.setContentText("新版本：" + version);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    private void download() {
        stateText.setText("正在下载更新软件");
        updateManager.download(new UpdateManage.UPdateLissenner() {
            @Override
            public void updateState(final int state, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // State 1 carries the file path in msg, state 3 a progress text, and -1 a
                        // failure; any other state changes nothing.
                        if (state == 1) {
                            // msg is the downloaded file
                            stateText.setText("下载成功，开始升级");
                            startOta(msg);
                        } else if (state == 3) {
                            stateText.setText("正在下载更新软件 " + msg);
                        } else if (state == -1) {
                            stateText.setText("下载失败");
                        }
                    }
                });
            }
        }, 2);
    }

    private void startOta(String path) {
        // The link is checked again after the download. If it is gone, the file stays on disk and
        // downloadedFile is not set, so nothing deletes it.
        if (!app.getBleTools().isConnected()) {
            stateText.setText("蓝牙未连接");
            return;
        }
        downloadedFile = path;
        // Created and initialised once, then reused until releaseOta clears it.
        if (otaManager == null) {
            otaManager = new OtaController(this);
            otaManager.initOta();
        }
        otaManager.getBluetoothOption().setFilePath(path);
        otaManager.startOTA(upgradeCallback);
    }

    private void releaseOta() {
        if (otaManager != null) {
            otaManager.release();
            otaManager = null;
        }
    }

    private void deleteDownloadedFile() {
        if (!TextUtils.isEmpty(downloadedFile)) {
            File file = new File(downloadedFile);
            // Only a regular file is deleted, and the path is cleared either way so a later call
            // does nothing.
            if (file.isFile()) {
                file.delete();
            }
            downloadedFile = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yun_bt_update);
        ImmersionBar.with(this).init();
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("云盒升级");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        versionText = findViewById(R.id.yun_bt_version);
        stateText = findViewById(R.id.yun_bt_state);
        versionText.setText(app.getVersion());
        updateManager = UpdateManage.getInstance(getApplicationContext());
        findViewById(R.id.yun_bt_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the OTA controller when the screen goes away and dismisses a dialog that is
        // still showing, so its window does not outlive the activity.
        releaseOta();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
