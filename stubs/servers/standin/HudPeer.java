// Stand-in for the HUD screen-mirror peer (TCP 56001 and UDP 49111 at the address the car unit reports, or sp_screen_ip).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP frames are 7D id cmd len16 payload XOR-of-all-before; the app is id 0A, the peer 0B. A
 * screen size (cmd 10, payload W16 H16) is answered 7D 0B B0 00 01 r cs, r = 1 (start streaming)
 * for a non-zero size, else 0; heartbeats (cmd 00) are counted, stream end (cmd 11) is noted.
 * UDP datagrams are parsed strictly as sub-packets FF BB len16 data 00; a sub-packet that does
 * not start with FF BB (or runs past the datagram, or lacks the closing 00) counts as a sync
 * error, and the parse resumes at the next FF BB.
 */
public class HudPeer {

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Socket> links = new ArrayList<>();
    private int connections, width, height, heartbeats, streamEnds, badFrames;
    private int packets, subPackets, syncErrors;
    private long dataBytes;

    public HudPeer(int tcpPort, int udpPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 5, lo);
        udp = new DatagramSocket(new InetSocketAddress(lo, udpPort));
        start(this::acceptTcp, "hud-standin-tcp");
        start(this::receiveUdp, "hud-standin-udp");
    }

    private static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Closes both ports and the open TCP links. */
    public void stop() {
        try {
            tcp.close();
            synchronized (links) {
                for (Socket s : links)
                    s.close();
            }
        } catch (IOException ignored) {
        }
        udp.close();
    }

    public synchronized int connections() { return connections; }
    public synchronized int screenWidth() { return width; }
    public synchronized int screenHeight() { return height; }
    public synchronized int heartbeats() { return heartbeats; }
    public synchronized int streamEnds() { return streamEnds; }
    /** TCP frames with a wrong id or checksum. */
    public synchronized int badFrames() { return badFrames; }
    public synchronized int packets() { return packets; }
    public synchronized int subPackets() { return subPackets; }
    public synchronized int syncErrors() { return syncErrors; }
    /** Bytes of sub-packet data taken (the NAL units). */
    public synchronized long dataBytes() { return dataBytes; }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                synchronized (this) {
                    connections++;
                }
                synchronized (links) {
                    links.add(s);
                }
                start(() -> serve(s), "hud-standin-link");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s; DataInputStream in = new DataInputStream(sock.getInputStream());
             OutputStream out = sock.getOutputStream()) {
            while (true) {
                int head = in.readUnsignedByte();
                if (head != 0x7D)
                    continue;
                int id = in.readUnsignedByte(), cmd = in.readUnsignedByte(), len = in.readUnsignedShort();
                byte[] payload = new byte[len];
                in.readFully(payload);
                int cs = in.readUnsignedByte();
                int x = 0x7D ^ id ^ cmd ^ (len >> 8) ^ (len & 0xff);
                for (byte b : payload)
                    x ^= b & 0xff;
                if (id != 0x0A || x != cs) {
                    synchronized (this) {
                        badFrames++;
                    }
                    continue;
                }
                if (cmd == 0x10) {
                    int result;
                    synchronized (this) {
                        width = len == 4 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 0;
                        height = len == 4 ? ((payload[2] & 0xff) << 8) | (payload[3] & 0xff) : 0;
                        result = width > 0 && height > 0 ? 1 : 0;
                    }
                    byte[] a = {0x7D, 0x0B, (byte) 0xB0, 0x00, 0x01, (byte) result, 0};
                    for (int i = 0; i < 6; i++)
                        a[6] ^= a[i];
                    out.write(a);
                    out.flush();
                } else if (cmd == 0x00) {
                    synchronized (this) {
                        heartbeats++;
                    }
                } else if (cmd == 0x11) {
                    synchronized (this) {
                        streamEnds++;
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (links) {
                links.remove(s);
            }
        }
    }

    private void receiveUdp() {
        byte[] buf = new byte[70000];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            parse(p.getData(), p.getLength());
        }
    }

    private synchronized void parse(byte[] b, int n) {
        packets++;
        int pos = 0;
        while (pos < n) {
            if (pos + 4 <= n && (b[pos] & 0xff) == 0xFF && (b[pos + 1] & 0xff) == 0xBB) {
                int len = ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
                if (pos + 5 + len > n || b[pos + 4 + len] != 0) {
                    syncErrors++;
                    return;
                }
                subPackets++;
                dataBytes += len;
                pos += 5 + len;
            } else {
                syncErrors++;
                do {
                    pos++;
                } while (pos + 1 < n && !((b[pos] & 0xff) == 0xFF && (b[pos + 1] & 0xff) == 0xBB));
                if (pos + 1 >= n)
                    return;
            }
        }
    }
}
