package com.jaltato.huodicar.net;

import com.jaltato.huodicar.log.LogUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * TCP连接工具: one socket to the screen server. connect returns at once; a reader thread opens the
 * socket, reports OPEN_SUCCESS or OPEN_FAILURE, then hands each received frame
 * (7D, id, cmd, len16 BE, payload, XOR) to the callback, one frame per call, and reports
 * RUN_STOPED when an open link ends by itself. close() reports nothing.
 */
public class TCPTools {
    private final static String LOG_TAG = "TCPTools";
    /** Below the 10 s NetControl waits for OPEN_SUCCESS. */
    private final static int CONNECT_TIMEOUT = 8000;

    private ITcpCallBack callBack;
    private volatile Socket socket;
    private volatile OutputStream outputStream;
    private volatile boolean connected = false;

    public interface ITcpCallBack {
        void onTCPReceiveDatas(byte[] vDatas);

        void onTCPRunState(TCPRunStateEnum vValue, TCPLinkErrorEnum error);
    }

    public void setCallBack(ITcpCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Drops any socket still open, then connects on a new reader thread.
     */
    public synchronized void connect(final String host, final int port) {
        close();
        final Socket vSocket = new Socket();
        socket = vSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(vSocket, host, port);
            }
        }, "TCPTools-read").start();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Sends on the caller's thread; a failed write is only logged, the reader sees the dead link.
     */
    public void send(byte[] data) {
        OutputStream out = outputStream;
        if (!connected || out == null) {
            LogUtils.i(LOG_TAG, "---send--fail--tcp is disconnect");
            return;
        }
        try {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            LogUtils.i(LOG_TAG, "---send--error--" + e.getMessage());
        }
    }

    /**
     * Closes the socket by hand; its reader thread then ends without a callback.
     */
    public synchronized void close() {
        Socket vSocket = socket;
        socket = null;
        connected = false;
        outputStream = null;
        if (vSocket != null) {
            try {
                vSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void readLoop(Socket vSocket, String host, int port) {
        try {
            vSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        } catch (Exception e) {
            LogUtils.i(LOG_TAG, "---connect--error--" + host + ":" + port + "," + e);
            synchronized (this) {
                if (socket != vSocket) {
                    return;
                }
                close();
            }
            notifyState(TCPRunStateEnum.OPEN_FAILURE, openError(e));
            return;
        }
        DataInputStream in;
        synchronized (this) {
            if (socket != vSocket) {
                return;
            }
            try {
                in = new DataInputStream(vSocket.getInputStream());
                outputStream = vSocket.getOutputStream();
            } catch (IOException e) {
                close();
                notifyState(TCPRunStateEnum.OPEN_FAILURE, TCPLinkErrorEnum.ERROR_CONNECT);
                return;
            }
            connected = true;
        }
        notifyState(TCPRunStateEnum.OPEN_SUCCESS, TCPLinkErrorEnum.NORMAL);
        TCPLinkErrorEnum error;
        try {
            while (true) {
                // Frame: 0x7D, id, cmd, 16-bit big-endian payload length, payload, XOR checksum;
                // bytes before a 0x7D are skipped.
                int head = in.readUnsignedByte();
                if (head != NetDfind.TCPDfind.Header_) {
                    continue;
                }
                byte[] top = new byte[4];
                in.readFully(top);
                int len = ((top[2] & 0xff) << 8) | (top[3] & 0xff);
                byte[] frame = new byte[5 + len + 1];
                frame[0] = (byte) head;
                System.arraycopy(top, 0, frame, 1, 4);
                in.readFully(frame, 5, len + 1);
                if (callBack != null) {
                    callBack.onTCPReceiveDatas(frame);
                }
            }
        } catch (EOFException e) {
            error = TCPLinkErrorEnum.ERROR_SERVER_CLOSED;
        } catch (IOException e) {
            error = TCPLinkErrorEnum.ERROR_OTHERS;
        }
        // A socket closed by hand was already replaced or cleared, so only a link that ended by
        // itself is reported.
        synchronized (this) {
            if (socket != vSocket) {
                return;
            }
            close();
        }
        LogUtils.i(LOG_TAG, "---link stopped--" + error);
        notifyState(TCPRunStateEnum.RUN_STOPED, error);
    }

    private static TCPLinkErrorEnum openError(Exception e) {
        if (e instanceof UnknownHostException || e instanceof IllegalArgumentException) {
            return TCPLinkErrorEnum.ERROR_IPORPORT;
        }
        if (e instanceof NoRouteToHostException) {
            return TCPLinkErrorEnum.ERROR_NO_NET;
        }
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return TCPLinkErrorEnum.ERROR_CONNECT;
        }
        return TCPLinkErrorEnum.ERROR_OTHERS;
    }

    private void notifyState(TCPRunStateEnum state, TCPLinkErrorEnum error) {
        if (callBack != null) {
            callBack.onTCPRunState(state, error);
        }
    }
}
