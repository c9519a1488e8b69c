package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

import robot.kidsblock.fdx.blueutils.SendingCodeUtils;

/**
 * Stand-in for the MPF brick: speaks the frames written at the top of SendingCodeUtils, answers
 * the handshake with the version it is given, keeps the port values it is sent and restarts on a
 * reset, which drops the link.
 */
public class MpfBrick extends BlePeer {
    private final int version;
    private BluetoothGattCharacteristic characteristic;

    public MpfBrick(int version) {
        super("MPF-Brick", "20:16:05:11:00:09");
        this.version = version;
    }

    @Override
    protected BluetoothGattService makeService() {
        BluetoothGattService service = new BluetoothGattService(SendingCodeUtils.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic both takes writes and notifies but has no Client Characteristic
        // Configuration descriptor, which a real GATT server gives a notifying characteristic.
        characteristic = new BluetoothGattCharacteristic(SendingCodeUtils.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return service;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic written, byte[] frame) {
        if (valid(frame) && frame[2] == SendingCodeUtils.CMD_HANDSHAKE) {
            notifyApp(characteristic, SendingCodeUtils.frame(SendingCodeUtils.REPLY_HANDSHAKE, 'M', 'P', 'F', version));
        } else if (valid(frame) && frame[2] == SendingCodeUtils.CMD_RESET) {
            drop();
        }
    }

    private static boolean valid(byte[] frame) {
        if (frame.length < 5 || frame[0] != (byte) 0xAA || frame[1] != 0x55 || frame[3] != frame.length - 5) {
            return false;
        }
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum == frame[frame.length - 1];
    }

    /** The port values of each motor frame received, in order, as the signed bytes sent. */
    public List<int[]> motorFrames() {
        List<int[]> frames = new ArrayList<>();
        for (byte[] frame : received()) {
            if (valid(frame) && frame[2] == SendingCodeUtils.CMD_MOTORS) {
                frames.add(new int[]{frame[4], frame[5], frame[6], frame[7]});
            }
        }
        return frames;
    }

    /** How many reset frames were received. */
    public int resets() {
        int count = 0;
        for (byte[] frame : received()) {
            if (valid(frame) && frame[2] == SendingCodeUtils.CMD_RESET) {
                count++;
            }
        }
        return count;
    }
}
