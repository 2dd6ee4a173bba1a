// Stand-in for the JT808 gateway (gateway.vehicle-link.example / tcp.example, port 5051): plain TCP with its own codec.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Frame 7E | header | body | XOR of header and body | 7E, with 7E and 7D escaped as 7D 02 and
 * 7D 01 between the flags. Header: id u16, attr u16 (body length bits 0-9, split bit 13), phone
 * BCD[6], serial u16, then total u16 and index u16 when split. Answers register 0x0100 with 0x8100
 * (request serial, result, token in GBK), token auth 0x0102, heartbeat 0x0002, unregister 0x0003
 * and location reports 0x0200 / 0x0203 (28-byte records) with 0x8001 (request serial, id, result).
 */
public class Jt808Gateway {

    private static final Charset GBK = Charset.forName("GBK");

    /** A location record the gateway took. */
    public static final class Location {
        public final String phone, time;
        public final double lat, lon, speed;
        public final int alarm, status, altitude, direction;

        Location(String phone, byte[] b, int o) {
            this.phone = phone;
            alarm = u32(b, o);
            status = u32(b, o + 4);
            double la = u32(b, o + 8) / 1e6, lo = u32(b, o + 12) / 1e6;
            lat = (status & 4) != 0 ? -Math.abs(la) : la;
            lon = (status & 8) != 0 ? -Math.abs(lo) : lo;
            altitude = u16(b, o + 16);
            speed = u16(b, o + 18) / 10.0;
            direction = u16(b, o + 20);
            String t = bcd(b, o + 22, 6);
            time = "20" + t.substring(0, 2) + "-" + t.substring(2, 4) + "-" + t.substring(4, 6) + " "
                    + t.substring(6, 8) + ":" + t.substring(8, 10) + ":" + t.substring(10, 12);
        }

        @Override
        public String toString() {
            return phone + " " + lat + "," + lon + " " + time + " " + speed + "km/h";
        }
    }

    private final ServerSocket server;
    private final List<Socket> links = new ArrayList<>();
    private final List<Location> locations = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> registrations = new ArrayList<>();
    private final Map<String, TreeMap<Integer, byte[]>> parts = new HashMap<>();
    private int badFrames, serial;

