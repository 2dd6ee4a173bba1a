/*
 * Keeps the app's JT808 TCP links to the platform open and talking. The nested TcpManager owns the
 * sockets, with one reader thread per link and one shared sender thread. It reports each open,
 * close and checksum-checked frame to the service through ITcpManagerCallBack. From those
 * callbacks the service frames outgoing beans with a shared 16-bit serial and the terminal number,
 * runs the register, authenticate and heartbeat sequence, and turns platform messages and link
 * states into app-local broadcasts. Callbacks run on reader threads, heartbeats on a Timer thread
 * and client messages on the main thread, so shared state sits behind locks, volatile fields or
 * concurrent maps.
 */
package com.jaltato.unistepnet.main;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.jaltato.huodicar.common.ServerSettings;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.unistepnet.JT808.bean.BaseBean;
import com.jaltato.unistepnet.JT808.bean.P_Callback;
import com.jaltato.unistepnet.JT808.bean.P_EventSet;
import com.jaltato.unistepnet.JT808.bean.P_PhoneBookSet;
import com.jaltato.unistepnet.JT808.bean.P_PlatformCancleOrder;
import com.jaltato.unistepnet.JT808.bean.P_Register_Answer;
import com.jaltato.unistepnet.JT808.bean.T_DriverAnswerOrder;
import com.jaltato.unistepnet.JT808.bean.T_EventReport;
import com.jaltato.unistepnet.JT808.bean.T_HeartBeat;
import com.jaltato.unistepnet.JT808.bean.T_OrderFinishEnsure;
import com.jaltato.unistepnet.JT808.bean.T_Register;
import com.jaltato.unistepnet.JT808.bean.T_Sendtoken;
import com.jaltato.unistepnet.JT808.comm.common.BaseMessageBean;
import com.jaltato.unistepnet.JT808.common.BcdUtil;
import com.jaltato.unistepnet.JT808.common.IpInfo;
import com.jaltato.unistepnet.JT808.protocol.Jtt808DataHead;
import com.jaltato.unistepnet.JT808.protocol.ProtocolPacket;
import com.jaltato.unistepnet.JT808.tcp.ITcpManage;
import com.jaltato.unistepnet.JT808.tcp.ITcpManagerCallBack;
import com.jaltato.unistepnet.JT808.tcp.TCPLinkErrorEnum;
import com.jaltato.unistepnet.JT808.tcp.TCPRunStateEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's JT808 link service. Screens open link 0 through the static tcpClient; on each open link
 * the service registers (0x0100), authenticates with the token of the 0x8100 answer (0x0102) and
 * then sends a heartbeat (0x0002) every 30 s. It is the service end of the client library's
 * broadcasts: "Com.NETLink.Protocol.Client" messages go out on the link, and the platform messages
 * ClientReceiveManage routes come back as "Com.NETLink.Protocol.Server" broadcasts, each with a
 * BaseMessageBean as the "object" extra.
 */
public class LinkService extends Service implements ITcpManagerCallBack {
    private static final String TAG = "LinkService";
    public static final String ACTION_CLIENT = "Com.NETLink.Protocol.Client";
    public static final String ACTION_SERVER = "Com.NETLink.Protocol.Server";
    /**
     * Heartbeat period; the first beat also waits this long after authentication succeeds.
     */
    private static final long HEARTBEAT_MILLIS = 30 * 1000;

    /** Each link by socket id; linkState is 1 while its socket is open, 0 otherwise. */
    public static Map<Integer, IpInfo> ipInfoMap = new ConcurrentHashMap<>();
    /** The terminal's number (the session's token): the phone number of every header. */
    public static String token;
    /** Links that failed to open, register or authenticate since the last authentication. */
    public static int retryCount = 0;
    /** The one TCP manager of every link. */
    public static final TcpManager tcpClient = new TcpManager();

    /**
     * Last serial used, shared by every link and every instance, so serials keep rising across
     * links.
     */
    private static int serialNumber = 0;

