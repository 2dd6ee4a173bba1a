// Stand-in for the cloud box that activitys/YunBoxActivity reaches over BLE: name GPS_ + 10 digits, service ae3a, write ae3b, notify ae3c; answers the AA 11 20 auth frame with AA 11 05 and its ICCID.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Use: {@code CloudBox box = new CloudBox(); box.comeInRange();} and hand the app the 10 digits
 * ({@link #id}) as the QR scan result. {@link #authUser} / {@link #authToken} keep the digits of the
 * last auth frame; {@link #frames()} are the frames written, {@link #unknownFrames} the ones not handled.
 */
public class CloudBox extends GattPeripheral {
    public static final UUID SERVICE = UUID.fromString("0000ae3a-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHAR = UUID.fromString("0000ae3b-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHAR = UUID.fromString("0000ae3c-0000-1000-8000-00805f9b34fb");
    public static final String DEFAULT_ADDRESS = "02:00:00:00:00:03";
    public static final String DEFAULT_ID = "1300000003";

    public final String id;
    public String iccid = "89860012345678901234";
    public String authUser, authToken;
    public final List<byte[]> unknownFrames = new CopyOnWriteArrayList<>();

    public CloudBox() {
        this(DEFAULT_ADDRESS, DEFAULT_ID);
    }

    /** id: the 10 digits after GPS_ in the name. */
    public CloudBox(String address, String id) {
        super(address, "GPS_" + id);
        this.id = id;
    }

    public List<byte[]> frames() {
        return written(SERVICE);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE, characteristic(WRITE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    protected byte[] advertExtra() {
        return adStructure(0x03, new byte[]{0x3A, (byte) 0xAE});
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] f) {
        // AA 11 20 0C user(6) token(6) sum8 of the bytes before it
        if (f.length == 17 && (f[0] & 0xFF) == 0xAA && f[1] == 0x11 && f[2] == 0x20 && f[3] == 0x0C && sum(f, 16) == (f[16] & 0xFF)) {
            authUser = digits(f, 4);
            authToken = digits(f, 10);
            byte[] data = iccid.getBytes(StandardCharsets.US_ASCII);
            byte[] r = new byte[5 + data.length];               // AA 11 05 len ICCID sum8, len counts ICCID and sum
            r[0] = (byte) 0xAA;
            r[1] = 0x11;
            r[2] = 0x05;
            r[3] = (byte) (data.length + 1);
            System.arraycopy(data, 0, r, 4, data.length);
            r[r.length - 1] = (byte) sum(r, r.length - 1);
            notify(SERVICE, NOTIFY_CHAR, r);
            return;
        }
        unknownFrames.add(f);
    }

    private static int sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }

    /** 6 bytes BCD, leading zeros dropped. */
    private static String digits(byte[] b, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < from + 6; i++) s.append(String.format("%02x", b[i] & 0xFF));
        String out = s.toString().replaceFirst("^0+", "");
        return out.isEmpty() ? "0" : out;
    }
}
