/*
 * Shows a dialog that checks the screen-mirroring link when shown, then guides the user through
 * sending a hotspot name and password over Bluetooth and waits for the network result. show() gets
 * a status code from NetControl.connect(), and showState turns it into a title, field visibility
 * and a CheckState; that state decides whether the button just closes the dialog or starts a
 * connection attempt in onClick. Bluetooth and TCP callbacks from NetControl become messages on a
 * main-thread handler, which runs the timeouts, the retries and the final presentation. dismiss()
 * unregisters the listener and drops every pending message, so show() must register again.
 */
package com.jaltato.huodicar.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.net.NetControl;
import com.jaltato.huodicar.net.NetDfind;
import com.jaltato.huodicar.utils.ScreenMirror;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.utils.ToastUtils;

public class DisPlayDialogView extends Dialog implements View.OnClickListener, NetControl.NetControlLissenner {
    public final static int STATE_OFF = 0;
    private final static int MSG_SUCCESS = 1;
    private final static int MSG_SHOW_MESSAGE = 2;
    private final static int MSG_CONNECT_FAILED = 3;
    private final static int MSG_RETRY = 4;
    public final static int STATE_ON = 1;
    /**
     * Static, so every instance shares this retry budget; onClick resets it to 4 on a fresh send,
     * and each MSG_RETRY decrements it before deciding whether to resend.
     */
    public static int retriesLeft = 3;
    /**
     * Also static: it counts reuse-path reconnects in onClick across dialog instances and is never
     * reset in this class, so the reuse path runs at most three times (counts 0, 1 and 2).
     */
    public static int reconnectCount = 0;
    /**
     * Only No_TCP changes what the button does; in every other state onClick just dismisses.
     */
    private enum CheckState {
        SUCCESS,
        NO_BLE,
        NO_WifiAP,
        No_STEAM,
        No_TCP,
        REConnect,
        Connecting
    }

    private View contentView;
    private LayoutInflater inflater;
    private ImageView displayImageAlt, displayImage;
    private EditText ssidEditText, pskEditText;
    private ClickListenerInterface clickListener;
    private Context context;
    private TextView cancelButton, titleView;
    private CheckState checkState = CheckState.Connecting;
    private Activity activity;
    /**
     * Button callback; onclik(1, "") is called only after onClick takes the fresh-send path.
     */
    public interface ClickListenerInterface {

        public void onclik(int code, String value);
    }