    private final LinkBinder binder = new LinkBinder();
    /**
     * Heartbeat task per socket id, guarded by locking the map itself: reader-thread callbacks and
     * onDestroy both change it.
     */
    private final Map<Integer, TimerTask> heartbeats = new HashMap<>();
    /**
     * Made on the first successful authentication and cancelled in onDestroy; a cancelled Timer
     * takes no new tasks, so it is dropped and made again when needed.
     */
    private Timer heartbeatTimer;
    private PhoneApplication app;

    /**
     * Lets a bound caller reach this instance directly, for sendMessage or setApplication.
     */
    public class LinkBinder extends Binder {
        public LinkService getService() {
            return LinkService.this;
        }
    }

    /**
     * Hands each client message to the link: the beans as they are, the ids of 0x0301, 0x0B00
     * and 0x0B07 as their beans; 0x7112 closes a link and 0x7113 asks for its state.
     */
    private final BroadcastReceiver clientReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a BaseMessageBean in the "object" extra are ignored.
            BaseMessageBean message = (BaseMessageBean) intent.getSerializableExtra("object");
            if (message == null) {
                return;
            }
            Object data = message.getData();
            switch (message.getType()) {
                // These three types carry an Integer that the matching bean's constructor takes;
                // 0x7112 and 0x7113 carry a socket id instead.
                case 0x0301:
                    sendMessage(new T_EventReport((Integer) data));
                    break;
                case 0x0B00:
                    sendMessage(new T_DriverAnswerOrder((Integer) data));
                    break;
                case 0x0B07:
                    sendMessage(new T_OrderFinishEnsure((Integer) data));
                    break;
                case 0x7112:
                    tcpClient.closeSocket((Integer) data);
                    break;
                case 0x7113:
                    notifyLinkState((Integer) data);
                    break;
                default:
                    // Any other type is sent only when its data is already a bean; otherwise it is
                    // logged and dropped.
                    if (data instanceof BaseBean) {
                        sendMessage((BaseBean) data);
                    } else {
                        Log.i(TAG, "---client message not sent--type = " + message.getType());
                    }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // TcpManager keeps a single listener, so this replaces any earlier one and receives every
        // link's states and frames.
        tcpClient.setTcpManagerListener(this);
        IntentFilter filter = new IntentFilter(ACTION_CLIENT);
        // From Android 13 the not-exported flag limits delivery to this app; earlier versions
        // require senders to hold the permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(clientReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(clientReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before the sockets close, so the RUN_STOPED reports from
        // closeSocket do not call back into a destroyed service.
        unregisterReceiver(clientReceiver);
        tcpClient.setTcpManagerListener(null);
        // ipInfoMap holds every link that ever reported a state; closeSocket returns false for
        // those not opening or open.
        for (Integer socketId : ipInfoMap.keySet()) {
            tcpClient.closeSocket(socketId);
        }
        synchronized (heartbeats) {
            // Cancelling the timer ends every scheduled beat at once.
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
            heartbeats.clear();
        }
        super.onDestroy();
    }

    public void setApplication(PhoneApplication app) {
        this.app = app;
    }

    /**
     * Frames the bean (7E, header, body, XOR, 7E, escaped) and sends it on the link of its tcpId.
     */
    public void sendMessage(BaseBean bean) {
        // The body is encoded first so its length can go in the header; a null body is sent as a
        // header-only message with length 0.
        byte[] body = bean.encode();
        // Each send takes a fresh serial, even when the same bean is sent again.
        int serial = nextSerialNumber();
        bean.setSerialNumber(serial);
        Jtt808DataHead head = new Jtt808DataHead(bean.getMessageId(), body == null ? 0 : body.length,
                false, false, phoneNumber(bean), 0, 0, serial);
        ProtocolPacket packet = new ProtocolPacket();
        packet.setHeader(head);
        packet.setBody(body);
        // If the bean's link is not open, sendMsg logs and drops the frame.
        tcpClient.sendMsg(bean.getTcpId(), packet.encode());
    }

    private static synchronized int nextSerialNumber() {
        // The mask keeps the serial within u16: the first call returns 1, and after 0xffff the
        // next value is 0.
        serialNumber = (serialNumber + 1) & 0xffff;
        return serialNumber;
    }

