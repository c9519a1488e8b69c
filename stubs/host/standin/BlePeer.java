package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Bluetooth LE device, on Robolectric's Bluetooth shadows: it answers scans
 * (advertise), accepts a GATT connection with its service, takes the app's writes (received)
 * and can notify the app.
 */
public abstract class BlePeer {
    protected final BluetoothDevice device;
    private final List<byte[]> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected BlePeer(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The service the device offers, made anew for each connection. */
    protected abstract BluetoothGattService makeService();

    /** What the device does with bytes the app wrote to a characteristic. */
    protected abstract void onWrite(BluetoothGattCharacteristic characteristic, byte[] value);

    public BluetoothDevice device() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Answers every scan running now. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Every scan hears a fixed RSSI of -50 and an empty scan record, while a real
            // advertisement reports the measured signal strength and carries the device's
            // advertising data.
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Ends the link from the device's side, as a device that is switched off or restarts does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(getAddress());
    }

    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    /** Notifies the app of a new value of the characteristic. */
    protected void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // The app hears the new value whether or not it has enabled notifications, whereas a GATT
        // server notifies only a client that has written the characteristic's Client
        // Characteristic Configuration descriptor.
        app.onCharacteristicChanged(gatt, characteristic);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(makeService());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                synchronized (BlePeer.this) {
                    received.add(value);
                }
                app.onCharacteristicWrite(g, characteristic, status);
                onWrite(characteristic, value);
            }
        });
        // The shadow's connect() marks the link up and reports STATE_CONNECTED to the callback.
        handler.post(newGatt::connect);
    }
}
