/*
 * Protocol constants and shared connection settings: TCP frame header and ids, UDP stream markers,
 * the status codes returned by NetControl.connect, and the server address and ports.
 */
package com.jaltato.huodicar.net;

public class NetDfind {
    public interface TCPDfind {
         int Header_ = 0x7D;
         int Client_ID = 0x0A;
         int Server_ID = 0X0B;
         int Server_ID_request_result = 0Xb0;

         int Client_ID_request = 0x10;
         int Client_ID_stream_end = 0x11;
         int Server_ID_connect_result = 0xc1;
    }


    public interface UDPDfind {
         int Header_ = 0xffbb;
         int _stream_end = 0x10;
         int _stream_start = 0x11;
    }

    public interface ControlStateLinsenner {
         int Control_State_SUCCESS = 0;
         int Control_State_NO_BLE = 1;
         int Control_State_NO_WifiAP = 2;
         int Control_State_No_TCP = 3;
         int Control_State_No_STEAM = 4;
         int Control_State_wifiConnect_fail = 5;
    }

    public static String localIp;
    /**
     * Set by connectHost and cleared by release; while it is empty, LinkThread refuses to connect.
     */
    public static String serverIp;
    public static int serverPort = 56001;
    public static int udpPort = 49111;
    public static final int listenPort = 58111;
}