    /**
     * The header holds BCD[6]: the terminal's number left-padded to 12 digits, or the bean's
     * default number when token is not up to 12 digits.
     */
    private static String phoneNumber(BaseBean bean) {
        // Example: token "12345" is formatted as "       12345", and the spaces turn to zeros,
        // giving "000000012345". A null token, a non-digit token or one longer than 12 digits
        // falls back to the bean's number.
        if (token != null && token.matches("\\d{1,12}")) {
            return String.format("%12s", token).replace(' ', '0');
        }
        return bean.getPhoneNum();
    }

    @Override
    public void onTCPRunState(int socketId, TCPRunStateEnum state, TCPLinkErrorEnum linkError) {
        Log.i(TAG, "---onTCPRunState--socketId = " + socketId + ",state = " + state + ",error = " + linkError);
        // The register or token is sent before the state broadcast below, all on the link's reader
        // thread.
        if (state == TCPRunStateEnum.OPEN_SUCCESS) {
            // A link whose token is already known authenticates at once; otherwise it registers.
            String authToken = tcpClient.getLink(socketId).token;
            if (TextUtils.isEmpty(authToken)) {
                T_Register register = new T_Register();
                register.setTcpId(socketId);
                sendMessage(register);
            } else {
                sendToken(socketId, authToken);
            }
        } else {
            // Only a failed open counts as a retry; stops by hand or by the server do not.
            if (state == TCPRunStateEnum.OPEN_FAILURE) {
                retryCount++;
            }
            // Any state other than a successful open ends the link's heartbeat.
            stopHeartbeat(socketId);
        }
        // Clients hear every state change as a 0x7114 broadcast; TcpManager has already set
        // linkState before calling back.
        notifyLinkState(socketId);
    }

    @Override
    public void onTCPReceiveDatas(int socketId, byte[] bodys) {
        // bodys is one unescaped frame whose checksum TcpManager has already checked; a
        // RuntimeException thrown here is caught and logged by TcpManager.deliver.
        ProtocolPacket packet = new ProtocolPacket().parse(bodys);
        byte[] body = packet.getBody();
        Log.i(TAG, "---onTCPReceiveDatas--socketId = " + socketId + ",msgId = " + Integer.toHexString(packet.getHeaderFlag()));
        // The header flag is read as the message id; ids not listed are ignored.
        switch (packet.getHeaderFlag()) {
            case 0x8100:
                P_Register_Answer answer = new P_Register_Answer(body);
                if (answer.getResult() == 0) {
                    // Keeping the token on the link lets its next open skip registration and
                    // authenticate at once.
                    tcpClient.getLink(socketId).token = answer.getToken();
                    sendToken(socketId, answer.getToken());
                } else {
                    // A refusal counts as a retry and closes the link, which reports RUN_STOPED
                    // and so stops its heartbeat.
                    retryCount++;
                    tcpClient.closeSocket(socketId);
                }
                break;
            case 0x8001:
                onGeneralResponse(socketId, body);
                break;
            case 0x8301:
                // These platform messages are decoded here and broadcast with their own id as the
                // type; 0x8B08 carries only the business id.
                notifyServer(new BaseMessageBean(0x8301, new P_EventSet(body)));
                break;
            case 0x8400:
                notifyServer(new BaseMessageBean(0x8400, new P_Callback(body)));
                break;
            case 0x8401:
                notifyServer(new BaseMessageBean(0x8401, new P_PhoneBookSet(body)));
                break;
            case 0x8B08:
                notifyServer(new BaseMessageBean(0x8B08, new P_PlatformCancleOrder(body).getBusinessId()));
                break;
        }
    }

