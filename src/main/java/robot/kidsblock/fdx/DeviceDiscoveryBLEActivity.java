/*
 * Scans for Bluetooth LE devices whose names match the selected robot type, lists them, and
 * returns the tapped device to the caller as a "BTDevice" result extra. onCreate loads saved
 * devices for nickname lookup, reads the robot index, and builds the list. onResume checks that
 * Bluetooth and location are on before it calls doScan(true). doScan and the handler alternate:
 * each call queues a SEARCHING_BLE message SCAN_PERIOD later that carries the opposite flag, so
 * scanning runs six seconds on and six seconds off until onPause removes the message and stops the
 * scan. Scan results reach DeviceAdapter on the UI thread, and it drops repeated addresses.
 */
package robot.kidsblock.fdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import robot.kidsblock.fdx.entity.BTDevice;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

public class DeviceDiscoveryBLEActivity extends Activity {
	private static final String TAG = "DeviceDiscoveryBLEActivity";
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code for the Bluetooth enable prompt; the location settings screen uses request code
	 * 3.
	 */
	private static final int REQUEST_BLUETHOOTH_ENABLE = 1;

    /**
     * Length in milliseconds of each scanning phase and of each pause between phases.
     */
    private static final long SCAN_PERIOD = 6000;
    /**
     * Message code of the delayed message that switches between scanning and pausing.
     */
    private static final int SEARCHING_BLE = 2;

    private DeviceDiscoveryBLEHandler mHandler;
    
    private TextView scan_tips;
    private ImageView scan_again;
    private ListView list;
    private DeviceAdapter adapter;
    
    /**
     * Saved devices tagged "V2", loaded once in onCreate and used only to look up nicknames by
     * address.
     */
    private ArrayList<BTDevice> historyDeviceList;
    
    /**
     * The location prompt. Each of its buttons clears this field, so onActivityResult only
     * dismisses a prompt that is still showing.
     */
    private AlertDialog dialog;

    private boolean isLocationWanOpen = false;
    /**
     * Robot index read from the application in onCreate; it picks the name filter, the tip text
     * and the tag given to listed devices.
     */
    private int robot_select_index = 0;
    
	// 扫描ON DIMAND
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
    	@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
    			// Devices without a name are ignored because every filter below works on the name.
    			if (device.getName() == null) return;
    			// Index 6 accepts only names starting with "cbrick_vscode", in any letter case.
    			// Indices 2 and below accept names starting with "cbrick" but reject
    			// "cbrick_vscode" ones. Other indices accept any named device. For example,
    			// "CBrick_01" passes at index 0 but is dropped at index 6.
    			if (robot_select_index == 6) {
    				if (!device.getName().toLowerCase().startsWith("cbrick_vscode")) return;
				} else if (robot_select_index <= 2) {
					if (!device.getName().toLowerCase().startsWith("cbrick")||device.getName().toLowerCase().startsWith("cbrick_vscode")) return;
				}

