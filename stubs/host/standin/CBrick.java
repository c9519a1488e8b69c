package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import robot.kidsblock.fdx.BluetoothLeServiceNew;

/**
 * Stand-in for the CBrick (and the new "qunyu_" CBrick): the UART service BluetoothLeServiceNew
 * speaks; it keeps the text it is sent and can notify text, such as a power report.
 */
public class CBrick extends BlePeer {
    private BluetoothGattCharacteristic tx;

    public CBrick(String name, String address) {
        super(name, address);
    }

    @Override
    protected BluetoothGattService makeService() {
        BluetoothGattService service = new BluetoothGattService(BluetoothLeServiceNew.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeServiceNew.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // tx gets no Client Characteristic Configuration descriptor, which a notifying
        // characteristic on a real GATT server carries so that the app can turn notifications on.
        tx = new BluetoothGattCharacteristic(BluetoothLeServiceNew.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(tx);
        return service;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    /** Each write received, as the text of its bytes. */
    public List<String> receivedText() {
        List<String> texts = new ArrayList<>();
        for (byte[] value : received()) {
            texts.add(new String(value, StandardCharsets.ISO_8859_1));
        }
        return texts;
    }

    public void send(String text) {
        notifyApp(tx, text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