    /**
     * 0x8001 body: answered serial u16, answered id u16, result u8 (0 = success). The answer to
     * 0x0102 ends the authentication; those to 0x0B00 and 0x0B08 go to the clients.
     */
    private void onGeneralResponse(int socketId, byte[] body) {
        // Example: body 00 05 01 02 00 gives answered id 0x0102 with result 0, so the heartbeat
        // starts.
        int answeredId;
        int result;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            // The answered serial is read only to skip past it.
            in.readUnsignedShort();
            answeredId = in.readUnsignedShort();
            result = in.readUnsignedByte();
        } catch (IOException e) {
            Log.i(TAG, "---0x8001 too short---");
            return;
        }
        if (answeredId == 0x0102) {
            if (result == 0) {
                // Authentication is complete: the retry count starts over and the first beat
                // follows 30 s later.
                retryCount = 0;
                startHeartbeat(socketId);
            } else {
                // A refused token is dropped, so the next link registers again.
                tcpClient.getLink(socketId).token = null;
                retryCount++;
                tcpClient.closeSocket(socketId);
            }
        } else if (answeredId == 0x0B00) {
            // Answers to order messages are rebroadcast under the app-local types 0x7115 and
            // 0x7116, with the bare result as data.
            notifyServer(new BaseMessageBean(0x7115, result));
        } else if (answeredId == 0x0B08) {
            notifyServer(new BaseMessageBean(0x7116, result));
        }
    }

    /**
     * Builds and sends the 0x0102 authentication for one link, either after a 0x8100 answer or on
     * an open with a stored token.
     */
    private void sendToken(int socketId, String authToken) {
        T_Sendtoken sendtoken = new T_Sendtoken();
        sendtoken.setTcpId(socketId);
        sendtoken.setToken(authToken);
        sendMessage(sendtoken);
    }

    private void startHeartbeat(final int socketId) {
        synchronized (heartbeats) {
            // Stopping first means a second authentication of the same link replaces its task
            // instead of adding another.
            stopHeartbeat(socketId);
            if (heartbeatTimer == null) {
                heartbeatTimer = new Timer("LinkService-heartbeat");
            }
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the timer thread; if the link has closed meanwhile, sendMsg
                    // just logs and drops the beat.
                    sendMessage(new T_HeartBeat(socketId));
                }
            };
            heartbeats.put(socketId, task);
            // Fixed-delay scheduling: the first beat comes after one period, then one beat per
            // period.
            heartbeatTimer.schedule(task, HEARTBEAT_MILLIS, HEARTBEAT_MILLIS);
        }
    }

    private void stopHeartbeat(int socketId) {
        synchronized (heartbeats) {
            // Remove and cancel make this a no-op for a link that has no heartbeat.
            TimerTask task = heartbeats.remove(socketId);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /** Sends link socketId's IpInfo to the clients (0x7114). */
    private void notifyLinkState(int socketId) {
        // A link TcpManager has never reported a state for has no IpInfo and produces no
        // broadcast.
        IpInfo ipInfo = ipInfoMap.get(socketId);
        if (ipInfo != null) {
            notifyServer(new BaseMessageBean(0x7114, ipInfo));
        }
    }

    private void notifyServer(BaseMessageBean message) {
        Intent intent = new Intent(ACTION_SERVER);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("object", message);
        sendBroadcast(intent);
    }

    /**
     * TCP links by socket id, one socket and one reader thread each. setTcpParams keeps a link's
     * host, port and platform token for createSocket(socketId). Reader threads deliver each frame
     * between two 0x7E flags unescaped (header, body, checksum) once its XOR checks; writes go
     * through one sender thread, so any thread may send.
     */
    public static class TcpManager implements ITcpManage {
        /**
         * Applies only to connect; reads have no timeout and block until data, end of stream or
         * close.
         */
        private static final int CONNECT_TIMEOUT = 10 * 1000;
        private final Map<Integer, Link> links = new ConcurrentHashMap<>();
        /**
         * One thread for all writes keeps each frame whole and in send order, whatever link or
         * thread it comes from.
         */
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        /**
         * Read once into a local before each report, so a concurrent setTcpManagerListener(null)
         * cannot turn the call into a null dereference.
         */
        private volatile ITcpManagerCallBack listener;

        /**
         * socket is set from createSocket until the link fails or closes; out is set only once
         * connected, so a non-null out means the link is open.
         */
        private static class Link {
            String host;
            int port;
            /** The platform token of 0x0102; empty until the link registers. */
            volatile String token;
            volatile Socket socket;
            volatile OutputStream out;
        }

        /**
         * Creates the link on first use; synchronized so that two threads asking for a new id get
         * the same Link.
         */
        private synchronized Link getLink(int socketId) {
            Link link = links.get(socketId);
            if (link == null) {
                link = new Link();
                links.put(socketId, link);
            }
            return link;
        }

        /**
         * The last value is not read: every caller passes 0.
         */
        public void setTcpParams(int socketId, String host, int port, String token, int type) {
            Link link = getLink(socketId);
            link.host = host;
            link.port = port;
            // A null or empty token makes the next open register; a non-empty one makes it
            // authenticate directly.
            link.token = token;
        }

        public boolean createSocket(int socketId) {
            Link link = getLink(socketId);
            // Without a host, set either here or by an earlier createSocket, nothing opens and
            // false is returned.
            if (TextUtils.isEmpty(link.host)) {
                return false;
            }
            return createSocket(socketId, link.host, link.port);
        }

        /**
         * Does nothing while the link is opening or open, so callers may ask on every tick.
         */
        @Override
        public boolean createSocket(final int socketId, final String hostname, final int port) {
            final Link link = getLink(socketId);
            final Socket socket = new Socket();
            // The check and the claim of link.socket happen under the manager's lock, which
            // closeSocket and readLoop also take, so two callers cannot both start a reader for
            // one link.
            synchronized (this) {
                // A socket already set means the link is opening or open; the new, unconnected
                // Socket is simply dropped.
                if (link.socket != null) {
                    return false;
                }
                link.host = hostname;
                link.port = port;
                link.socket = socket;
            }
            // Connecting can block up to CONNECT_TIMEOUT, so it runs on the link's own thread and
            // this call returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(socketId, link, socket);
                }
            }, "LinkService-tcp-" + socketId).start();
            return true;
        }

        @Override
        public void sendMsg(int socketId, final byte[] body) {
            // links.get rather than getLink, so sending to an unknown id creates no entry.
            Link link = links.get(socketId);
            // out is captured now; if the link closes before the write runs, the write fails and
            // is logged.
            final OutputStream out = link == null ? null : link.out;
            if (body == null || out == null) {
                Log.i(TAG, "---sendMsg--link " + socketId + " is not open");
                return;
            }
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.write(body);
                        out.flush();
                    } catch (IOException e) {
                        Log.i(TAG, "---sendMsg--error--" + e.getMessage());
                    }
                }
            });
        }

        @Override
        public void setTcpManagerListener(ITcpManagerCallBack tcpManagerListener) {
            this.listener = tcpManagerListener;
        }

        /**
         * Closes the link by hand and reports RUN_STOPED with ERROR_HAND_CLOSED at once.
         */
        @Override
        public boolean closeSocket(int socketId) {
            Socket socket;
            synchronized (this) {
                Link link = links.get(socketId);
                if (link == null || link.socket == null) {
                    return false;
                }
                socket = link.socket;
                // Clearing socket under the lock tells readLoop the close was by hand, so it ends
                // without a second report.
                link.socket = null;
                link.out = null;
            }
            // Closing the socket unblocks the reader's connect or read, which then returns
            // quietly.
            closeQuietly(socket);
            setLinkState(socketId, 0);
            notifyState(socketId, TCPRunStateEnum.RUN_STOPED, TCPLinkErrorEnum.ERROR_HAND_CLOSED);
            return true;
        }

        private void readLoop(int socketId, Link link, Socket socket) {
            InputStream in;
            try {
                // When ServerSettings.of gives a URI for the host, its host and port are dialled
                // instead of the stored ones.
                URI server = ServerSettings.of(link.host);
                // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535;
                // openError maps that to ERROR_IPORPORT.
                socket.connect(server == null ? new InetSocketAddress(link.host, link.port)
                        : new InetSocketAddress(server.getHost(), server.getPort()), CONNECT_TIMEOUT);
                in = socket.getInputStream();
                // If closeSocket ran during connect, this socket is closed and nothing is
                // reported.
                synchronized (this) {
                    if (link.socket != socket) {
                        closeQuietly(socket);
                        return;
                    }
                    // out is published only here, so sendMsg drops frames until the connect has
                    // finished.
                    link.out = socket.getOutputStream();
                }
            } catch (Exception e) {
                Log.i(TAG, "---connect--error--" + link.host + ":" + link.port + "," + e);
                synchronized (this) {
                    // A failure caused by closeSocket has already been reported as RUN_STOPED.
                    if (link.socket != socket) {
                        return;
                    }
                    link.socket = null;
                }
                closeQuietly(socket);
                setLinkState(socketId, 0);
                notifyState(socketId, TCPRunStateEnum.OPEN_FAILURE, openError(e));
                return;
            }
            // OPEN_SUCCESS is handled on this thread before any read, so the register or token
            // goes out before the first frame is read.
            setLinkState(socketId, 1);
            notifyState(socketId, TCPRunStateEnum.OPEN_SUCCESS, TCPLinkErrorEnum.NORMAL);
            // End of stream keeps this value; a read error replaces it.
            TCPLinkErrorEnum error = TCPLinkErrorEnum.ERROR_SERVER_CLOSED;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean escaped = false;
            byte[] buffer = new byte[1024];
            try {
                int count;
                // An unfinished frame still pending when the stream ends is never delivered.
                while ((count = in.read(buffer)) != -1) {
                    for (int i = 0; i < count; i++) {
                        int b = buffer[i] & 0xff;
                        // Each 7E ends the frame in progress and starts the next, so 7E 01 02 7D
                        // 02 05 7E yields 01 02 7E 05; two adjacent flags yield nothing.
                        if (b == 0x7e) {
                            if (frame.size() > 0) {
                                deliver(socketId, frame.toByteArray());
                            }
                            frame.reset();
                            // An escape cut off by a flag is forgotten.
                            escaped = false;
                        } else if (escaped) {
                            // 7D 01 stands for 7D, 7D 02 for 7E
                            frame.write(b == 0x01 ? 0x7d : b == 0x02 ? 0x7e : b);
                            escaped = false;
                        } else if (b == 0x7d) {
                            escaped = true;
                        } else {
                            frame.write(b);
                        }
                    }
                }
            } catch (IOException e) {
                // A read error, including one caused by closeSocket closing the socket, also ends
                // the loop.
                error = TCPLinkErrorEnum.ERROR_OTHERS;
            }
            // A link closed by hand was already reported by closeSocket.
            synchronized (this) {
                if (link.socket != socket) {
                    return;
                }
                link.socket = null;
                link.out = null;
            }
            closeQuietly(socket);
            setLinkState(socketId, 0);
            notifyState(socketId, TCPRunStateEnum.RUN_STOPED, error);
        }

        /**
         * A frame is at least a 12-byte header and the checksum; the XOR of all its bytes,
         * checksum included, is 0.
         */
        private void deliver(int socketId, byte[] frame) {
            // Dropped frames leave the link open, and reading goes on.
            if (frame.length < 13 || BcdUtil.checkSum(frame, 0) != 0) {
                Log.i(TAG, "---frame dropped--length = " + frame.length);
                return;
            }
            // With no listener, as after onDestroy, frames are read and thrown away.
            ITcpManagerCallBack vListener = listener;
            if (vListener == null) {
                return;
            }
            try {
                vListener.onTCPReceiveDatas(socketId, frame);
            } catch (RuntimeException e) {
                // A body the beans cannot decode must not end the link.
                Log.e(TAG, "---frame not handled--" + e);
            }
        }

        private static void setLinkState(int socketId, int linkState) {
            // An entry is made on the first report for an id and never removed.
            IpInfo ipInfo = ipInfoMap.get(socketId);
            if (ipInfo == null) {
                ipInfo = new IpInfo();
                ipInfoMap.put(socketId, ipInfo);
            }
            ipInfo.linkState = linkState;
        }

        private void notifyState(int socketId, TCPRunStateEnum state, TCPLinkErrorEnum error) {
            ITcpManagerCallBack vListener = listener;
            if (vListener != null) {
                vListener.onTCPRunState(socketId, state, error);
            }
        }

        private static TCPLinkErrorEnum openError(Exception e) {
            // UnknownHostException comes from an unresolved name, IllegalArgumentException from a
            // bad port.
            if (e instanceof UnknownHostException || e instanceof IllegalArgumentException) {
                return TCPLinkErrorEnum.ERROR_IPORPORT;
            }
            // Refused or timed-out connects both count as connect errors.
            if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
                return TCPLinkErrorEnum.ERROR_CONNECT;
            }
            return TCPLinkErrorEnum.ERROR_OTHERS;
        }

        private static void closeQuietly(Socket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