    			// The scan callback can arrive off the main thread. The tip and the device list
    			// are only ever changed on the UI thread.
    			if (Looper.myLooper() == Looper.getMainLooper()) {
    				scan_tips.setVisibility(View.GONE);
    				adapter.addDevice(device);
                } else {
                	runOnUiThread(new Runnable() {
						@Override
						public void run() {
							scan_tips.setVisibility(View.GONE);
							adapter.addDevice(device); 
						}
					});
                }
       }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume");
        // A null adapter means the device has no Bluetooth adapter, and the dialog's only button
        // closes the activity.
        if(mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
            	// If the user turns Bluetooth on, the activity resumes again and takes the branch
            	// below. If the user cancels, onActivityResult finishes the activity.
            	Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent,
                		REQUEST_BLUETHOOTH_ENABLE);
            } else {
            	// Scanning waits until the location prompt is answered, unless location is already
            	// enabled.
            	if (!GlobalUtil.isLocationEnable(DeviceDiscoveryBLEActivity.this)) {
                        showOpenLocationTips();
                } else {
                	 doScan(true);
                }
            }
        } else {
        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        	builder.setMessage(getString(R.string.bluetooth_not_found));
        	builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
        	builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * The prompt cannot be cancelled. "Open" goes to the location settings with request code 3;
     * "cancel" starts scanning anyway.
     */
    private void showOpenLocationTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.location_open_require));
        builder.setPositiveButton(getString(R.string.open_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceDiscoveryBLEActivity.this.dialog = null;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 3);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceDiscoveryBLEActivity.this.dialog = null;
                doScan(true);
            }
        });
        builder.setCancelable(false);
        // Kept so that onActivityResult can close the prompt if it is still showing.
        dialog = builder.show();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 响应用户的选择: 未打开蓝牙则退出; 位置服务已打开则重新开始扫描
		super.onActivityResult(requestCode, resultCode, data);
    	// A cancelled Bluetooth enable request ends the activity; any other result is left to
    	// onResume.
    	if(requestCode == REQUEST_BLUETHOOTH_ENABLE) {
        	if(resultCode == Activity.RESULT_CANCELED) {
        		finish();
        	}
        } else if (requestCode == 3) {
            // With location still off only a toast is shown here; with location on, the scan
            // starts at once.
            if (!GlobalUtil.isLocationEnable(DeviceDiscoveryBLEActivity.this)) {
                Toast.makeText(DeviceDiscoveryBLEActivity.this, R.string.no_location_permisssion, Toast.LENGTH_LONG).show();
            } else {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                doScan(true);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_discovery);

        NotchScreenManager.getInstance().setDisplayInNotch(this);
		NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                	final RelativeLayout relativeLayout = findViewById(R.id.main_panel);
                	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)relativeLayout.getLayoutParams();
                	params.leftMargin = 40;
                	params.rightMargin = 40;
                	relativeLayout.setLayoutParams(params);
                }
            }
        });
        
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RobotApplication)getApplication()).playAudio("click.mp3");
				onBackPressed();
			}
		});

        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }

        // Loaded once, so nicknames saved while this screen is open are not picked up until it is
        // recreated.
        historyDeviceList = ((RobotApplication)getApplication()).getDatabaseHelper().getBleDbAdapter().fetchAllDevices("V2");

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, and onResume checks for that
        // case.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // The handler reaches the activity through a weak reference and ignores messages once the
        // activity is finishing.
        mHandler = new DeviceDiscoveryBLEHandler(DeviceDiscoveryBLEActivity.this);

        scan_tips = findViewById(R.id.scan_tips);

        scan_again = findViewById(R.id.scan_again);
        
        robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();
        // Only indices 0, 1, 7 and 6 set a tip text; any other index keeps the text from the
        // layout.
        if (robot_select_index == 0) {
        	scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.insect_union)));
		} else if (robot_select_index == 1) {
			scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.little_programmer)));
		} else if (robot_select_index == 7) {
            scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.cbrick_programmer)));
        } else if (robot_select_index == 6) {
            scan_tips.setText(String.format(getResources().getString(R.string.scanning_for_device), getResources().getString(R.string.coding_robot)));
        }
        
        adapter = new DeviceAdapter();
        list = findViewById(R.id.list_discovery);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(view, position);
            }
            
        });
    }
    
    private void doScan(boolean enable) {
    	// Dropping any pending phase switch first means repeated calls, from onResume, the
    	// prompt's cancel button or the settings result, leave exactly one timer running.
    	mHandler.removeMessages(SEARCHING_BLE);
    	Message msg = mHandler.obtainMessage();
    	msg.what = SEARCHING_BLE;
    	Logger.i(TAG, "DeviceDiscoveryBLEActivity doScan enable=" + enable);
        if (enable) {
            // A scanning phase starts the search animation and clears the list, so each phase
            // shows only the devices heard during that phase.
            scan_again.setBackgroundResource(R.drawable.bluetooth_searching);
            
            ((AnimationDrawable)scan_again.getBackground()).start();
            adapter.mLeDevices.clear();
            adapter.notifyDataSetChanged();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // False tells the delayed message to stop scanning when this phase ends.
            msg.obj = false;
        } else {
        	((AnimationDrawable)scan_again.getBackground()).stop();
        	scan_again.setBackgroundResource(R.drawable.z1);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            msg.obj = true;
        }
        // Queues the opposite phase SCAN_PERIOD milliseconds from now; for example, a scan started
        // at time 0 stops at 6000 ms and restarts at 12000 ms.
        mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the pending phase switch and stops the scan, so the on/off cycle stays
        // halted until onResume calls doScan(true) again.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
        	mHandler.removeMessages(SEARCHING_BLE);
        	mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

	/**
	 * Returns the tapped device as a Serializable "BTDevice" extra with RESULT_OK, then closes the
	 * screen.
	 */
	private void onListItemClick(View v, int index) {
		Logger.d(TAG, "onListItemClick");
		((RobotApplication)getApplication()).playAudio("click.mp3");
        final Intent intent = new Intent();
        Bundle bundle = new Bundle();
        BTDevice btDevice = (BTDevice)adapter.getItem(index);
        bundle.putSerializable("BTDevice", btDevice);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
	}

    /**
     * Linear search of the saved devices by MAC address; returns null when the address has never
     * been saved.
     */
    private String findNickname(String mac) {
    	int length = historyDeviceList.size();
    	for(int i=0; i<length; i++) {
    		if (historyDeviceList.get(i).getAddress().equals(mac)) {
    			return historyDeviceList.get(i).getNickname();
    		}
    	}
    	return null;
    }
    // Adapter for holding devices found through scanning.
    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<BTDevice> mLeDevices;
        private LayoutInflater mInflator;

        public DeviceAdapter() {
            super();
            mLeDevices = new ArrayList<BTDevice>();
            mInflator = DeviceDiscoveryBLEActivity.this.getLayoutInflater();
        }

        /**
         * An address already in the list is ignored, so the entry from the first sighting is kept
         * while a scan phase lasts.
         */
        public void addDevice(BluetoothDevice device) {
            boolean flag_new_device = true;
            for (BTDevice mLeDevice:mLeDevices) {
            	if (mLeDevice.getAddress().equals(device.getAddress()) ) {
            		flag_new_device = false;
            		break;
            	}
            }
            BTDevice btDevice = null;
            if (flag_new_device) {
                // The last field tags the device as "VScode" for index 6 or "V2" for any other
                // index.
                if (robot_select_index == 6) {
                    btDevice = new BTDevice(-1, device.getAddress(),
                            device.getName(), null, "VScode");
                } else {
                    btDevice = new BTDevice(-1, device.getAddress(),
                            device.getName(), null, "V2");
                }
            	// Copies the saved nickname for this address, if there is one.
            	String nickname = findNickname(device.getAddress());
            	if (nickname != null) {
            		btDevice.setNickname(nickname);
            	}
                mLeDevices.add(btDevice);
            	// Called on the UI thread, because onLeScan only reaches this method through the
            	// main looper.
            	DeviceDiscoveryBLEActivity.this.adapter.notifyDataSetChanged();
            }
            
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0; item clicks rely on the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A new row view is inflated only when the ListView offers none to reuse; a reused
                // row keeps its holder in the tag.
                view = mInflator.inflate(R.layout.device_discovery_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = view.findViewById(R.id.device_address);
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BTDevice btDevice = mLeDevices.get(i);
            final String mac_address = btDevice.getAddress();
            String nickname = btDevice.getNickname();
            viewHolder.deviceAddress.setText("MAC: " + mac_address);
            // The second row shows the stored nickname rather than the advertised name, with the
            // MAC address in the first row.
            viewHolder.deviceName.setText(nickname);       
            
            return view;
        }
    }

    /**
     * Caches a row's two text views so getView does not look them up again for every reused row.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }
    
    /**
     * Receives the delayed phase-switch messages that doScan queues and calls doScan with the flag
     * each one carries.
     */
    private class DeviceDiscoveryBLEHandler extends Handler {
        private final WeakReference<DeviceDiscoveryBLEActivity> mTarget;

        DeviceDiscoveryBLEHandler(DeviceDiscoveryBLEActivity activity) {
            mTarget = new WeakReference<DeviceDiscoveryBLEActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final DeviceDiscoveryBLEActivity activity = mTarget.get();

            if (activity != null && !activity.isFinishing()) {
            	switch(msg.what) {
            	case SEARCHING_BLE:
            		// msg.obj holds the Boolean set in doScan; converting it to a string and back
            		// recovers true or false.
            		activity.doScan(Boolean.valueOf(msg.obj.toString()));
            		break;
            	}
            }
        }

    }

}
