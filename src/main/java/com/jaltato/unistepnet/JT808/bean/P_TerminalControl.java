/*
 * Builds and parses the body of terminal control message 0x8105. The body always starts with a
 * command byte. Only CMD_UPGRADE adds more: type and subtype bytes, a 1-byte BCD versionHigh, a
 * 2-byte BCD versionLow, then ip, user, password and url as zero-terminated GBK strings, and a
 * 2-byte port. encode and decode write and read this layout in the same order, and both keep the
 * result in cmd and param.
 */
package com.jaltato.unistepnet.JT808.bean;

import com.jaltato.unistepnet.JT808.common.BcdUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class P_TerminalControl extends BaseBean {
    private static final boolean DEBUG = true;
    private static final String TAG = "P_TerminalControl";
    //命令字
    public static final int CMD_UPGRADE = 1;
    public static final int CMD_CONNECT = 2;
    public static final int CMD_SHUTDOWN = 3;
    public static final int CMD_RESET = 4;
    public static final int CMD_FACTORY_RESET = 5;
    public static final int CMD_CLOSE_DATA_LINK = 6;
    /**
     * Any other value, even one outside the listed constants, encodes as the lone command byte.
     */
    private int cmd;
    /**
     * Used only for CMD_UPGRADE, and decode does not clear it for other commands.
     */
    private UpgradeParam param;

    public P_TerminalControl() {
    }

    public P_TerminalControl(int cmd, UpgradeParam param) {
        this.cmd = cmd;
        this.param = param;
    }

    public P_TerminalControl(byte[] pData) {
        decode(pData);
    }

    @Override
    public byte[] encode() {
        byte[] tResult = null;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bOut);
        try {
            dOut.writeByte(cmd);
            // param must be non-null whenever cmd is CMD_UPGRADE.
            if (cmd == CMD_UPGRADE) {
                dOut.writeByte(param.type);
                dOut.writeByte(param.subType);
                dOut.write(BcdUtil.strToBcd(param.versionHigh, 1));
                dOut.write(BcdUtil.strToBcd(param.versionLow, 2));
                dOut.write(BcdUtil.stringToBytes(param.ip, "GBK"));
                // Each string ends with a zero byte, which is where decode splits them.
                dOut.writeByte(0);
                dOut.write(BcdUtil.stringToBytes(param.user, "GBK"));
                dOut.writeByte(0);
                dOut.write(BcdUtil.stringToBytes(param.password, "GBK"));
                dOut.writeByte(0);
                dOut.write(BcdUtil.stringToBytes(param.url, "GBK"));
                dOut.writeByte(0);
                // Only the low 16 bits of port are written.
                dOut.writeShort(param.port);
            }
            dOut.flush();
            tResult = bOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bOut.close();
                dOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tResult;
    }

    @Override
    public Object decode(byte[] tData) {
        ByteArrayInputStream bIn = new ByteArrayInputStream(tData);
        DataInputStream dIn = new DataInputStream(bIn);
        try {
            // readByte is signed, which leaves command values 1 to 6 unchanged.
            cmd = dIn.readByte();
            if (cmd == CMD_UPGRADE) {
                param = new UpgradeParam();
                param.type = dIn.readByte();
                param.subType = dIn.readByte();
                byte[] buffer1 = new byte[1];
                dIn.read(buffer1);
                param.versionHigh = BcdUtil.bcdToStr(buffer1);
                byte[] buffer2 = new byte[2];
                dIn.read(buffer2);
                param.versionLow = BcdUtil.bcdToStr(buffer2);
                // zero-terminated strings sit between the fixed header and the trailing port
                byte[] stringData = new byte[tData.length - 8];
                dIn.read(stringData);
                int flag = 0;
                List<String> listStr = new ArrayList<String>();
                // flag holds the index of the previous zero, so each copy runs from that zero
                // through the current one. For "a\0bc\0", i=1 copies "a\0", giving "a", then i=4
                // copies "\0bc\0", giving "bc". trim strips the zeros, and it also strips leading
                // or trailing spaces inside the strings.
                for (int i = 0; i < stringData.length; i++) {
                    if (stringData[i] == 0) {
                        byte[] data = new byte[i + 1];
                        System.arraycopy(stringData, flag, data, 0, data.length - flag);
                        String str = new String(data, "GBK").trim();
                        listStr.add(str);
                        flag = i;
                    }
                }
                // Unless exactly four zero-terminated strings are found, ip, user, password and
                // url keep their earlier values.
                if (listStr.size() == 4) {
                    param.ip = listStr.get(0);
                    param.user = listStr.get(1);
                    param.password = listStr.get(2);
                    param.url = listStr.get(3);
                }
                // The string bytes have all been consumed, so this reads the last two bytes as a
                // signed short.
                param.port = dIn.readShort();

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bIn.close();
                dIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    public int getMessageId() {
        return 0X8105;
    }

    @Override
    public int getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public String getSmsPhonenumber() {
        return this.smsPhonenumber;
    }

    @Override
    public int getTcpId() {
        return this.tcpId;
    }

    @Override
    public int getTransportId() {
        return this.transportId;
    }

    @Override
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setSmsPhonenumber(String smsPhonenumber) {
        this.smsPhonenumber = smsPhonenumber;
    }

    @Override
    public void setTcpId(int tcpId) {
        this.tcpId = tcpId;
    }

    @Override
    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public int getCmd() {
        return cmd;
    }

    public UpgradeParam getParam() {
        return param;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setParam(UpgradeParam param) {
        this.param = param;
    }

    /**
     * Non-static inner class, so each instance needs an enclosing P_TerminalControl, which decode
     * supplies through this.
     */
    public class UpgradeParam {
        public int type;
        public int subType;
        public String versionHigh;
        public String versionLow;
        public String ip;
        public String user;
        public String password;
        public String url;
        public int port;

    }
}
