/*
 * Keeps one app-wide Bluetooth LE link to the brick and turns motor and reset requests into
 * checksummed frames written to its characteristic. Scan, GATT and notification callbacks arrive
 * on other threads and post their state changes to handler on the main thread. A connection goes
 * through scan, connect, service discovery, notifications and handshake, and succeeds only when
 * the handshake reply arrives; the timeout runnable ends any attempt that gets no reply. init must
 * be called before connectDevices, which otherwise fails at once.
 */
package robot.kidsblock.fdx.blueutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import robot.kidsblock.fdx.BluetoothLeServiceNew;
import robot.kidsblock.fdx.log.Logger;

/**
 * The link to the MPF brick over Bluetooth LE, one for the whole app.
 *
 * The brick advertises a name that starts with "MPF" and offers service SERVICE_UUID with one
 * characteristic, CHARACTERISTIC_UUID, that takes writes and notifies the brick's replies.
 * Every frame, both ways, is
 *     0xAA 0x55 cmd len payload[len] checksum
 * where checksum is the low byte of cmd + len + the payload bytes.
 *     0x01 handshake, no payload. The brick answers 0x81 with four bytes 'M' 'P' 'F' version,
 *          so byte 7 of the reply is its version.
 *     0x02 motors, four bytes: the raw values of ports A, B, C and D, each as its low byte
 *          (128 stops a port).
 *     0x03 reset, no payload. The brick restarts, which ends the link; the app closes its side
 *          once the write is reported or the brick drops the link.
 * connectDevices scans, connects to the first brick found and sends the handshake; a reply
 * reports connectSuccess, and no reply within CONNECT_TIMEOUT reports connectFail.
 */
public class SendingCodeUtils {
    private static final String TAG = "SendingCodeUtils";

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final int CMD_HANDSHAKE = 0x01;
    public static final int CMD_MOTORS = 0x02;
    public static final int CMD_RESET = 0x03;
    public static final int REPLY_HANDSHAKE = 0x81;
    private static final long CONNECT_TIMEOUT = 10000;

    private static final SendingCodeUtils INSTANCE = new SendingCodeUtils();

    /**
     * Callbacks post onto this, so their changes to the fields below happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The application context, so the singleton holds no activity.
     */
    private Context context;
    private ConnectListener connectListener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * connected is set only by a handshake reply, and attempting covers the time from
     * connectDevices until the reply, the timeout or disConnect; the two are never both true.
     */
    private boolean connected = false;
    private boolean attempting = false;

    public static SendingCodeUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True while a brick is connected and has answered the handshake.
     */
    public boolean isConnecting() {
        return connected;
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void connectDevices() {
        // A call while an attempt is running or a brick is linked does nothing, so the listener
        // hears about each attempt once.
        if (attempting || connected) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Set before the checks so that the timeout's disConnect, run on a later main-loop turn,
        // clears it; connectFail is then reported asynchronously even when Bluetooth is off or
        // init was never called.
        attempting = true;
        if (adapter == null || !adapter.isEnabled() || context == null) {
            handler.post(timeout);
            return;
        }
        adapter.startLeScan(scanCallback);
        // The whole attempt, from scan through connect and discovery to handshake, shares this one
        // deadline.
        handler.postDelayed(timeout, CONNECT_TIMEOUT);
    }

    public void controlModeAll(int portA, int portB, int portC, int portD) {
        // Each port value is sent as its low byte; e.g. all four at 128 give AA 55 02 04 80 80 80
        // 80 06, where 06 is the low byte of 2 + 4 + 4*128 = 518.
        write(frame(CMD_MOTORS, portA, portB, portC, portD));
    }

    public void reset() {
        write(frame(CMD_RESET));
        // The link is marked down at once; linkEnded closes the GATT itself when the write is
        // reported or the brick disconnects.
        connected = false;
    }

    /**
     * Works in any state: it cancels the pending timeout, stops scanning and closes the GATT, each
     * only if present, and reports nothing to the listener.
     */
    public void disConnect() {
        connected = false;
        attempting = false;
        handler.removeCallbacks(timeout);
        stopScan();
        closeGatt();
    }

    public static byte[] frame(int cmd, int... payload) {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0x55;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        // The checksum starts from cmd and len and adds each payload byte as unsigned, so a
        // negative payload value counts as its low byte; e.g. the handshake frame is AA 55 01 00
        // 01.
        int sum = cmd + payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            sum += payload[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private void write(byte[] frame) {
        // Frames are dropped until service discovery has set the characteristic and after the link
        // is closed.
        if (gatt == null || characteristic == null) {
            Logger.d(TAG, "no brick, frame dropped");
            return;
        }
        characteristic.setValue(frame);
        gatt.writeCharacteristic(characteristic);
    }

    private void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        characteristic = null;
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "no brick answered");
            disConnect();
            // disConnect runs first, so a listener that retries from connectFail can start a new
            // attempt.
            if (connectListener != null) {
                connectListener.connectFail();
            }
        }
    };

    private void handshakeAnswered(byte[] reply) {
        // A reply after the timeout or disConnect, or a second reply in the same attempt, is
        // ignored, so connectSuccess fires at most once per attempt.
        if (!attempting) {
            return;
        }
        handler.removeCallbacks(timeout);
        attempting = false;
        connected = true;
        if (connectListener != null) {
            connectListener.connectSuccess(reply);
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results arrive off the main thread; posting keeps the checks of gatt and
            // attempting, and the connect, on the same thread as the rest of the state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    // gatt != null drops further results that were already queued after the first
                    // brick was picked; the name match ignores case.
                    if (!attempting || gatt != null || name == null || !name.toUpperCase().startsWith("MPF")) {
                        return;
                    }
                    Logger.d(TAG, "brick found: " + device.getAddress());
                    stopScan();
                    // Scanning stops before connecting, and autoConnect false asks for a direct
                    // connection.
                    gatt = device.connectGatt(context, false, gattCallback);
                }
            });
        }
    };

    /** The brick dropped the link or took the reset frame: its GATT is closed so a scan can find it again. */
    private void linkEnded(final BluetoothGatt g) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A callback from a GATT that was already closed or replaced is ignored, so it
                // can't tear down a newer link; attempting is left as is, so an attempt still
                // running ends by its timeout.
                if (g == gatt) {
                    connected = false;
                    closeGatt();
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            // A connect that reports a failure status does nothing here, and the attempt then ends
            // by its timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkEnded(g);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            // Only the write report of a reset frame ends the link, because byte 2 of a frame is
            // its command.
            if (value != null && value.length > 2 && value[2] == CMD_RESET) {
                linkEnded(g);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = g.getService(SERVICE_UUID);
                    // A result for a stale GATT, or for a brick without the service, is ignored,
                    // which leaves the attempt to time out.
                    if (g != gatt || service == null) {
                        return;
                    }
                    characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                    BluetoothLeServiceNew.enableNotifications(g, characteristic);
                    // Written only after characteristic is set, since write drops frames until
                    // then.
                    write(frame(CMD_HANDSHAKE));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            final byte[] value = ch.getValue();
            // Only a handshake reply of at least 8 bytes, so that its version byte 7 exists, is
            // passed on; other notifications are ignored here.
            if (value != null && value.length >= 8 && value[0] == (byte) 0xAA && value[1] == 0x55
                    && (value[2] & 0xFF) == REPLY_HANDSHAKE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handshakeAnswered(value);
                    }
                });
            }
        }
    };
}
