/*
 * Keeps at most one GATT connection to a brick and turns started intents into connect, write,
 * state and shutdown operations. onStartCommand runs on the main thread, and the GATT callbacks
 * post their work onto the main looper, so gatt, rx, address and connected only change on the main
 * thread. A connection goes through connect, onConnectionStateChange with discoverServices, then
 * onServicesDiscovered, which takes rx and enables notifications; only then is connected set and
 * the state broadcast. Incoming notifications are decoded one byte per character and handed to
 * received.
 */
package robot.kidsblock.fdx;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import robot.kidsblock.fdx.entity.Wireless;
import robot.kidsblock.fdx.log.Logger;

/**
 * The GATT link of the robots that are not MPF robots (the CBrick and its kin), driven by
 * intents:
 *   ACTION_GET_CONNECTED_DEVICES  answers ACTION_CONNECTED_DEVICES with EXTRA_DEVICE_STATE and
 *                                 EXTRA_CONNECTED_DEVICE_ADDRESSES
 *   ACTION_CONNECT                connects to EXTRA_DEVICE_ADDRESS; a failure broadcasts
 *                                 ACTION_CONNECTION_FAILED
 *   ACTION_WRITE                  writes the characters of "mWriteMsg" as bytes, one each
 *   ACTION_SHUT                   disconnects and stops the service
 * The device offers the UART service SERVICE_UUID: the app writes RX_UUID, the device notifies
 * TX_UUID. Each notification is broadcast as text under ACTION_DATA_DEV / EXTRA_DATA.
 *
 * Power report: a notification "POWER:type,sensorId,version,value", e.g. "POWER:00,0,V1,400".
 * Type 00 is the brick itself, 01 and 02 are wireless sensors, which go into RobotApplication's
 * wireless sensor map under "address,sensorId". value is the raw power (350..420). Each report is
 * passed on as ACTION_POWER with EXTRA_POWER, EXTRA_TYPE and EXTRA_DEVICE_KEY.
 */
public class BluetoothLeServiceNew extends Service {
    private static final String TAG = "BluetoothLeServiceNew";