    public Jt808Gateway(int port) throws IOException {
        // Listens on loopback only, so the app reaches it through the properties pointApp sets and
        // not through the gateway host names.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "jt808-standin");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes the port and the open links. */
    public void stop() {
        try {
            server.close();
            synchronized (links) {
                for (Socket s : links)
                    s.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The token register hands a terminal (auth 0x0102 must send it back). */
    public static String tokenOf(String phone) {
        return "TK" + phone;
    }

    public synchronized List<Location> locations() {
        return new ArrayList<>(locations);
    }

    /** Messages taken, as "0x0100 13900000000". */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Register bodies, as "phone maker/model/terminalId/plateColour/plate" (strings read as GBK). */
    public synchronized List<String> registrations() {
        return new ArrayList<>(registrations);
    }

    /** Frames dropped for bad escaping, checksum or length. */
    public synchronized int badFrames() {
        return badFrames;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (links) {
                    links.add(s);
                }
                Thread t = new Thread(() -> serve(s), "jt808-standin-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        boolean[] authed = {false};
        try (Socket sock = s; InputStream in = sock.getInputStream(); OutputStream out = sock.getOutputStream()) {
            ByteArrayOutputStream frame = null;
            int c;
            while ((c = in.read()) != -1) {
                if (c == 0x7E) {
                    if (frame != null && frame.size() > 0)
                        frame(frame.toByteArray(), out, authed);
                    frame = new ByteArrayOutputStream();
                } else if (frame != null) {
                    frame.write(c);
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (links) {
                links.remove(s);
            }
        }
    }

    private synchronized void frame(byte[] escaped, OutputStream out, boolean[] authed) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < escaped.length; i++) {
            int b = escaped[i] & 0xff;
            if (b == 0x7D) {
                int n = ++i < escaped.length ? escaped[i] & 0xff : -1;
                if (n != 1 && n != 2) {
                    badFrames++;
                    return;
                }
                plain.write(n == 1 ? 0x7D : 0x7E);
            } else {
                plain.write(b);
            }
        }
        byte[] f = plain.toByteArray();
        if (f.length < 13) {
            badFrames++;
            return;
        }
        int cs = 0;
        for (int i = 0; i < f.length - 1; i++)
            cs ^= f[i];
        // Only the length bits and the split bit of attr are read. The other attribute bits, which
        // JT808 uses to mark body encryption, are ignored, so an encrypted body is handled as
        // plain.
        int id = u16(f, 0), attr = u16(f, 2), len = attr & 0x3FF, ser = u16(f, 10);
        boolean split = (attr & 0x2000) != 0;
        int head = split ? 16 : 12;
        if ((cs & 0xff) != (f[f.length - 1] & 0xff) || f.length - 1 - head != len) {
            badFrames++;
            return;
        }
        byte[] phoneBcd = Arrays.copyOfRange(f, 4, 10);
        String phone = bcd(f, 4, 6).replaceFirst("^0+", "");
        byte[] body = Arrays.copyOfRange(f, head, f.length - 1);
        if (split) {
            int total = u16(f, 12), index = u16(f, 14);
            TreeMap<Integer, byte[]> got = parts.computeIfAbsent(phone + "/" + id, k -> new TreeMap<>());
            got.put(index, body);
            if (got.size() < total) {
                answer(out, phoneBcd, 0x8001, general(ser, id, 0));
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] p : got.values())
                all.write(p);
            parts.remove(phone + "/" + id);
            body = all.toByteArray();
        }
        received.add(String.format("0x%04X %s", id, phone));
        handle(out, phoneBcd, phone, id, ser, body, authed);
    }

    private void handle(OutputStream out, byte[] phoneBcd, String phone, int id, int ser, byte[] body, boolean[] authed)
            throws IOException {
        switch (id) {
            case 0x0100: {
                if (body.length < 37) {
                    answer(out, phoneBcd, 0x8001, general(ser, id, 2));
                    return;
                }
                registrations.add(phone + " " + gbk(body, 4, 5) + "/" + gbk(body, 9, 20) + "/" + gbk(body, 29, 7) + "/"
                        + (body[36] & 0xff) + "/" + gbk(body, 37, body.length - 37));
                byte[] token = tokenOf(phone).getBytes(GBK);
                byte[] b = new byte[3 + token.length];
                b[0] = (byte) (ser >> 8);
                b[1] = (byte) ser;
                b[2] = 0;
                System.arraycopy(token, 0, b, 3, token.length);
                answer(out, phoneBcd, 0x8100, b);
                return;
            }
            case 0x0102:
                authed[0] = tokenOf(phone).equals(new String(body, GBK));
                answer(out, phoneBcd, 0x8001, general(ser, id, authed[0] ? 0 : 1));
                return;
            case 0x0002:
                answer(out, phoneBcd, 0x8001, general(ser, id, 0));
                return;
            case 0x0003:
                authed[0] = false;
                answer(out, phoneBcd, 0x8001, general(ser, id, 0));
                return;
            case 0x0200:
            case 0x0203: {
                boolean shape = id == 0x0200 ? body.length >= 28 : body.length > 0 && body.length % 28 == 0;
                if (!authed[0] || !shape) {
                    answer(out, phoneBcd, 0x8001, general(ser, id, shape ? 1 : 2));
                    return;
                }
                // Only the first 28 bytes of a 0x0200 body are decoded. Any JT808
                // additional-information items after that basic record are accepted but never
                // parsed.
                if (id == 0x0200)
                    locations.add(new Location(phone, body, 0));
                else
                    for (int o = 0; o < body.length; o += 28)
                        locations.add(new Location(phone, body, o));
                answer(out, phoneBcd, 0x8001, general(ser, id, 0));
                return;
            }
            case 0x0001:
                return;
            default:
                answer(out, phoneBcd, 0x8001, general(ser, id, 3));
        }
    }

    private static byte[] general(int ser, int id, int result) {
        return new byte[]{(byte) (ser >> 8), (byte) ser, (byte) (id >> 8), (byte) id, (byte) result};
    }

    private void answer(OutputStream out, byte[] phoneBcd, int id, byte[] body) throws IOException {
        byte[] f = new byte[12 + body.length + 1];
        int s = serial++ & 0xffff;
        f[0] = (byte) (id >> 8);
        f[1] = (byte) id;
        f[2] = (byte) ((body.length >> 8) & 0x03);
        f[3] = (byte) body.length;
        System.arraycopy(phoneBcd, 0, f, 4, 6);
        f[10] = (byte) (s >> 8);
        f[11] = (byte) s;
        System.arraycopy(body, 0, f, 12, body.length);
        int cs = 0;
        for (int i = 0; i < f.length - 1; i++)
            cs ^= f[i];
        f[f.length - 1] = (byte) cs;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x7E);
        for (byte b : f) {
            if (b == 0x7E) {
                o.write(0x7D);
                o.write(0x02);
            } else if (b == 0x7D) {
                o.write(0x7D);
                o.write(0x01);
            } else {
                o.write(b);
            }
        }
        o.write(0x7E);
        out.write(o.toByteArray());
        out.flush();
    }

    static int u16(byte[] b, int o) {
        return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
    }

    static int u32(byte[] b, int o) {
        return (u16(b, o) << 16) | u16(b, o + 2);
    }

    static String bcd(byte[] b, int o, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = o; i < o + n; i++)
            sb.append((b[i] >> 4) & 0xf).append(b[i] & 0xf);
        return sb.toString();
    }

    private static String gbk(byte[] b, int o, int n) {
        return new String(b, o, n, GBK).replace("\0", "").trim();
    }
}
