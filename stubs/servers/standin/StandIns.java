// Launcher for the server stand-ins (fleet platform and other web hosts, FTP update server, JT808 gateway, HUD peer) and the settings that point the app at them.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tests call start...(port, ...) (port 0 = any free port), then pointApp() to set the
 * "huodicar.server.&lt;host&gt;" properties ServerSettings reads, and stop...() or stopAll(). main starts
 * all of them on the default ports and runs until killed.
 */
public final class StandIns {

    public static final String DEFAULT_DATA = "stubs/servers/standin/fleet-data.json";
    public static final String FTP_USER = "guest";
    public static final String FTP_PASSWORD = "standin-ftp";
    public static final int HTTP_PORT = 18080, FTP_PORT = 2121, JT808_PORT = 15051, HUD_TCP_PORT = 56001, HUD_UDP_PORT = 49111;

    /** Hosts served by the HTTP stand-in. */
    public static final String[] WEB_HOSTS = {"www.fleet-platform.example", "gps.device-config.example",
            "api.sim-portal.example", "m.sim-portal.example", "help.example", "gps.example", "portal.example",
            "docs.carvendor.example", "service.example", "server.example", "update-server.example"};
    public static final String FTP_HOST = "203.0.113.10";
    public static final String[] JT808_HOSTS = {"gateway.vehicle-link.example", "tcp.example"};

    public static FleetPlatform fleet;
    public static UpdateFtpServer ftp;
    public static Jt808Gateway jt808;
    public static HudPeer hud;

    private StandIns() {
    }

    public static synchronized int startFleet(int port, String dataFile) throws Exception {
        stopFleet();
        fleet = new FleetPlatform(port, dataFile);
        return fleet.port();
    }

    public static synchronized int startFtp(int port, String dataFile) throws Exception {
        stopFtp();
        ftp = new UpdateFtpServer(port, FTP_USER, FTP_PASSWORD, dataFile);
        return ftp.port();
    }

    public static synchronized int startJt808(int port) throws Exception {
        stopJt808();
        jt808 = new Jt808Gateway(port);
        return jt808.port();
    }

    /** Returns the TCP port; the UDP port is hud.udpPort(). */
    public static synchronized int startHud(int tcpPort, int udpPort) throws Exception {
        stopHud();
        hud = new HudPeer(tcpPort, udpPort);
        return hud.tcpPort();
    }

    public static synchronized void stopFleet() {
        if (fleet != null)
            fleet.stop();
        fleet = null;
    }

    public static synchronized void stopFtp() {
        if (ftp != null)
            ftp.stop();
        ftp = null;
    }

    public static synchronized void stopJt808() {
        if (jt808 != null)
            jt808.stop();
        jt808 = null;
    }

    public static synchronized void stopHud() {
        if (hud != null)
            hud.stop();
        hud = null;
    }

    public static synchronized void stopAll() {
        stopFleet();
        stopFtp();
        stopJt808();
        stopHud();
    }

    /**
     * Sets the system property of every host whose stand-in is running and returns them. The HUD
     * has no host setting: the app takes its address from the car unit over BLE or sp_screen_ip
     * (127.0.0.1) and the ports from NetDfind.
     */
    public static synchronized Map<String, String> pointApp() {
        Map<String, String> props = new LinkedHashMap<>();
        if (fleet != null)
            for (String host : WEB_HOSTS)
                props.put("huodicar.server." + host, "http://127.0.0.1:" + fleet.port());
        if (ftp != null)
            props.put("huodicar.server." + FTP_HOST, "ftp://" + FTP_USER + ":" + FTP_PASSWORD + "@127.0.0.1:" + ftp.port());
        if (jt808 != null)
            for (String host : JT808_HOSTS)
                props.put("huodicar.server." + host, "127.0.0.1:" + jt808.port());
        props.forEach(System::setProperty);
        return props;
    }

    /** Starts every stand-in on the default ports with the data file named (default DEFAULT_DATA) and runs until killed. */
    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : DEFAULT_DATA;
        startFleet(HTTP_PORT, data);
        startFtp(FTP_PORT, data);
        startJt808(JT808_PORT);
        startHud(HUD_TCP_PORT, HUD_UDP_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stopAll));
        System.out.println("Stand-ins running: HTTP 127.0.0.1:" + fleet.port() + ", FTP " + ftp.port() + " (root "
                + ftp.root() + "), JT808 " + jt808.port() + ", HUD TCP " + hud.tcpPort() + " UDP " + hud.udpPort());
        System.out.println("Point the app at them with:");
        for (Map.Entry<String, String> e : pointApp().entrySet())
            System.out.println("  -D" + e.getKey() + "=" + e.getValue());
        System.out.flush();
        Thread.currentThread().join();
    }
}