    public static final String ACTION_GET_CONNECTED_DEVICES = "amarino.intent.action.ACTION_GET_CONNECTED_DEVICES";
    public static final String ACTION_CONNECTED_DEVICES = "amarino.intent.action.ACTION_CONNECTED_DEVICES";
    public static final String ACTION_CONNECTION_FAILED = "amarino.intent.action.CONNECTION_FAILED";
    public static final String ACTION_CONNECT = "amarino.intent.action.CONNECT";
    public static final String ACTION_WRITE = "command.write.data";
    public static final String ACTION_SHUT = "command.shut.service";
    public static final String ACTION_DATA_DEV = "com.example.bluetooth.le.ACTION_DATA_DEV";
    public static final String ACTION_POWER = "robot.kidsblock.fdx.ACTION_POWER";
    public static final String EXTRA_DEVICE_STATE = "amarino.intent.extra.DEVICE_STATE";
    public static final String EXTRA_CONNECTED_DEVICE_ADDRESSES = "amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES";
    public static final String EXTRA_DEVICE_ADDRESS = "amarino.intent.extra.DEVICE_ADDRESS";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.ACTION_EXTRA_DATA";
    public static final String EXTRA_POWER = "power";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DEVICE_KEY = "deviceKey";

    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * GATT callbacks arrive on a binder thread and are posted through this handler, so they use
     * the same fields as onStartCommand without racing it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    private String address;
    /**
     * Set only after service discovery has found RX. write refuses to send while this is false,
     * and sendState reports the address only while it is true.
     */
    private boolean connected = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Logger.d(TAG, "onStartCommand " + action);
        if (ACTION_GET_CONNECTED_DEVICES.equals(action)) {
            sendState();
        } else if (ACTION_CONNECT.equals(action)) {
            connect(intent.getStringExtra(EXTRA_DEVICE_ADDRESS));
        } else if (ACTION_WRITE.equals(action)) {
            write(intent.getStringExtra("mWriteMsg"));
        } else if (ACTION_SHUT.equals(action)) {
            close();
            stopSelf();
        }
        // Not sticky: a killed service is not restarted, so the brick stays disconnected until
        // ACTION_CONNECT is sent again. A null intent still passes the action checks above without
        // effect.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void sendState() {
        Intent intent = new Intent(ACTION_CONNECTED_DEVICES);
        intent.putExtra(EXTRA_DEVICE_STATE, connected);
        // address keeps its last value after a disconnect, so it is published only while
        // connected.
        intent.putExtra(EXTRA_CONNECTED_DEVICE_ADDRESSES, connected ? address : null);
        sendBroadcast(intent);
    }

    private void connect(String deviceAddress) {
        // Closing first keeps a single GATT object. Callbacks from the one dropped here fail the g
        // != gatt check and are ignored.
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter, a null address or a malformed one such as "12:34" fails
        // at once with ACTION_CONNECTION_FAILED, and no GATT is opened.
        if (adapter == null || !adapter.isEnabled() || deviceAddress == null
                || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            sendBroadcast(new Intent(ACTION_CONNECTION_FAILED));
            return;
        }
        address = deviceAddress;
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        // autoConnect is false, so the device is tried directly once; the outcome arrives in
        // onConnectionStateChange.
        gatt = device.connectGatt(this, false, gattCallback);
    }

    private void close() {
        // Cleared before the GATT is dropped, so any later write sees the link as down.
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        rx = null;
    }

    private void write(String msg) {
        if (!connected || msg == null) {
            Logger.d(TAG, "not connected, nothing written");
            return;
        }
        // ISO_8859_1 maps characters 0..255 to the byte of the same value, so "AB" becomes 0x41
        // 0x42; a character above 255 becomes '?'.
        rx.setValue(msg.getBytes(StandardCharsets.ISO_8859_1));
        gatt.writeCharacteristic(rx);
    }

    /**
     * Used when an attempt ends before the connected state is reached; the broadcast carries no
     * state extras.
     */
    private void failed() {
        close();
        sendBroadcast(new Intent(ACTION_CONNECTION_FAILED));
    }

    private void received(String text) {
        // Every notification is broadcast raw before any parsing, so ACTION_DATA_DEV listeners
        // also see the POWER lines.
        Intent data = new Intent(ACTION_DATA_DEV);
        data.putExtra(EXTRA_DATA, text);
        sendBroadcast(data);
        if (!text.startsWith("POWER:")) {
            return;
        }
        // Example: "POWER:01,2,V1,380\r\n" becomes "01,2,V1,380" after substring(6) and trim,
        // which splits into four fields. Any other field count drops the report silently.
        String[] fields = text.substring(6).trim().split(",");
        if (fields.length != 4) {
            return;
        }
        String type = fields[0];
        // For sensor 2 the key is "<address>,2". A later report from the same sensor replaces the
        // map entry.
        String deviceKey = address + "," + fields[1];
        // Only type 00 is left out of the map; every other type is stored, not just 01 and 02.
        if (!"00".equals(type)) {
            ((RobotApplication) getApplication()).getWirelessSensorDeviceMap()
                    .put(deviceKey, new Wireless(fields[1], type, fields[2]));
        }
        // The map entry above is written even when the value does not parse; in that case no
        // ACTION_POWER is sent.
        try {
            Intent power = new Intent(ACTION_POWER);
            power.putExtra(EXTRA_POWER, Integer.parseInt(fields[3]));
            power.putExtra(EXTRA_TYPE, type);
            power.putExtra(EXTRA_DEVICE_KEY, deviceKey);
            sendBroadcast(power);
        } catch (NumberFormatException e) {
            Logger.d(TAG, "bad power report " + text);
        }
    }

    /**
     * Asks the device to notify changes of the characteristic.
     */
    public static void enableNotifications(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // Sets the local notification flag, then writes ENABLE_NOTIFICATION_VALUE to the
        // characteristic's NOTIFY_DESCRIPTOR_UUID descriptor. Without that descriptor only the
        // local flag is set and no descriptor write is made.
        g.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops callbacks from a GATT that connect or close has already replaced or
                    // closed.
                    if (g != gatt) {
                        return;
                    }
                    // Even on a successful connection, connected stays false until
                    // onServicesDiscovered finds RX.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (connected) {
                        close();
                        sendState();
                    } else {
                        failed();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = g.getService(SERVICE_UUID);
                    if (g != gatt) {
                        return;
                    }
                    // Without the UART service or its RX characteristic nothing can be written, so
                    // the attempt fails. TX is optional and only affects notifications.
                    if (service == null || service.getCharacteristic(RX_UUID) == null) {
                        failed();
                        return;
                    }
                    rx = service.getCharacteristic(RX_UUID);
                    BluetoothGattCharacteristic tx = service.getCharacteristic(TX_UUID);
                    if (tx != null) {
                        enableNotifications(g, tx);
                    }
                    // Set only now, so write can never reach a null rx.
                    connected = true;
                    sendState();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Converted here on the callback thread, so the posted runnable holds this
            // notification's text rather than a later value of the characteristic.
            final String text = new String(ch.getValue(), StandardCharsets.ISO_8859_1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    received(text);
                }
            });
        }
    };
}