    /**
     * The context is cast to Activity because the presentation is started with it, so it must be
     * an Activity or the constructor throws ClassCastException.
     */
    public DisPlayDialogView(Context context) {
        super(context);
        this.context = context;
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);
        initViews();
        setCancelable(true);
        registerNetListener();
    }

    /**
     * Calls setListener on the shared NetControl instance; show() repeats this because dismiss()
     * sets the listener to null.
     */
    private void registerNetListener() {
        NetControl.getInstance().setListener(this);
    }

    private void initViews() {
        contentView = inflater.inflate(R.layout.display_dialog, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);
        cancelButton = contentView.findViewById(R.id.dialog_cancel_btn);
        cancelButton.setOnClickListener(this);
        displayImage = contentView.findViewById(R.id.display_image);
        ssidEditText = contentView.findViewById(R.id.edit_wifissid);
        pskEditText = contentView.findViewById(R.id.edit_wifipsk);
        titleView = contentView.findViewById(R.id.dialog_title);
        displayImageAlt = contentView.findViewById(R.id.display_image);

    }

    /**
     * Created in onCreate, which Dialog runs during the first show(), so showState, onClick and
     * the retry handler must not run before the dialog has been shown.
     */
    private SpHelper spHelper;

    /**
     * Maps a connect() status to the UI: 0 starts the presentation and closes, 1 and 2 hide the
     * input fields and leave a state whose button only dismisses, and 3, 4 and 5 show the fields
     * and set No_TCP so the button submits them. Any other value leaves Connecting, so the button
     * dismisses.
     */
    private void showState(int status) {
        cancelButton.setText("确定");
        String ssid = spHelper.getString("sp_screen_ssid", "");
        String pks = spHelper.getString("sp_screen_pks", "");
        // Saved credentials are filled in only when non-empty, so typed text stays when nothing
        // was stored.
        if (!TextUtils.isEmpty(ssid)) {
            ssidEditText.setText(ssid);
        }
        if (!TextUtils.isEmpty(pks)) {
            pskEditText.setText(pks);
        }
        checkState = CheckState.Connecting;
        if (status == 0) {
            ScreenMirror.getInstance().showPresentation(activity);
            setTitleText("开始投屏");
            checkState = CheckState.SUCCESS;
            // dismiss() also clears the handler and the listener, so the success path cancels all
            // pending timeouts.
            dismiss();
        } else if (status == 1) {
            setTitleText("蓝牙未连接");
            pskEditText.setVisibility(View.GONE);
            ssidEditText.setVisibility(View.GONE);
            checkState = CheckState.NO_BLE;
        } else if (status == 2) {
            setTitleText("请先打开热点\n注意热点名称和密码的字符不要超过8位");
            pskEditText.setVisibility(View.GONE);
            ssidEditText.setVisibility(View.GONE);
            checkState = CheckState.NO_WifiAP;
        } else if (status == 4) {
            setTitleText("连接中..");
            pskEditText.setVisibility(View.VISIBLE);
            ssidEditText.setVisibility(View.VISIBLE);
            checkState = CheckState.No_TCP;
            cancelButton.setText("重新连接");
        } else if (status == 3) {
            checkState = CheckState.No_TCP;
            pskEditText.setVisibility(View.VISIBLE);
            ssidEditText.setVisibility(View.VISIBLE);
            checkState = CheckState.No_TCP;
            // With no server address known, the button offers a first connect; otherwise the title
            // shows connecting and the button offers a reconnect.
            if (TextUtils.isEmpty(NetDfind.serverIp)) {
                setTitleText("投屏连接,确认热点已经打开");
                cancelButton.setText("连接");
            } else {
                setTitleText("连接中...");
                cancelButton.setText("重新连接");
            }
        } else if (status == 5) {
            setTitleText("连接失败,确认热点是否打开");
            pskEditText.setVisibility(View.VISIBLE);
            ssidEditText.setVisibility(View.VISIBLE);
            cancelButton.setText("重新连接");
            checkState = CheckState.No_TCP;
        }
    }

    /**
     * Bound to the main looper, so all UI changes below run on the main thread whatever thread
     * NetControl calls back on; super.dispatchMessage runs first, then the message is handled
     * here.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            int what = msg.what;
            if (MSG_SUCCESS == what) {
                showState(0);
            } else if (MSG_SHOW_MESSAGE == what) {
                String message = (String) msg.obj;
                setTitleText(message);
                pskEditText.setVisibility(View.VISIBLE);
                ssidEditText.setVisibility(View.VISIBLE);
                cancelButton.setText("连接");
                checkState = CheckState.No_TCP;
                ssidEditText.setText("");
                pskEditText.setText("");
                if (displayImage != null) {
                    if (ScreenMirror.getInstance().isDisplaying()) {
                        displayImage.setSelected(true);
                    } else {
                        displayImage.setSelected(false);
                    }
                }
            } else if (MSG_CONNECT_FAILED == what) {
                showState(5);
            }else if (MSG_RETRY==what){
                retriesLeft--;
                if (retriesLeft<=0){
                    return;
                }
                String ssid = spHelper.getString("sp_screen_ssid", "");
                String pks = spHelper.getString("sp_screen_pks", "");
                // Uses the stored credentials, not the fields, so a retry resends what the last
                // accepted send saved.
                if (!TextUtils.isEmpty(ssid)&&!TextUtils.isEmpty(pks)){
                    boolean retry=  BleCTools.getInstance(context).sendWifiConfig(ssid,pks);
                    // A resend the Bluetooth layer accepts restarts the 20-second failure timeout
                    // from now.
                    if (retry){
                        handler.removeMessages(MSG_CONNECT_FAILED);
                        handler.sendEmptyMessageDelayed(MSG_CONNECT_FAILED,20000);
                    }
                }
            }
        }
    };

    @Override
    public void UDPEvent(int what, int code) {

    }

    /**
     * Only event 181 is handled: code 1 cancels the timeout and the retries, code 0 cancels them
     * and reports failure after one second, and code 2 schedules a retry in three seconds,
     * replacing any pending one.
     */
    @Override
    public void BleEvent(int what, int code) {
        if (what == 181) {
            if (code == 1) {
                handler.removeMessages(MSG_CONNECT_FAILED);
                handler.removeMessages(MSG_RETRY);
            } else if (code == 0) {
                handler.removeMessages(MSG_CONNECT_FAILED);
                handler.removeMessages(MSG_RETRY);
                handler.sendEmptyMessageDelayed(MSG_CONNECT_FAILED, 1000);


            }else if (code==2){
                handler.removeMessages(MSG_RETRY);
                handler.sendEmptyMessageDelayed(MSG_RETRY, 3000);
            }
        }
    }

    /**
     * Event 176 with code 1 leads to success after 50 ms, and removeMessages keeps only one
     * success pending; any other code of 176, and codes 0 and -1 of 193, post a failure title
     * through MSG_SHOW_MESSAGE.
     */
    @Override
    public void TCPEvent(int what, int code) {
        if (what == 176) {
            if (code == 1) {
                //成功
                handler.removeMessages(MSG_SUCCESS);
                handler.sendEmptyMessageDelayed(MSG_SUCCESS, 50);
            } else {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_MESSAGE, "连接失败"), 50);
            }
        }
        if (what == 193) {
            if (code == 0) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_MESSAGE, "连接地址错误"), 50);
            } else if (code == -1) {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_MESSAGE, "连接错误"), 50);
            }
        }
    }

    /**
     * Clearing the listener and every handler message stops a late callback or the 20-second
     * timeout from acting on a closed dialog; the indicator's selected state then mirrors
     * ScreenMirror's displaying flag.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        NetControl.getInstance().setListener(null);
        handler.removeCallbacksAndMessages(null);
        if (displayImage != null) {
            if (ScreenMirror.getInstance().isDisplaying()) {
                displayImage.setSelected(true);
            } else {
                displayImage.setSelected(false);
            }
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
    }

    /**
     * ww and wh are fractions of the screen width and height, and zero or negative values pick 0.8
     * and 0.5. Example: on a 1080 px wide screen, ww 0 gives 864 px and ww 0.9 gives 972 px.
     */
    public void setDialogSize(float ww, float wh) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (ww <= 0) {
            wl.width = (int) (dm.widthPixels * 0.8); // 设置宽度
        } else {
            wl.width = (int) (dm.widthPixels * ww); // 设置宽度
        }
        if (wh <= 0) {
            wl.height = (int) (dm.heightPixels * 0.5); // 设置高度
        } else {
            wl.height = (int) (dm.heightPixels * wh); // 设置高度
        }

        window.setAttributes(wl);
    }

    public void setClickListener(ClickListenerInterface cl) {
        this.clickListener = cl;
    }

    /**
     * Replaces the image that dismiss() and MSG_SHOW_MESSAGE mark as selected, so an outside view
     * can show the mirroring state.
     */
    public void setDisplayImage(ImageView displayImage) {
        this.displayImage = displayImage;
    }

    public void setTitleText(String txt) {
        if (txt != null && titleView != null) {
            titleView.setText(txt);
        }
    }

    /**
     * In the No_TCP path the input is checked, then either the saved session is reused or a fresh
     * Bluetooth send arms the 20-second failure timeout and a 3-second retry.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_cancel_btn) {
            if (checkState != CheckState.No_TCP) {
                dismiss();
                return;
            } else if (checkState == CheckState.No_TCP) {
                String ssid = ssidEditText.getText().toString();
                String pks = pskEditText.getText().toString();
                if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(pks)) {
                    ToastUtils.Companion.showToast(context, "热点名称和密码不能为空", Gravity.CENTER);
                    return;
                }
                // The combined length limit is 16 characters: a name of 9 plus a password of 8
                // gives 17 and is rejected.
                if (ssid.length() + pks.length() > 16) {
                    ToastUtils.Companion.showToast(context, "热点名称和密码不要超过8位", Gravity.CENTER);
                    return;
                }
                String lastIp = spHelper.getString("sp_screen_ip", "");
                String lastssid = spHelper.getString("sp_screen_ssid", "");
                String lastpks = spHelper.getString("sp_screen_pks", "");
                // Reuse path: a saved server IP with unchanged credentials connects straight to
                // that IP and resends the config under a 20-second failure timeout; it returns
                // before the click listener is called.
                if (!TextUtils.isEmpty(lastIp) && ssid.equals(lastssid) && pks.equals(lastpks) && reconnectCount<=2) {
                    BleCTools.getInstance(context).sendWifiConfig(ssid, pks);
                    reconnectCount++;
                    NetDfind.serverIp = lastIp;
                    setTitleText("正在连接中...");
                    cancelButton.setText("重新连接");
                    ToastUtils.Companion.showToast(context, "开始连接", Gravity.CENTER);
                    NetControl.getInstance().connectHost(lastIp);
                    BleCTools.getInstance(context).sendWifiConfig(ssid, pks);
                    handler.removeMessages(MSG_CONNECT_FAILED);
                    handler.sendEmptyMessageDelayed(MSG_CONNECT_FAILED, 20000);
                    return;
                }
                // The result of sendWifiConfig decides the path: only an accepted send saves the
                // credentials, resets retriesLeft and arms the timers.
                boolean isone = BleCTools.getInstance(context).sendWifiConfig(ssid, pks);
                if (isone) {
                    retriesLeft = 4;
                    spHelper.putString("sp_screen_ssid", ssid);
                    spHelper.putString("sp_screen_pks", pks);
                    setTitleText("连接中...");
                    cancelButton.setText("重新连接");
                    ToastUtils.Companion.showToast(context, "开始连接", Gravity.CENTER);
                    handler.removeMessages(MSG_CONNECT_FAILED);
                    handler.sendEmptyMessageDelayed(MSG_CONNECT_FAILED, 20000);
                    handler.removeMessages(MSG_RETRY);
                    handler.sendEmptyMessageDelayed(MSG_RETRY, 3000);
                } else {
                    setTitleText("连接失败\n请检查蓝牙是否连接");
                }
            }
            // Reached only from the fresh-send path, whether or not the send was accepted, since
            // every other branch returns earlier.
            if (clickListener != null) {
                clickListener.onclik(1, "");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spHelper = new SpHelper(context);
    }

    /**
     * super.show() comes first because on the first show it runs onCreate, which creates the
     * spHelper that showState reads.
     */
    @Override
    public void show() {
        super.show();
        registerNetListener();
        int status = NetControl.getInstance().connect();
        showState(status);
    }






}
