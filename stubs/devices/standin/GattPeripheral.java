// Stand-in for the radio side of a BLE peripheral inside Robolectric's Bluetooth shadows (advertising, GATT link, writes, reads, notifications); the devices below build on it.
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A peripheral the app finds with the LE scanner and reaches with connectGatt. Create it inside a
 * Robolectric test, call {@link #comeInRange()}, then idle the main looper. While in range and not
 * connected it advertises every {@link #ADVERT_INTERVAL_MS} to the scans running on the default
 * adapter's LE scanner. connectGatt on its address connects after {@link #CONNECT_DELAY_MS} (out of
 * range: status 133 after {@link #CONNECT_TIMEOUT_MS}). Every GATT callback reaches the app later
 * on the main looper, as the stack delivers them, and none after gatt.close(). Writes are logged at
 * once ({@link #writes()}) and handled {@link #REPLY_DELAY_MS} later on the main looper; the
 * device notifies only characteristics whose CCCD the app enabled.
 */
public abstract class GattPeripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final long ADVERT_INTERVAL_MS = 500, CONNECT_DELAY_MS = 100, CONNECT_TIMEOUT_MS = 30000, REPLY_DELAY_MS = 20;

    /** One write the app made: service, characteristic, bytes. */
    public static final class Write {
        public final UUID service, characteristic;
        public final byte[] value;

        Write(UUID service, UUID characteristic, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public final String address;
    public String name;
    public int rssi = -50;
    protected final Handler main = new Handler(Looper.getMainLooper());
    private final List<Write> writes = new CopyOnWriteArrayList<>();
    private boolean inRange;
    private volatile Link link;

    protected GattPeripheral(String address, String name) {
        this.address = address;
        this.name = name;
        ShadowBluetoothDevice shadow = Shadow.extract(device());
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    /** The services of a new connection (new objects each time). */
    protected abstract List<BluetoothGattService> services();

    /** A write from the app, handled on the main looper. */
    protected abstract void onWrite(UUID service, UUID characteristic, byte[] value);

    /** The value of a readable characteristic when the app reads it. */
    protected byte[] onRead(UUID service, UUID characteristic) {
        return new byte[0];
    }

    /** Advertising data after the flags and the name. */
    protected byte[] advertExtra() {
        return new byte[0];
    }

    protected void onDisconnected() {
    }

    /** Grants the Bluetooth and location permissions, sets the BLE feature and turns the adapter on, as on a phone. */
    public static void phoneBluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public void comeInRange() {
        if (inRange) return;
        inRange = true;
        main.post(advertise);
    }

    /** Stops advertising and drops the link, as when the phone walks away. */
    public void goOutOfRange() {
        inRange = false;
        main.removeCallbacks(advertise);
        Link l = link;
        if (l != null && l.alive()) l.shadow.notifyDisconnection(address);
    }

    public boolean isConnected() {
        Link l = link;
        return l != null && l.alive();
    }

    public List<Write> writes() {
        return writes;
    }

    /** The bytes written to the characteristics of one service, in order. */
    public List<byte[]> written(UUID service) {
        List<byte[]> out = new ArrayList<>();
        for (Write w : writes) if (w.service.equals(service)) out.add(w.value);
        return out;
    }

    /** Notifies a characteristic of the current link; false when there is no link or its CCCD is off. */
    protected boolean notify(UUID service, UUID characteristic, byte[] value) {
        Link l = link;
        if (l == null || !l.alive()) return false;
        BluetoothGattCharacteristic c = l.find(service, characteristic);
        if (c == null || !l.subscribed.contains(c)) return false;
        c.setValue(value);
        if (Build.VERSION.SDK_INT >= 33) l.app.onCharacteristicChanged(l.gatt, c, value);
        else l.app.onCharacteristicChanged(l.gatt, c);
        return true;
    }

    /** A service with the given characteristics; NOTIFY ones get a CCCD. */
    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        return s;
    }

    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        int permissions = ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0 ? BluetoothGattCharacteristic.PERMISSION_READ : 0)
                | ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
        return new BluetoothGattCharacteristic(uuid, properties, permissions);
    }

    /** An advertising structure: length, type, data. */
    protected static byte[] adStructure(int type, byte[] data) {
        byte[] out = new byte[data.length + 2];
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }

    /** A 128-bit UUID in advertising (little-endian) order. */
    protected static byte[] uuidBytes(UUID uuid) {
        byte[] out = new byte[16];
        long lsb = uuid.getLeastSignificantBits(), msb = uuid.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (lsb >>> (8 * i));
            out[8 + i] = (byte) (msb >>> (8 * i));
        }
        return out;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) return;
            if (!isConnected()) advertiseOnce();
            main.postDelayed(this, ADVERT_INTERVAL_MS);
        }
    };

    private void advertiseOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        advert.writeBytes(adStructure(0x01, new byte[]{0x06}));
        advert.writeBytes(adStructure(0x09, name.getBytes(StandardCharsets.UTF_8)));
        advert.writeBytes(advertExtra());
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advert.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null || !shadow.getScanCallbacks().contains(callback)) continue;
            List<ScanFilter> filters = scan.scanFilters();
            boolean matches = filters == null || filters.isEmpty();
            if (!matches) for (ScanFilter f : filters) matches |= f.matches(result);
            // Every match is reported at once with CALLBACK_TYPE_ALL_MATCHES, whatever the
            // ScanSettings asked for. Android honours first-match and match-lost callback types,
            // and a report delay, which batches results through onBatchScanResults.
            if (matches) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // connectGatt on this device's address: the shadow made the gatt; the link stands between it and the app's callback
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link l = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(l);
        shadow.setRssi(rssi);
        for (BluetoothGattService s : l.services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
                if (c.getValue() == null) c.setValue(new byte[0]);
            }
        }
        // Range is checked only when connectGatt is called, so a device that comes into range
        // afterwards still ends in status 133 after the timeout, even with autoConnect. Android
        // keeps trying until the device appears, and with autoConnect it does not give up on a
        // timeout at all.
        if (inRange) {
            main.postDelayed(() -> {
                if (shadow.isClosed()) return;
                link = l;
                shadow.notifyConnection(address);
            }, CONNECT_DELAY_MS);
        } else {
            main.postDelayed(() -> l.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), CONNECT_TIMEOUT_MS);
        }
    }

    /** One GATT connection: takes the shadow's callbacks, lets the device see them, hands them to the app later. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services = services();
        final Set<BluetoothGattCharacteristic> subscribed = ConcurrentHashMap.newKeySet();
        volatile boolean up;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
        }

        boolean alive() {
            return up && !shadow.isClosed();
        }

        BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
            for (BluetoothGattService s : services) if (s.getUuid().equals(service)) return s.getCharacteristic(characteristic);
            return null;
        }

        void toApp(Runnable r) {
            main.post(() -> {
                if (!shadow.isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean wasUp = up;
            up = newState == BluetoothProfile.STATE_CONNECTED;
            if (wasUp && !up) {
                subscribed.clear();
                main.post(GattPeripheral.this::onDisconnected);
            }
            toApp(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            toApp(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] raw = c.getValue();
            byte[] value = raw == null ? new byte[0] : raw.clone();
            UUID service = c.getService().getUuid();
            writes.add(new Write(service, c.getUuid(), value));
            main.postDelayed(() -> {
                if (alive()) onWrite(service, c.getUuid(), value);
            }, REPLY_DELAY_MS);
            toApp(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            byte[] value = onRead(c.getService().getUuid(), c.getUuid());
            c.setValue(value);
            toApp(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = onRead(c.getService().getUuid(), c.getUuid());
            c.setValue(value);
            toApp(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCCD)) {
                byte[] v = d.getValue();
                if (Arrays.equals(v, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || Arrays.equals(v, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    subscribed.add(d.getCharacteristic());
                } else {
                    subscribed.remove(d.getCharacteristic());
                }
            }
            toApp(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            toApp(() -> app.onDescriptorRead(g, d, status, value));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            toApp(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            toApp(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            toApp(() -> app.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            toApp(() -> app.onPhyUpdate(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            toApp(() -> app.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            toApp(() -> app.onReliableWriteCompleted(g, status));
        }
    }
}
