/*
 * Manages one TCP link to a screen-mirroring server and a UDP streaming helper, with BLE messages
 * supplying the server address. Each connection attempt runs through LinkThread, a polling state
 * machine that calls TCPTools.connect and then waits for the TCP callback to mark success, or
 * times out. After success, a timer sends a heartbeat frame every 3 s, and the screen size goes
 * out as a request frame. Incoming TCP frames are checked for header, server id and XOR checksum
 * before their id and result reach the listener, and a request result of 1 starts UDP. init must
 * run first, since it creates the TCP and UDP helpers that connect, sendStream and the callbacks
 * use.
 */
package com.jaltato.huodicar.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.ByteUtils;
import com.jaltato.huodicar.utils.ScreenMirror;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.views.DisPlayDialogView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class NetControl {
    /**
     * When a BLE message carries this text instead of a host address, bleListener reports state 2
     * and does not connect.
     */
    public static final String RESEND = "resend";
    private static final String LOG_TAG = "net";
    /**
     * Created lazily by getInstance and cleared by release, so the next getInstance builds a fresh
     * object that needs init again.
     */
    private static NetControl instance;
    private Context context;
    private TCPTools tcpTools;
    public UDPTools udpTools;
    /**
     * Six-byte heartbeat frame, allocated on the first timer tick and then reused by every tick.
     */
    private byte[] sendBuffer;
    private LinkThread linkThread;
    private NetControlLissenner listener;
    private Timer timer;
    private TimerTask timerTask;

    private SpHelper spHelper;
    /**
     * Runs on the main thread. Message 1 is posted 2 s after the TCP run stops while an address is
     * known; it creates the link thread if needed and restarts the state machine from start.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                if (linkThread == null) {
                    linkThread = new LinkThread();
                    linkThread.start();
                }
                linkThread.restartLink();
            }
        }
    };

    /**
     * Sleeps 500 ms per loop and advances one state per tick: start, link, waitLink, then
     * linkSuccess (set by the TCP callback) and normal, or linkError, one retry, then over. In
     * normal and over it blocks in wait() until restartLink or stopLink notifies it.
     */
    private class LinkThread extends Thread {
        private boolean looping = true;
        private int linkTimes = 0;
        private boolean linked;
        private long lastTime = 0;
        /**
         * waitLink gives up after 10 s without the success callback and moves to linkError.
         */
        private long timeoutMillis = 10 * 1000;
        private LinkState linkState = LinkState.start;
        /**
         * Cleared while processLinkState executes and set again afterwards; run calls
         * processLinkState only while it is true.
         */
        private volatile boolean running = true;

        private LinkState getLinkState() {
            return linkState;
        }


        /**
         * Example with linkTimes 0: a timeout in waitLink leads to linkError, which raises
         * linkTimes to 1 and goes back to start. A second failure finds linkTimes 1, resets it to
         * 0 and ends in over. That gives two connect attempts per restart.
         */
        private void processLinkState() {
            running = false;
            switch (getLinkState()) {
                case start:
                    linked = false;
                    setLinkState(LinkState.link);
                    LogUtils.info(LOG_TAG, "正在尝试连接服务器?=" + NetDfind.serverIp);
                    break;
                case link:
                    if (TextUtils.isEmpty(NetDfind.serverIp)) {
                        lastTime = 0;
                        LogUtils.i(LOG_TAG, "host is null null");
                        setLinkState(LinkState.linkError);
                    } else {
                        linked = false;
                        lastTime = System.currentTimeMillis();
                        // The state is set to waitLink before connect so that a success callback
                        // arriving during or right after connect, which sets linkSuccess, is not
                        // overwritten by this step.
                        setLinkState(LinkState.waitLink);
                        tcpTools.connect(NetDfind.serverIp, NetDfind.serverPort);
                    }
                    break;
                case waitLink:
                    linked = false;
                    if (System.currentTimeMillis() - lastTime > timeoutMillis) {
                        // The state is read again before the move to linkError, because the TCP
                        // callback sets it from another thread.
                        if (getLinkState() == LinkState.waitLink) {
                            lastTime = 0;
                            LogUtils.i(LOG_TAG, "连接超时");
                            setLinkState(LinkState.linkError);
                        }
                    }
                    break;
                case linkError:
                    LogUtils.i(LOG_TAG, "连接失败,重新连接 linkTimes=" + linkTimes);
                    linked = false;
                    if (linkTimes < 1) {
                        linkTimes++;
                        lastTime = System.currentTimeMillis();
                        setLinkState(LinkState.start);
                    } else {
                        LogUtils.i(LOG_TAG, "连接失败，超过重连次数,linkTimes=" + linkTimes);
                        linkTimes = 0;
                        setLinkState(LinkState.over);
                    }
                    break;
                case linkSuccess:
                    LogUtils.info(LOG_TAG, "服务器连接成功");
                    linkTimes = 0;
                    linked = true;
                    lastTime = System.currentTimeMillis();
                    setLinkState(LinkState.normal);
                    break;
                case normal:
                    linked = true;
                    lastTime = System.currentTimeMillis();
                    // Blocks here while connected. lastTime is refreshed first, and the thread
                    // does nothing more until restartLink or stopLink wakes it.
                    waitThread();
                    break;
                case over:
                    linked = false;
                    // After both attempts fail, the thread parks until restartLink or stopLink.
                    waitThread();
                    break;

            }
            running = true;
        }

        private void wakeThread() {
            // Notifies only when the thread is parked in waitThread (WAITING). While it sleeps
            // between ticks, the state set by the caller is picked up on the next 500 ms poll.
            if (this.getState() == State.WAITING) {
                synchronized (this) {
                    this.notify();
                }
            }
        }

        private void waitThread() {
            synchronized (this) {
                try {
                    // Waits on the thread's own monitor, which is the same lock wakeThread
                    // notifies. An interrupt is logged and the loop goes on.
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void setLinkState(LinkState linkState) {
            this.linkState = linkState;
            LogUtils.info(LOG_TAG, "连接状态：" + linkState.name());
        }

        public void stopLink() {
            // The loop ends after the current tick, and the wake lets a parked thread reach that
            // check.
            looping = false;
            wakeThread();
        }

        public void restartLink() {
            // Ignored while no server address is set. Otherwise it clears the retry count and
            // wakes a thread parked in normal or over so it runs from start.
            if (TextUtils.isEmpty(NetDfind.serverIp)) {
                LogUtils.i(LOG_TAG, "---createLink fail IP is null---");
                return;
            }
            looping = true;
            linkTimes = 0;
            linked = false;
            setLinkState(LinkState.start);
            wakeThread();
        }

        @Override
        public void run() {
            super.run();
            while (looping) {
                // An interrupt seen between ticks ends the thread.
                if (isInterrupted()) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (running) {
                    processLinkState();
                }
            }
        }
    }

    private TCPTools.ITcpCallBack tcpCallBack = new TCPTools.ITcpCallBack() {
        @Override
        public void onTCPReceiveDatas(byte[] vDatas) {
            // Every received chunk goes to parseTcpData, which treats it as one whole frame.
            parseTcpData(vDatas);
        }

        @Override
        public void onTCPRunState(TCPRunStateEnum vValue, TCPLinkErrorEnum error) {
            LogUtils.info(LOG_TAG, "----onTCPRunState----vValue = " + vValue + ",error = " + error);
            // On success: reset the dialog reconnect count, save the address under "sp_screen_ip",
            // mark linkSuccess, send the screen size and start the heartbeat. startHeartbeat does
            // nothing if the timer already exists.
            if (vValue == TCPRunStateEnum.OPEN_SUCCESS) {
                DisPlayDialogView.reconnectCount = 0;
                if (!TextUtils.isEmpty(NetDfind.serverIp)) {
                    spHelper.putString("sp_screen_ip", NetDfind.serverIp);
                }
                linkThread.setLinkState(LinkState.linkSuccess);
                sendScreenSize();
                startHeartbeat();
            } else if (vValue == TCPRunStateEnum.RUN_STOPED) {
                if (!TextUtils.isEmpty(NetDfind.serverIp)) {
                    // Any pending retry is replaced, so repeated stops lead to one reconnect 2 s
                    // later.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 2000);
                }
            } else {
                // Any other state is a failure. UDP sending stops, and the listener gets connect
                // result 0 for a bad address or port and -1 for any other error.
                if (udpTools != null)
                    udpTools.stopSending();
                if (error == TCPLinkErrorEnum.ERROR_IPORPORT) {
                    if (listener != null) {
                        listener.TCPEvent(NetDfind.TCPDfind.Server_ID_connect_result, 0);
                    }
                } else {
                    if (listener != null) {
                        listener.TCPEvent(NetDfind.TCPDfind.Server_ID_connect_result, -1);
                    }
                }
            }
        }
    };

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // Nulled so that a later startHeartbeat can create a new timer.
            timer = null;
        }
    }


    public static byte xorChecksum(byte[] data, int start, int len) {
        byte vValue = 0;
        // Returns 0 when the range is invalid: negative start, len of 0 or less, or a range past
        // the end. Example: 7D 0A 00 00 00 XORs to 0x77.
        if (start >= 0 && len > 0 && (data.length - start) >= len) {
            for (int i = start; i < start + len; i++) {
                vValue ^= data[i];
            }
        }
        return vValue;
    }

    private void handleTcpEvent(int vId, int vRel) {
        // Masks both to 0..255 so that signed frame bytes compare correctly with ids such as 0xb0.
        final int id = vId & 0xff;
        final int rel = vRel & 0xff;
        LogUtils.info(LOG_TAG, "****TCPHandEvent*** id = " + id + ",rel = " + rel);
        if (id == NetDfind.TCPDfind.Server_ID_request_result && rel == 1) {
            // A request result of 1 starts UDP before the listener hears of it.
            udpTools.connect();
        }
        if (listener != null) {
            listener.TCPEvent(id, rel);
        }
    }

    public static NetControl getInstance() {
        // Creates the shared instance on first use; the caller must still call init on it.
        if (instance == null) {
            instance = new NetControl();
        }
        return instance;
    }

    /**
     * 获取wifi热点名称(type为0)或密码
     */
    private static String getWifiApField(Context context, int type) {
        // Scans the hotspot configuration's declared fields for SSID and preSharedKey. Type 0
        // returns the SSID, and any other type returns the key. The result is null when there is
        // no configuration or no field was read, and a null field value throws inside the try and
        // is logged.
        WifiConfiguration mWifiConfig = getWifiConfiguration(context);
        String ssid = null, pwd = null;
        if (mWifiConfig != null) {
            Field[] fields = mWifiConfig.getClass().getDeclaredFields();
            if (fields != null) {
                LogUtils.i(LOG_TAG, "getWIFISSIDNew()-->field size:" + fields.length);
                for (Field field : fields) {
                    LogUtils.i(LOG_TAG, "getWIFISSIDNew()-->field name:" + field.getName());
                    try {
                        if (field.getName().equals("SSID")) {
                            ssid = field.get(mWifiConfig).toString();
                            LogUtils.i(LOG_TAG, "AP SSI = " + ssid);
                            continue;
                        }
                        if (field.getName().equals("preSharedKey")) {
                            pwd = field.get(mWifiConfig).toString();
                            LogUtils.i(LOG_TAG, "AP pwd = ******");
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.i(LOG_TAG, "getWIFISSIDNew()-->error:" + e.getMessage());
                    }
                }
            } else {
                LogUtils.i(LOG_TAG, "getWIFISSIDNew()-->: is fields null");
            }
        } else {
            LogUtils.i(LOG_TAG, "getWIFISSIDNew()-->: is mWifiConfig null");
        }
        if (type == 0) {
            return ssid;
        }
        return pwd;
    }

    /**
     * 获取wifi热点密码
     */
    public static String getWifiApPsk(Context context) {
        String pwd;
        try {
            // Falls back to the configuration's public preSharedKey field when the reflective scan
            // gives an empty result.
            pwd = getWifiApField(context, 1);
            if (!TextUtils.isEmpty(pwd)) return pwd;
            WifiConfiguration mWifiConfig = getWifiConfiguration(context);
            if (mWifiConfig != null) {
                return mWifiConfig.preSharedKey;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---getWifiApPsk--erorr---" + e.getMessage());
        }
        return null;
    }

    /**
     * 获取wifi热点名称
     */
    public static String getWifiApSsid(Context context) {
        String ssid;
        try {
            // Falls back to the public SSID field when the reflective scan gives an empty result.
            ssid = getWifiApField(context, 0);
            if (!TextUtils.isEmpty(ssid)) return ssid;
            WifiConfiguration mWifiConfig = getWifiConfiguration(context);
            if (mWifiConfig != null) {
                return mWifiConfig.SSID;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---getWifiApSSID--erorr---" + e.getMessage());
        }
        return null;
    }

    /**
     * 获取ap热点配置
     */
    public static WifiConfiguration getWifiConfiguration(Context context) {
        WifiConfiguration configuration;
        try {
            // Calls WifiManager.getWifiApConfiguration through reflection; any exception yields
            // null.
            WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            Method localMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            localMethod.setAccessible(true);
            configuration = (WifiConfiguration) localMethod.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i(LOG_TAG, "---erorr--getWifiConfiguration--" + e.getMessage());
            configuration = null;
        }
        return configuration;
    }

    private void parseTcpData(byte[] vDatas) {
        // A frame needs at least 6 bytes, header 0x7D and server id 0x0B at bytes 0–1, the event
        // id at byte 2, the result at byte 5, and a final byte equal to the XOR of all bytes
        // before it.
        if (vDatas.length >= 6 && vDatas[0] == NetDfind.TCPDfind.Header_ && vDatas[1] == NetDfind.TCPDfind.Server_ID) {
            // Both sides are masked so that the comparison is between unsigned values.
            int check = xorChecksum(vDatas, 0, vDatas.length - 1) & 0xff;
            if (check == (vDatas[vDatas.length - 1] & 0xff)) {
                handleTcpEvent(vDatas[2], vDatas[5]);
            } else {
                LogUtils.i(LOG_TAG, "--parserTCPData cheak fail---*" + check);
            }
        } else {
            LogUtils.i(LOG_TAG, "--parserTCPData head or tail fail---" +
                    ByteUtils.bytesToHexSpaced(vDatas));
        }
    }

    private void startHeartbeat() {
        // The timer is created only once. The first beat goes at 1 s and then every 3 s on the
        // timer thread. The frame is header, client id, command 0 and length 0, giving 7D 0A 00 00
        // 00 77.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (sendBuffer == null) {
                        sendBuffer = new byte[6];
                    }
                    if (tcpTools.isConnected()) {
                        sendBuffer[0] = NetDfind.TCPDfind.Header_;
                        sendBuffer[1] = NetDfind.TCPDfind.Client_ID;
                        sendBuffer[2] = 0;
                        sendBuffer[3] = 0;
                        sendBuffer[4] = 0;
                        byte checkSum = xorChecksum(sendBuffer, 0, sendBuffer.length - 1);
                        sendBuffer[5] = (byte) checkSum;
                        tcpTools.send(sendBuffer);
                        LogUtils.info(LOG_TAG, "--Hearder is send tcp --" + ByteUtils.bytesToHexSpaced(sendBuffer));
                    } else {
                        LogUtils.i(LOG_TAG, "--Hearder is fail tcp is disconnct--" +
                                ByteUtils.bytesToHexSpaced(sendBuffer));
                    }
                }
            };
            timer.schedule(timerTask, 1000, 3000);
        }
    }
    /*********************************
     * 对外接口
     ***************************************/
    public int connect() {
        if (!checkWifi(context)) {
            return NetDfind.ControlStateLinsenner.Control_State_NO_WifiAP;
        }
        // When already connected, it returns SUCCESS if UDP is streaming. Otherwise it sends the
        // screen size again to request a stream and returns No_STEAM.
        if (tcpTools.isConnected()) {
            if (udpTools.isStreaming())
                return NetDfind.ControlStateLinsenner.Control_State_SUCCESS;
            sendScreenSize();
            return NetDfind.ControlStateLinsenner.Control_State_No_STEAM;
        }
        // Without a BLE link no address can arrive, so it returns NO_BLE.
        if (!BleCTools.getInstance(context).isConnected()) {
            return NetDfind.ControlStateLinsenner.Control_State_NO_BLE;
        }
        if (BleCTools.getInstance(context).isConnected()) {
            // Registers bleListener so that an address received over BLE triggers connectHost.
            BleCTools.getInstance(context).setNetListener(bleListener);
        }
        String hostIp = NetDfind.serverIp;
        if (hostIp != null) {
            connectHost(hostIp);
        }
        // The attempt runs asynchronously, so No_TCP is returned and the outcome comes through the
        // listener.
        return NetDfind.ControlStateLinsenner.Control_State_No_TCP;
    }

    public void sendStream(int cmdId, byte[] data) {
        if (tcpTools.isConnected()) {
            // Frame: header, client id, command, 16-bit big-endian payload length, payload, XOR
            // checksum, 6 + n bytes in all. A length above 65535 keeps only its low 16 bits.
            // Nothing is sent while disconnected.
            byte[] sendData = new byte[5 + data.length + 1];
            sendData[0] = NetDfind.TCPDfind.Header_;
            sendData[1] = NetDfind.TCPDfind.Client_ID;
            sendData[2] = (byte) cmdId;
            int len = data.length;
            sendData[3] = (byte) ((len >> 8) & 0xff);
            sendData[4] = (byte) (len & 0xff);
            System.arraycopy(data, 0, sendData, 5, len);
            sendData[sendData.length - 1] = xorChecksum(sendData, 0, sendData.length - 1);
            tcpTools.send(sendData);
        } else {
            LogUtils.i(LOG_TAG, "--QusetStream is fail tcp is disconnct--");
        }
    }

    public void init(Context context) {
        // The helpers are created only once; later calls replace only the context and spHelper.
        this.context = context;
        if (tcpTools == null) {
            tcpTools = new TCPTools();
            tcpTools.setCallBack(tcpCallBack);
        }
        if (udpTools == null) {
            udpTools = new UDPTools();
            udpTools.setCallBack(udpCallBack);
        }
        if (BleCTools.getInstance(this.context).isConnected()) {
            BleCTools.getInstance(this.context).setNetListener(bleListener);
        }
        spHelper = new SpHelper(this.context);
    }

    public void release() {
        // Drops any pending reconnect message before closing the TCP link.
        handler.removeCallbacksAndMessages(null);
        if (tcpTools != null) {
            tcpTools.close();
            tcpTools = null;
        }
        if (udpTools != null) {
            udpTools.stopSending();
            udpTools = null;
        }
        if (linkThread != null) {
            // The thread exits after its current tick; the linkThread field itself is kept.
            linkThread.stopLink();
        }
        stopTimer();
        BleCTools.getInstance(context).setNetListener(null);
        // Clearing the address makes restartLink and the state machine refuse to connect until
        // connectHost sets a new one.
        NetDfind.serverIp = null;
        instance = null;
    }

    public void setListener(NetControlLissenner listener) {
        this.listener = listener;
    }

    public void sendScreenSize() {
        // Width and height each go out as 16-bit big-endian. Example: 1920x1080 gives 07 80 04 38.
        byte[] data = new byte[4];
        data[0] = (byte) ((ScreenMirror.getInstance().width >> 8) & 0xFF);
        data[1] = (byte) (ScreenMirror.getInstance().width & 0xFF);
        data[2] = (byte) ((ScreenMirror.getInstance().height >> 8) & 0xFF);
        data[3] = (byte) (ScreenMirror.getInstance().height & 0xFF);
        sendStream(NetDfind.TCPDfind.Client_ID_request, data);
    }

    /***************************
     * 连接服务器
     ****************************/
    public void connectHost(String host) {
        // A null host keeps the current address.
        if (host != null)
            NetDfind.serverIp = host;
        if (linkThread == null) {
            linkThread = new LinkThread();
            linkThread.start();
        }
        linkThread.restartLink();
    }

    public static boolean checkWifi(Context context) {
        // Returns true for any context, so connect never returns NO_WifiAP.
        return true;
    }

    private enum LinkState {
        start, link, waitLink, linkError, linkSuccess, normal, over
    }


    /**
     * BleEvent states from bleListener: 0 means ignored because TCP is up or the message is empty,
     * 1 means connecting to the received address, and 2 means a resend request.
     */
    public interface NetControlLissenner {
        void BleEvent(int vCmd, int vState);

        void UDPEvent(int vCmd, int vState);

        void TCPEvent(int vCmd, int vState);
    }

    private UDPTools.IUDPCallBack udpCallBack = new UDPTools.IUDPCallBack() {
        @Override
        public void onUDPRunState(int vCmd, int vValue) {
            if (listener != null) {
                // UDP state changes are passed to the listener unchanged.
                listener.UDPEvent(vCmd, vValue);
            }
        }
    };

    private BleCTools.BleNetLissenner bleListener = new BleCTools.BleNetLissenner() {
        @Override
        public void onBleNetMsg(int vCmd, String vMsg) {
            LogUtils.info(LOG_TAG, "****onBleNetMsg**** id = " + vCmd + ",msg = " + vMsg + ",tcp connnect = " + tcpTools.isConnected());
            // When TCP is already up or the message is empty, the message is not used and the
            // listener gets state 0.
            if (tcpTools.isConnected() || TextUtils.isEmpty(vMsg)) {
                if (listener != null) {
                    listener.BleEvent(vCmd, 0);
                }
                return;
            }
            if (vMsg.equals(RESEND)) {
                if (listener != null) {
                    listener.BleEvent(vCmd, 2);
                }
            } else {
                // Any other text is taken as the server address.
                connectHost(vMsg);
                if (listener != null) {
                    listener.BleEvent(vCmd, 1);
                }
            }
        }
    };

}
