/*
 * Lets the user pick a brick, connects it through BluetoothLeServiceNew and shows the result in
 * device_state. The receiver is registered before the service is asked for its state, so the first
 * reply already updates the label; each later ACTION_CONNECTED_DEVICES or ACTION_CONNECTION_FAILED
 * broadcast updates it again. A device returned by the discovery screen is saved to the BLE table,
 * then sent to the service with ACTION_CONNECT.
 */
package robot.kidsblock.fdx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import robot.kidsblock.fdx.entity.BTDevice;

/**
 * Shows the BLE service's device, opens the discovery screen, and connects to and stores the
 * device chosen there.
 */
public class DeviceMainBLEActivity extends Activity {
    private static final int REQUEST_DEVICE = 1;

    private TextView device_state;
    /**
     * Holds only the device picked in this instance. After the activity is recreated it is null,
     * and the label shows the raw address.
     */
    private BTDevice chosenDevice;

    /**
     * The discovery screen this robot family searches with.
     */
    protected Class<? extends Activity> getDiscoveryActivity() {
        // Subclasses return another screen here. Whatever screen is returned must deliver a
        // BTDevice under the "BTDevice" extra, as onActivityResult reads it.
        return DeviceDiscoveryBLEActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_main);
        device_state = findViewById(R.id.device_state);
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                startActivityForResult(new Intent(DeviceMainBLEActivity.this, getDiscoveryActivity()), REQUEST_DEVICE);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeServiceNew.ACTION_CONNECTED_DEVICES);
        filter.addAction(BluetoothLeServiceNew.ACTION_CONNECTION_FAILED);
        registerReceiver(receiver, filter);
        startService(new Intent(this, BluetoothLeServiceNew.class)
                .setAction(BluetoothLeServiceNew.ACTION_GET_CONNECTED_DEVICES));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or another request code leaves the current connection untouched.
        if (requestCode != REQUEST_DEVICE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Relies on the discovery screen having put a BTDevice under "BTDevice"; the cast and
        // getAddress below depend on it.
        chosenDevice = (BTDevice) data.getSerializableExtra("BTDevice");
        ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter().saveDevice(chosenDevice);
        startService(new Intent(this, BluetoothLeServiceNew.class)
                .setAction(BluetoothLeServiceNew.ACTION_CONNECT)
                .putExtra(BluetoothLeServiceNew.EXTRA_DEVICE_ADDRESS, chosenDevice.getAddress()));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(BluetoothLeServiceNew.EXTRA_CONNECTED_DEVICE_ADDRESSES);
            // ACTION_CONNECTION_FAILED carries no extras, so it always falls to the not-connected
            // branch.
            if (intent.getBooleanExtra(BluetoothLeServiceNew.EXTRA_DEVICE_STATE, false) && address != null) {
                String name = chosenDevice != null && address.equals(chosenDevice.getAddress())
                        ? chosenDevice.getNickname() : address;
                device_state.setText(getString(R.string.connected_to, name));
            } else {
                device_state.setText(R.string.not_connected);
            }
        }
    };
}
