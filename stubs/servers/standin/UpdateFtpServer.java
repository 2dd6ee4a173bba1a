// Stand-in for the FTP update server (203.0.113.10:21 in ftp/FTP.java): Apache FtpServer on loopback over a prepared temp folder.
package standin;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The folder holds /home/ftp/app_update/updatehuodi.json with the APK beside it, and for each model
 * /home/ftp/app_update/XX/YYY/updatehuodi.json (XX, YYY from a device version "XX-YYY...") with its
 * firmware files and logo images, all written from the data file's "update" section.
 */
public class UpdateFtpServer {

    public static final String UPDATE_DIR = "home/ftp/app_update";
    /** Keys copied from the top of "update" into every updatehuodi.json. */
    private static final String[] COMMON = {"versionName", "versionCode", "apkName", "apk_version_hini"};
    private static final String[] FIRMWARE = {"ota_version", "yunbox_ota_version"};
    private static final String[] LOGOS = {"logo_welcome", "logo_bind_bg", "logo_icon", "logo_car"};
    private static final int[] COLOURS = {0x1E88E5, 0x43A047, 0xE53935, 0xFB8C00};

    private final Path root;
    private final FtpServer server;
    private final Listener listener;

    public UpdateFtpServer(int port, String user, String password, String dataFile) throws Exception {
        root = Files.createTempDirectory("standin-ftp");
        prepare(FleetPlatform.readData(dataFile).getJSONObject("update"));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
        dc.setPassiveAddress("127.0.0.1");
        dc.setPassiveExternalAddress("127.0.0.1");
        lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
        listener = lf.createListener();
        factory.addListener("default", listener);

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.toString());
        users.save(u);
        factory.setUserManager(users);

        server = factory.createServer();
        server.start();
    }

    public int port() {
        return listener.getPort();
    }

    /** The folder served as "/". */
    public Path root() {
        return root;
    }

    public void stop() {
        server.stop();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    private void prepare(JSONObject update) throws IOException, JSONException {
        Path top = Files.createDirectories(root.resolve(UPDATE_DIR));
        JSONObject json = new JSONObject();
        for (String k : COMMON)
            if (update.has(k))
                json.put(k, update.get(k));
        Files.write(top.resolve("updatehuodi.json"), json.toString(2).getBytes(StandardCharsets.UTF_8));
        String apk = update.getString("apkName");
        // The APK written here is only generated bytes from content(), a line naming the file and
        // then a byte pattern, apkSize long (default 32768), so it is not an installable package.
        Files.write(top.resolve(apk), content(apk, update.optInt("apkSize", 32768)));

        JSONArray models = update.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            Path dir = Files.createDirectories(top.resolve(m.getString("dir")));
            JSONObject mj = new JSONObject(json.toString());
            for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!k.equals("dir") && !k.equals("firmwareSize"))
                    mj.put(k, m.get(k));
            }
            Files.write(dir.resolve("updatehuodi.json"), mj.toString(2).getBytes(StandardCharsets.UTF_8));
            for (String k : FIRMWARE)
                if (m.has(k))
                    Files.write(dir.resolve(m.getString(k)), content(m.getString(k), m.optInt("firmwareSize", 8192)));
            for (int l = 0; l < LOGOS.length; l++)
                if (m.has(LOGOS[l]))
                    Files.write(dir.resolve(m.getString(LOGOS[l])), png(COLOURS[l], 64, 64));
        }
    }

    /** Plain generated bytes for an APK or firmware file: a text line naming it, then a byte pattern. */
    static byte[] content(String name, int size) {
        byte[] head = ("stand-in file " + name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[Math.max(size, head.length)];
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < b.length; i++)
            b[i] = (byte) (i * 31 + name.length());
        return b;
    }

    /** A PNG image of one colour. */
    public static byte[] png(int rgb, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
