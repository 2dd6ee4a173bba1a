/*
 * Checks the server for new branding images and, when it reports a new logo version, downloads
 * them into a local logo cache. On start, the check runs at once when the app version is known;
 * while the version is still "default" it polls every three seconds, but only while the session is
 * connected. Bound clients can also call checkUpdate through LocalBinder. UpdateCheckTask fetches
 * the update JSON through FTP on the thread pool and saves it to preferences. It stores the new
 * logo version only after every listed image downloads, and the first finished image opens
 * LogoActivity.
 */
package com.jaltato.huodicar.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.activitys.LogoActivity;
import com.jaltato.huodicar.ftp.FTP;
import com.jaltato.huodicar.ftp.FTPContants;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.update.UpdateManage;
import com.jaltato.huodicar.utils.NetUtils;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.utils.FileUtils;
import com.jaltato.huodicar.views.LoadingDialog;

import java.io.File;

import org.json.JSONObject;

public class UpdateService extends Service {

    /**
     * Message codes handled by handler: one closes the loading dialog, the other re-runs the logo
     * poll.
     */
    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_POLL_LOGO = 10;

    private static final String LOG_TAG = "update";
    private PhoneApplication app;
    private LocalBinder binder;
    private Context context;
    private LoadingDialog dialog;
    private FTP ftp;
    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so checkUpdate
     * starts no second task while one runs.
     */
    private boolean checking;
    private UpdateCheckTask checkTask;
    private SpHelper spHelper;
    /**
     * Reset to false before each image download and set by that download's listener on step 4,
     * then read right after downloadFile returns to judge that single image.
     */
    private boolean logoUpdated;
    private JSONObject updateJson;
    /**
     * Set in onCreate to the parent of the external cache dir plus the logo directory name, ending
     * in "/" so file names can be appended directly.
     */
    private String cachePath;
    /**
     * Taken when the service object is constructed; onPostExecute measures elapsed time from this
     * point.
     */
    private long startTime  = System.currentTimeMillis();
    /**
     * Bound to the main looper, so polling and dialog dismissal run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {

                case MSG_POLL_LOGO:
                    // Re-arms itself every 3 seconds while the version is "default" and the
                    // session is connected; once disconnected, polling stops until the next
                    // onStartCommand. Removing pending messages first keeps only one poll queued.
                    if (app.getVersion().equals("default")) {
                        if (app.session.connected) {
                            removeMessages(MSG_POLL_LOGO);
                            sendEmptyMessageDelayed(MSG_POLL_LOGO, 3 * 1000);
                        }
                    } else {
                        // Once a real version is known, polling ends and a single check runs.
                        checkUpdate();
                    }
                    break;

                case MSG_DISMISS_DIALOG:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Called from onCreate and balanced by unregisterConnectivityReceiver in onDestroy.
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * 监听网络发化广播
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.debug(LOG_TAG, "---broadcast---action = " + action);
            // Only connectivity changes are handled; the state check uses the service context
            // saved in onCreate, not the receiver's argument.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetUtils.checkNetworkState(UpdateService.this.context);
            }
        }
    };

    /**
     * Calls made while a task is running are dropped, not queued. The log line calls
     * restoreDeviceBinding before the guard, so it runs on every call.
     */
    public void checkUpdate() {
        LogUtils.debug(LOG_TAG, "---ChekLogo = " + app.restoreDeviceBinding(app.session.loginId));
        if (checking) {
            return;
        } else {
            checkTask = new UpdateCheckTask();
            // The thread pool executor lets this check run alongside other AsyncTasks instead of
            // waiting on the serial executor.
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // One binder is created lazily and reused for every bind.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        cachePath = context.getExternalCacheDir().getParent() + "/" + FTPContants.logoDirName + "/";
        app = (PhoneApplication) getApplication();
        spHelper = new SpHelper(context);
        registerConnectivityReceiver();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterConnectivityReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Same decision as the MSG_POLL_LOGO case: poll while the version is still "default",
        // otherwise check now.
        if (app.getVersion().equals("default")) {
            if (app.session.connected) {
                handler.removeMessages(MSG_POLL_LOGO);
                handler.sendEmptyMessageDelayed(MSG_POLL_LOGO, 3 * 1000);
            }
        } else {
            checkUpdate();
        }
        // If the system kills the service it is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {

        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns 1 when new logos were stored, 0 when nothing changed
     * or a download failed, and -1 on an exception; progress values are image indexes.
     */
    class UpdateCheckTask extends AsyncTask {


        @Override
        protected Integer doInBackground(Object[] objects) {
            LogUtils.debug(LOG_TAG, "---ChekUpdateThread-----doInBackground---");
            String version = app.getVersion();
            try {
                if (ftp == null) {
                    ftp = new FTP();
                }

                // The same directory, derived from the app version, is used for the JSON and for
                // all four images.
                updateJson = ftp.checkUpdate(UpdateManage.getInstance(context).getRemoteDir(context, null), context);
                LogUtils.debug(LOG_TAG, "---doInBackground--" + (updateJson == null ? "--chek is null--" : updateJson.toString()));
                if (updateJson == null) {
                    return 0;
                }

                // The raw JSON is cached before the version compare, so it reflects the latest
                // server response even when nothing is downloaded.
                app.getSpHelper().putString("sp_json_type", updateJson.toString());

                // Last logo version stored after a full success; "default" until the first one.
                String lodVersion = spHelper.getString("sp_update_app_logo", "default");
                String welcomeBg = updateJson.optString("logo_welcome");
                String bindBg = updateJson.optString("logo_bind_bg");
                String logoIcon = updateJson.optString("logo_icon");
                String carInfoBg = updateJson.optString("logo_car");
                String newLogoVersion = updateJson.optString("logo_version");
                // Example: stored "default", server "3", so caches are cleared and images fetched;
                // if the next check sees "3" again it is skipped. An empty logo_version never
                // triggers downloads.
                if (!TextUtils.isEmpty(newLogoVersion) && !lodVersion.equals(newLogoVersion)) {
                    app.clearCache();
                    app.getSpHelper().putString("sp_json_type", updateJson.toString());
                    // Accumulates failure over all attempted images; an image name missing from
                    // the JSON is skipped and not counted as a failure.
                    boolean downloadFailed = false;
                    if (!TextUtils.isEmpty(welcomeBg)) {
                        logoUpdated = false;

                        ftp.downloadFile(UpdateManage.getInstance(context).getRemoteDir(context, null), welcomeBg, cachePath, FileUtils.welcomeBgFileName, new FTP.DownLoadProgressListener() {

                            @Override
                            public void onDownLoadProgress(int currentStep, String progress, long downProcess, File file) {
                                // Step 4 counts as completion; progress 1 makes onProgressUpdate
                                // open LogoActivity with the welcome image.
                                if (currentStep == 4) {
                                    publishProgress(1);
                                    logoUpdated = true;
                                }
                            }

                        });
                        downloadFailed |= !logoUpdated;
                    }

                    if (!TextUtils.isEmpty(bindBg)) {
                        logoUpdated = false;
                        ftp.downloadFile(UpdateManage.getInstance(context).getRemoteDir(context, null), bindBg, cachePath, FileUtils.bindBgFileName, new FTP.DownLoadProgressListener() {

                            @Override
                            public void onDownLoadProgress(int currentStep, String progress, long downProcess, File file) {

                                if (currentStep == 4) {
                                    publishProgress(2);
                                    logoUpdated = true;
                                }
                            }
                        });
                        downloadFailed |= !logoUpdated;
                    }
                    if (!TextUtils.isEmpty(logoIcon)) {
                        logoUpdated = false;
                        ftp.downloadFile(UpdateManage.getInstance(context).getRemoteDir(context, null), logoIcon, cachePath, FileUtils.iconLogoFileName, new FTP.DownLoadProgressListener() {

                            @Override
                            public void onDownLoadProgress(int currentStep, String progress, long downProcess, File file) {

                                if (currentStep == 4) {
                                    publishProgress(3);
                                    logoUpdated = true;
                                }
                            }
                        });
                        downloadFailed |= !logoUpdated;
                    }
                    if (!TextUtils.isEmpty(carInfoBg)) {
                        logoUpdated = false;
                        ftp.downloadFile(UpdateManage.getInstance(context).getRemoteDir(context, null), carInfoBg, cachePath, FileUtils.carIconFileName, new FTP.DownLoadProgressListener() {

                            @Override
                            public void onDownLoadProgress(int currentStep, String progress, long downProcess, File file) {

                                if (currentStep == 4) {
                                    publishProgress(3);
                                    logoUpdated = true;
                                }
                            }
                        });
                        downloadFailed |= !logoUpdated;
                    }


                    // Only when the last attempted image finished and none failed is the new
                    // version recorded; otherwise the old version stays, so the next check clears
                    // caches and retries every image.
                    if (logoUpdated && !downloadFailed) {

                        // Cleared so this success is not carried into a later run.
                        logoUpdated = false;
                        spHelper.putString("sp_update_app_logo", newLogoVersion);
                        return 1;
                    } else {
                        return 0;
                    }
                }
            } catch (Exception e) {
                // Any FTP or JSON exception lands here with result -1, leaving the stored logo
                // version unchanged.
                LogUtils.i(LOG_TAG, "---ChekUpdateThread-----doInBackground--eorr-" + e.getMessage());

                return -1;
            }

            // Reached when logo_version is empty or equals the stored version.
            return 0;
        }

        @Override
        protected void onPostExecute(Object o) {

            super.onPostExecute(o);
            LogUtils.debug(LOG_TAG, "---ChekUpdateThread-----onPostExecute---resulte = " + o);
            // Cleared on the main thread, which lets the next checkUpdate start a task.
            checking = false;
            // The dialog is dismissed here only when at least 1000 ms have passed since the
            // service was created.
            if (System.currentTimeMillis() - startTime >= 1000) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LogUtils.debug(LOG_TAG, "---ChekUpdateThread-----onPreExecute---");
            // Runs on the thread that called executeOnExecutor, before doInBackground, so checking
            // is already true when checkUpdate returns.
            checking = true;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            LogUtils.debug(LOG_TAG, "---ChekUpdateThread-----onProgressUpdate---values = " + values[0]);
            // Only index 1, the welcome image, opens an activity; FLAG_ACTIVITY_NEW_TASK is
            // required to start one from a service context.
            int index = (int) values[0];
            if (index == 1) {
                Intent intent = new Intent(context, LogoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("path", cachePath + FileUtils.welcomeBgFileName);
                context.startActivity(intent);
            }
        }

    }
}
