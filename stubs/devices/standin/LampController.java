// Stand-in for the lamp controller driven by ble/BleProtocolLamp (through LampActivity.sendData): FF 11 id key value and FF 11 id 06 00 animation frames.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the last value of each key (-1: none yet) and acknowledges each frame by notifying it back
 * (header FF 11, which the app ignores). LampActivity, which would carry the frames, is not in the
 * app yet; the service defaults to the vehicle unit's main service UUIDs, pass others if it uses others.
 */
public class LampController extends GattPeripheral {
    public static final String DEFAULT_ADDRESS = "02:00:00:00:00:02";

    public final UUID serviceUuid, writeUuid, notifyUuid;
    public int lastId = -1, color = -1, brightness = -1, speed = -1, direction = -1, effect = -1, animation = -1;
    public final List<byte[]> unknownFrames = new CopyOnWriteArrayList<>();

    public LampController() {
        this(DEFAULT_ADDRESS, "EM-LAMP-01", VehicleBleUnit.MAIN_SERVICE, VehicleBleUnit.WRITE_CHAR, VehicleBleUnit.NOTIFY_CHAR);
    }

    public LampController(String address, String name, UUID service, UUID write, UUID notify) {
        super(address, name);
        serviceUuid = service;
        writeUuid = write;
        notifyUuid = notify;
    }

    public List<byte[]> frames() {
        return written(serviceUuid);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(serviceUuid, characteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] f) {
        if (f.length >= 5 && (f[0] & 0xFF) == 0xFF && f[1] == 0x11) {
            int key = f[3] & 0xFF, value = f[4] & 0xFF;
            boolean known = true;
            if (key == 6 && f.length >= 6) animation = f[5] & 0xFF;   // FF 11 id 06 00 n
            else if (key == 1) color = value;
            else if (key == 2) brightness = value;
            else if (key == 3) speed = value;
            else if (key == 4) direction = value;
            else if (key == 5) effect = value;
            else known = false;
            if (known) {
                lastId = f[2] & 0xFF;
                notify(serviceUuid, notifyUuid, f);
                return;
            }
        }
        unknownFrames.add(f);
    }
}
