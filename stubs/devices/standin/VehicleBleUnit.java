// Stand-in for the vehicle's BLE unit that ble/BleCTools talks to: AA 7D frames on the main service, its meter frames, the EBA status characteristic, the OTA service (writes only logged), the car side of the cloud-box frames, and its classic (headset) side once sensing is paired.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Use: {@code GattPeripheral.phoneBluetoothOn(); VehicleBleUnit car = new VehicleBleUnit(); car.comeInRange();}
 * then idle the main looper. The state is in the public fields (read or set them from the test);
 * {@link #frames()} are the frames the app wrote to the main service, {@link #unknownFrames} the
 * ones this unit did not handle. Default: unbound, token 1300000001, name EM-BT2-A01-ble.
 */
public class VehicleBleUnit extends GattPeripheral {
    // fixed for this build (README, BLE): the app must use the same
    public static final UUID MAIN_SERVICE = UUID.fromString("475651fe-7236-48ca-ae00-694104a01b1d");
    public static final UUID WRITE_CHAR = UUID.fromString("c411edac-a9ad-454a-aa14-245aadf9dbe6");
    public static final UUID NOTIFY_CHAR = UUID.fromString("2a40d464-8167-4669-bd0d-57c515a5782b");
    public static final UUID EBA_SERVICE = UUID.fromString("c3bf1787-5427-435b-886d-cc3569f9b8ae");
    public static final UUID EBA_READ_CHAR = UUID.fromString("df194af2-70a0-4c8c-b9f7-c6a776f0c027");
    public static final UUID EBA_WRITE_CHAR = UUID.fromString("d199208f-46d0-47bc-a9ad-42f4f1970717");
    public static final UUID OTA_SERVICE = UUID.fromString("3612c8c1-d755-4fbd-88cc-d49d36b38829");
    public static final String DEFAULT_ADDRESS = "02:00:00:00:00:01";
    public static final String DEFAULT_TOKEN = "1300000001";
    public static final int MAX_SUB_USERS = 3;
    public static final long METER_INTERVAL_MS = 1000, RESTART_MS = 3000;

    /** B1 reports idPrefix + token; the app keeps the string minus its first 3 chars as the device id. */
    public String idPrefix = "860", token;
    public String ownerPhone;                               // null: unbound
    public final List<String> subUsers = new CopyOnWriteArrayList<>();
    public boolean armed = true, ignition = false;
    public int battery = 86, distanceMeters = 1234, speed = 0;
    public boolean speedLimitSpeech = false, btVoice = true, btTone = true, inductionUnlock = false, silentArming = false;
    public int seatOpens = 0, finds = 0;                  // seat lock openings (0C 9), find signals sounded (09 1)
    /** Battery kind (0 lead-acid, 1 lithium) and volts from frame 19, reported in status [4] bits 4-6. */
    public int batteryKind = 0, batteryVolts = 48;
    /** Sensing paired by event 14 / 27, status [9] bit 3 while not. */
    public boolean sensingPaired = false;
    /** The classic side's own address (the BLE one with first octet 0A); it is bonded and connected once sensing is paired. */
    public final String classicAddress;
    private BluetoothHeadset headset;
    /** Dealer (controller) settings, frame 1C / C1: volts 48/60/72, gear 1 economy 2 normal 3 sport, current limit and maximum in A, over/under voltage in 0.1 V. */
    public boolean speedLimit = false, hardStart = false, phaseCurrent = true;
    public int systemVolts = 48, gear = 2, currentLimit = 30, maxCurrent = 80, overVoltage = 630, underVoltage = 420;
    /** Frame 20's settings bits (status [12]: start sound, find sound, sensing distance, ...) and auto power-off value (status [11]). */
    public int settings = 0, autoOff = 0;
    /** B4: "XX-YYY..." (product code HB_509, FTP folder HB/509, [6] 'Y' cloud box supported, [9] digit > 0, last 3 digits the version code). */
    public String version = "HB-509Y-V1.2.103";
    public int dialogSelector = 0;
    public String iccid = "89860012345678900001", imei = "860000000000001", serial = "SN0000000000001";
    public String ip = "127.0.0.1";                      // B5, answer to the Wi-Fi frame 12
    /** EBA read: [0] type (0x14 4G box, 21 with a cloud box), [1] high nibble start-speech mode, [2..3] voltage LE, [4..5] current LE, [10..12]. */
    public int ebaType = 0x14, startSpeechMode = 0, voltage = 4820, current = 0, eba10 = 0, eba11 = 0, eba12 = 0;
    public String boxName;                                // cloud box added over this link (frame 30)
    public String clock;                                  // last time sync, "20yy-MM-dd hh:mm:ss"
    /** Phone of the last authentication on the current link (cleared on disconnect). */
    public String linkPhone;
    public final List<byte[]> unknownFrames = new CopyOnWriteArrayList<>();

    public VehicleBleUnit() {
        this(DEFAULT_ADDRESS, DEFAULT_TOKEN);
    }

    /** Name EM-BT2-A + token.substring(8) + "-ble": it ends with the app's NAME_SUFFIX and its classic name is EM-BT2- + token.substring(8). */
    public VehicleBleUnit(String address, String token) {
        super(address, "EM-BT2-A" + token.substring(8) + "-ble");
        this.token = token;
        classicAddress = "0A" + address.substring(2);
    }

    /** The frames the app wrote to the main service, in order. */
    public List<byte[]> frames() {
        return written(MAIN_SERVICE);
    }

    /** 1 owner, 3 sub-user, 2 unbound, 0 bound to another phone. */
    public int roleOf(String phone) {
        if (ownerPhone == null) return 2;
        if (phone != null && same(phone, ownerPhone)) return 1;
        for (String s : subUsers) if (phone != null && same(phone, s)) return 3;
        return 0;
    }

    @Override
    protected List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<>();
        list.add(service(MAIN_SERVICE, characteristic(WRITE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        list.add(service(EBA_SERVICE, characteristic(EBA_READ_CHAR, BluetoothGattCharacteristic.PROPERTY_READ),
                characteristic(EBA_WRITE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE)));
        list.add(service(OTA_SERVICE, characteristic(WRITE_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        return list;
    }

    @Override
    protected byte[] advertExtra() {
        byte[] uuid = uuidBytes(MAIN_SERVICE);
        byte[] data = Arrays.copyOf(uuid, 18);
        data[16] = (byte) 0xAF;
        data[17] = 0x30;
        byte[] a = adStructure(0x07, uuid), b = adStructure(0x21, data);
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Override
    protected byte[] onRead(UUID service, UUID characteristic) {
        if (!characteristic.equals(EBA_READ_CHAR)) return new byte[0];
        byte[] v = new byte[15];
        v[0] = (byte) ebaType;
        v[1] = (byte) (startSpeechMode << 4);
        v[2] = (byte) voltage;
        v[3] = (byte) (voltage >> 8);
        v[4] = (byte) current;
        v[5] = (byte) (current >> 8);
        v[10] = (byte) eba10;
        v[11] = (byte) eba11;
        v[12] = (byte) eba12;
        return v;
    }

    @Override
    protected void onDisconnected() {
        linkPhone = null;
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] f) {
        if (!service.equals(MAIN_SERVICE)) return;          // EBA and OTA writes are only logged (writes())
        if (f.length < 4 || (f[0] & 0xFF) != 0xAA || (f[1] & 0xFF) != 0x7D) {
            unknownFrames.add(f);
            return;
        }
        byte[] p = Arrays.copyOfRange(f, 4, f.length);
        int cmd = f[2] & 0xFF;
        int role = roleOf(linkPhone);
        boolean user = role == 1 || role == 3;
        switch (cmd) {
            case 0x01: {                                      // authentication: phone(6) 00
                if (p.length < 6) break;
                linkPhone = phone(p);
                byte[] id = (idPrefix + token).getBytes(StandardCharsets.US_ASCII);
                byte[] b1 = frame(0xB1, id.length + 1);
                b1[4] = (byte) roleOf(linkPhone);
                System.arraycopy(id, 0, b1, 5, id.length);
                send(b1);
                if (b1[4] == 1 || b1[4] == 3) {
                    send(versionFrame());                     // an authenticated phone gets the version (B4), which the app keeps only then
                    main.removeCallbacks(meter);
                    main.postDelayed(meter, METER_INTERVAL_MS);
                }
                return;
            }
            case 0x20:                                        // settings flags: flags 00 00 autoFlameMinutes ..., reported back in the status
                if (p.length < 4) break;
                settings = p[0] & 0xFF;
                autoOff = p[3] & 0xFF;
                send(status());
                return;
            case 0x02:                                        // keep-alive
            case 0x04:                                        // status query
                send(status());
                return;
            case 0x19:                                        // battery type: kind volts
                if (p.length < 2) break;
                batteryKind = p[0] & 0xFF;
                batteryVolts = p[1] & 0xFF;
                send(status());
                return;
            case 0x1C: {                                      // dealer settings: key v2..v6; key 1 asks for them, 2..8 set one
                if (p.length < 6) break;
                if (!user) return;
                int key = p[0] & 0xFF, v = p[1] & 0xFF;
                switch (key) {
                    case 1: send(dealerFrame()); return;
                    case 2: speedLimit = v == 1; break;
                    case 3: systemVolts = v; break;
                    case 4: gear = v; break;
                    case 5: hardStart = v == 1; break;
                    case 6: currentLimit = v; break;
                    case 7: overVoltage = v << 8 | (p[2] & 0xFF); break;
                    case 8: underVoltage = v << 8 | (p[2] & 0xFF); break;
                    default: send(frame(0xC1, 3, key, 0, 0)); return;
                }
                send(frame(0xC1, 3, key, 1, 0));                 // type key, flag 1 done, len 0
                return;
            }
            case 0x03: {                                      // key: 2 lock, 3 unlock, 4 start, 5 stop
                if (p.length < 1) break;
                int key = p[0] & 0xFF;
                boolean done = user;
                if (done && key == 2) done = !ignition;       // no arming while the engine runs
                if (done) {
                    if (key == 2) armed = true;
                    else if (key == 3) armed = false;
                    else if (key == 4) {
                        ignition = true;
                        armed = false;
                    } else if (key == 5) ignition = false;
                    else done = false;
                }
                send(event(key, done ? 1 : 0), status());
                return;
            }
            case 0x06: {                                      // bind: phone(6) type (1 the server says this phone is bound)
                if (p.length < 7) break;
                String phone = phone(p);
                boolean ok = ownerPhone == null || same(phone, ownerPhone) || p[6] == 1;
                if (ok) {
                    if (ownerPhone == null || !same(phone, ownerPhone)) subUsers.clear();
                    ownerPhone = phone;
                }
                send(event(6, ok ? 1 : 0));
                return;
            }
            case 0x07: {                                      // unbind: phone(6) key
                if (p.length < 6) break;
                boolean ok = ownerPhone != null && same(phone(p), ownerPhone);
                if (ok) {
                    ownerPhone = null;
                    subUsers.clear();
                }
                send(event(7, ok ? 1 : 0));
                return;
            }
            case 0x09: {                                      // event: index value; 13/1..3 ICCID, IMEI, serial
                if (p.length < 2) break;
                if (!user) return;
                int index = p[0] & 0xFF;
                if (index == 26) {                            // restart: the link drops, the unit comes back
                    send(event(26, 1));
                    goOutOfRange();
                    main.postDelayed(this::comeInRange, RESTART_MS);
                } else if (index == 13 && p[1] >= 1 && p[1] <= 3) {
                    String s = p[1] == 1 ? iccid : p[1] == 2 ? imei : String.format("%-15.15s", serial);
                    byte[] data = s.getBytes(StandardCharsets.US_ASCII);
                    byte[] b8 = frame(0xB8, data.length + 1);
                    b8[4] = p[1];
                    System.arraycopy(data, 0, b8, 5, data.length);
                    send(b8);
                } else if (index == 1) {                      // find car: the unit sounds its find signal (value: the find sound)
                    finds++;
                    send(event(1, 1), status());
                } else if (index == 14 || index == 27) {      // sensing pairing: 1 pairs, 0 unpairs
                    sensingPaired = p[1] != 0;
                    if (sensingPaired) classicSideConnects();
                    send(event(index, 1), status());
                } else {
                    send(status());
                }
                return;
            }
            case 0x0A:                                        // voice: 1 answers the version
                if (p.length < 1) break;
                if (p[0] == 1) send(versionFrame());
                return;
            case 0x0C: {                                      // switches
                if (p.length < 1) break;
                if (!user) return;
                switch (p[0]) {
                    case 0: speedLimitSpeech = false; break;
                    case 2: speedLimitSpeech = true; break;
                    case 3: inductionUnlock = true; break;
                    case 4: inductionUnlock = false; break;
                    case 5: btVoice = true; break;
                    case 6: btVoice = false; break;
                    case 7: btTone = true; break;
                    case 8: btTone = false; break;
                    case 9: seatOpens++; break;
                    case 12: silentArming = false; break;
                    case 13: silentArming = true; break;
                    default: break;
                }
                send(status());
                return;
            }
            case 0x12: {                                      // Wi-Fi: answers the IP
                String[] parts = ip.split("\\.");
                byte[] b5 = frame(0xB5, 4);
                for (int i = 0; i < 4; i++) b5[4 + i] = (byte) Integer.parseInt(parts[i]);
                send(b5);
                return;
            }
            case 0x14:                                        // add sub-user (app event 20)
            case 0x15: {                                      // remove sub-user (app event 21)
                if (p.length < 6) break;
                String phone = phone(p);
                boolean ok = role == 1;
                if (ok && cmd == 0x14) {
                    ok = !same(phone, ownerPhone) && subUsers.size() < MAX_SUB_USERS;
                    if (ok && roleOf(phone) != 3) subUsers.add(phone);
                } else if (ok) {
                    ok = subUsers.removeIf(s -> same(s, phone));
                }
                send(event(cmd == 0x14 ? 20 : 21, ok ? 1 : 0));
                return;
            }
            case 0x16:                                        // time sync: hh mm ss yy MM dd
                if (p.length < 6) break;
                clock = String.format("20%02d-%02d-%02d %02d:%02d:%02d", p[3], p[4], p[5], p[0], p[1], p[2]);
                return;
            case 0x30: {                                      // add cloud box: name, zero padded
                int n = 0;
                while (n < p.length && p[n] != 0) n++;
                String name = new String(p, 0, n, StandardCharsets.UTF_8);
                boolean ok = !name.isEmpty();
                if (ok) {
                    boxName = name;
                    ebaType = 21;
                }
                send(frame(0x30, 1, ok ? 0 : 1));
                if (ok) send(boxNameFrame());
                return;
            }
            case 0x33:                                        // cloud box name query
                send(boxNameFrame());
                return;
            case 0x34: {                                      // delete cloud box
                boolean ok = boxName != null;
                boxName = null;
                ebaType = 0x14;
                send(frame(0x31, 1, ok ? 0 : 1));
                return;
            }
            case 0x35:                                        // the app's add/delete result report
                return;
            default:
                break;
        }
        unknownFrames.add(f);
    }

    /** The B2 status frame from the state. */
    public byte[] status() {
        byte[] f = frame(0xB2, 16);
        f[4] = (byte) ((ignition ? 1 : 0) | (armed ? 2 : 0) | (speedLimitSpeech ? 4 : 0) | (btVoice ? 0 : 8) | (inductionUnlock ? 0x80 : 0)
                | (batteryKind & 1) << 4 | (batteryVolts == 72 ? 2 : batteryVolts == 60 ? 1 : 0) << 5);
        int d = distanceMeters * 10;
        f[5] = (byte) (d >> 16);
        f[6] = (byte) (d >> 8);
        f[7] = (byte) d;
        f[8] = (byte) (battery & 0x7F);
        f[9] = (byte) ((btTone ? 1 : 0) | (silentArming ? 0 : 4) | (sensingPaired ? 0 : 8));
        f[11] = (byte) autoOff;
        f[12] = (byte) settings;
        return f;
    }

    /** C1 for key 1: type 1, flag 1 (the controller answers), len 11, the settings where CarSetView_JXS reads them. */
    private byte[] dealerFrame() {
        int volts = systemVolts == 72 ? 3 : systemVolts == 60 ? 2 : 1;
        return frame(0xC1, 14, 1, 1, 11, (phaseCurrent ? 0x80 : 0) | (hardStart ? 0x10 : 0) | (speedLimit ? 2 : 0), volts | gear << 4,
                0, 0, 0, currentLimit, overVoltage >> 8, overVoltage, underVoltage >> 8, underVoltage, maxCurrent);
    }

    /** Meter data, every METER_INTERVAL_MS while a user's phone is linked (nothing in the app asks for it): 55 AA len, speed km/h, battery %, voltage (2), flags (bit 0 ignition, bit 1 armed). */
    private final Runnable meter = new Runnable() {
        @Override
        public void run() {
            int role = roleOf(linkPhone);
            if (!isConnected() || (role != 1 && role != 3)) return;
            send(new byte[]{0x55, (byte) 0xAA, 5, (byte) speed, (byte) battery, (byte) (voltage >> 8), (byte) voltage, (byte) ((ignition ? 1 : 0) | (armed ? 2 : 0))});
            main.postDelayed(this, METER_INTERVAL_MS);
        }
    };

    /** The classic side once sensing is paired, as BleService and PhoneApplication.getDeviceName look for it: EM-BT2-<id>, bonded, connected on the headset profile. */
    private void classicSideConnects() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice classic = adapter.getRemoteDevice(classicAddress);
        ShadowBluetoothDevice device = Shadow.extract(classic);
        device.setName("EM-BT2-" + token.substring(8));
        device.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        device.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(classic);
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setBondedDevices(bonded);
        if (headset == null) headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(classic);
        shadow.setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadow.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
    }

    private byte[] versionFrame() {
        byte[] v = version.getBytes(StandardCharsets.US_ASCII);
        byte[] b4 = frame(0xB4, v.length + 1);
        System.arraycopy(v, 0, b4, 4, v.length);
        b4[4 + v.length] = (byte) dialogSelector;
        return b4;
    }

    private byte[] boxNameFrame() {
        byte[] n = boxName == null ? new byte[0] : boxName.getBytes(StandardCharsets.UTF_8);
        byte[] f = frame(0x32, n.length);
        System.arraycopy(n, 0, f, 4, n.length);
        return f;
    }

    private static byte[] event(int a, int b) {
        return frame(0xB0, 2, a, b);
    }

    /** AA 7D cmd len, then len bytes (the given ones, the rest zero). */
    private static byte[] frame(int cmd, int len, int... data) {
        byte[] f = new byte[4 + len];
        f[0] = (byte) 0xAA;
        f[1] = 0x7D;
        f[2] = (byte) cmd;
        f[3] = (byte) len;
        for (int i = 0; i < data.length; i++) f[4 + i] = (byte) data[i];
        return f;
    }

    private void send(byte[]... frames) {
        for (byte[] f : frames) notify(MAIN_SERVICE, NOTIFY_CHAR, f);
    }

    /** The phone in a frame: 6 bytes BCD, right aligned, leading zeros dropped. */
    private static String phone(byte[] p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) s.append(String.format("%02x", p[i] & 0xFF));
        String out = s.toString().replaceFirst("^0+", "");
        return out.isEmpty() ? "0" : out;
    }

    private static boolean same(String a, String b) {
        return b != null && a.replaceFirst("^0+", "").equals(b.replaceFirst("^0+", ""));
    }
}
