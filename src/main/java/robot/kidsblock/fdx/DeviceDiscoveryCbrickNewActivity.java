/*
 * Lists nearby Bluetooth LE devices whose advertised name starts with a fixed prefix, and returns
 * the one the user taps to the caller as a serialized BTDevice. onResume decides whether a scan
 * can start. If there is no adapter, a dialog offers only to exit. If Bluetooth is off, the user
 * is asked to enable it, and if location is off, the user is asked to open settings; otherwise
 * scanning begins. doScan and the handler form a loop: each call posts a SEARCHING_BLE message
 * carrying the opposite flag, so scanning turns on and off every SCAN_PERIOD until onPause removes
 * the pending message. Found devices are kept unique by address and take nicknames from saved V3
 * history records.
 */
package robot.kidsblock.fdx;

import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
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

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceDiscoveryCbrickNewActivity extends Activity {
	private static final String TAG = "DeviceDiscoveryCbrickNewActivity";
	/**
	 * Message code for the delayed scan toggle; doScan removes any pending one before posting, so
	 * at most one toggle is ever queued.
	 */
	private static final int SEARCHING_BLE = 2;
	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult closes the activity when the
	 * user cancels it.
	 */
	private static final int REQUEST_BLUETHOOTH_ENABLE = 1;
	private ListView list;
	private ImageView scan_again;
	private TextView scan_tips;
	private DeviceAdapter adapter;
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceDiscoveryCbrickNewHandler mHandler;
	/**
	 * Length of each half of the cycle: scanning runs this long, then stays stopped this long
	 * before doScan(true) runs again.
	 */
	private static final long SCAN_PERIOD = 6000; // Stops scanning after 6
													// seconds.
	private ArrayList<BTDevice> historyDeviceList;
	/**
	 * Dialog reference that onActivityResult dismisses and clears when it is still set; the
	 * location-prompt buttons also clear it.
	 */
	private AlertDialog dialog;

	/**
	 * Runs for every advertisement received; only devices with a non-null name starting with the
	 * prefix, compared in lower case, are passed on, and repeat reports from the same device are
	 * dropped by addDevice's address check.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device.getName() != null && (device.getName().toLowerCase().startsWith("qunyu_"))) {
				// The callback thread is not fixed, so view and adapter changes go through
				// runOnUiThread unless already on the main looper; the tip is hidden once the
				// first match arrives.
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
		}
	};

	/**
	 * Runs on every return to the foreground, so scanning restarts here after onPause stopped it;
	 * checks go adapter present, then Bluetooth on, then location on, and only when all pass does
	 * a scan start directly.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.i(TAG, "onResume");
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				// The answer arrives in onActivityResult before onResume runs again; if Bluetooth
				// was enabled, that next onResume reaches the scan branch.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_BLUETHOOTH_ENABLE);
			} else {
				if(!GlobalUtil.isLocationEnable(this)){
					showOpenLocationTips();
				}else {
					doScan(true);
				}
			}
		} else {
			// No adapter on this device: a non-cancelable dialog whose only button closes the
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.bluetooth_not_found));
			builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setCancelable(false);
			dialog = builder.show();
		}

	}

	/**
	 * Asks the user to turn location on; opening settings comes back through onActivityResult with
	 * request code 3, while Cancel starts scanning anyway with location still off.
	 */
	private void showOpenLocationTips(){
		//跳转定位设置页
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.location_open_require));
		builder.setPositiveButton(getString(R.string.open_title),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DeviceDiscoveryCbrickNewActivity.this.dialog = null;
						Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Request code 3 is matched in onActivityResult to re-check location after
						// the settings page closes.
						startActivityForResult(intent, 3);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DeviceDiscoveryCbrickNewActivity.this.dialog = null;
						doScan(true);
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BLUETHOOTH_ENABLE) {
			// Declining to enable Bluetooth leaves nothing to scan with, so the activity closes
			// without setting a result.
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
		} else if (requestCode == 3) { //定位设置页
			// Location still off: only a toast is shown and no scan starts from here.
			if(!GlobalUtil.isLocationEnable(this)){
				Toast.makeText(this, R.string.no_location_permisssion,
						Toast.LENGTH_LONG).show();
			}else {
				if(dialog!=null){
					dialog.dismiss();
					dialog=null;
				}
				doScan(true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the scan cycle runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_device_discovery);
		/** once in notch screen, call this method to set display state  */
		NotchScreenManager.getInstance().setDisplayInNotch(this);
		/** once after window prepared, call getNotchInfo to get notch info, callback with NotchScreenInfo  */
		NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
			@Override
			public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
				Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
				// On notched screens the main panel gets a 40 px margin on both sides so its
				// content is not drawn under the notch.
				if (notchScreenInfo.hasNotch) {
					RelativeLayout main_panel = findViewById(R.id.main_panel);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main_panel.getLayoutParams();
					lp.leftMargin = 40;
					lp.rightMargin = 40;
					main_panel.setLayoutParams(lp);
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
		// Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
			finish();
		}

		// Saved V3 devices are read once here; findNickname searches only this list, so history
		// changed while the activity is open is not seen.
		historyDeviceList = ((RobotApplication) getApplication()).getDatabaseHelper().getBleDbAdapter()
				.fetchAllDevices("V3");
		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through
		// BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Null on hardware without Bluetooth; onResume checks this before any scan starts.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mHandler = new DeviceDiscoveryCbrickNewHandler(this);
		scan_tips = findViewById(R.id.scan_tips);
		scan_again = findViewById(R.id.scan_again);
		// Chooses the robot name placed in the scanning tip; any index other than 0, 1, 6 or 7
		// leaves the layout's own text.
		int robotSelectIndex = ((RobotApplication)getApplication()).getRobot_select_index();
		if(robotSelectIndex==0){
			scan_tips.setText(String.format(getResources().getString(
					R.string.scanning_for_device), getResources().getString(
					R.string.insect_union)));
		}else if(robotSelectIndex==1) {
			scan_tips.setText(String.format(getResources().getString(
					R.string.scanning_for_device), getResources().getString(
					R.string.little_programmer)));
		}else if(robotSelectIndex==7) {
			scan_tips.setText(String.format(getResources().getString(
					R.string.scanning_for_device), getResources().getString(
					R.string.cbrick_programmer)));
		}else if(robotSelectIndex==6) {
			scan_tips.setText(String.format(getResources().getString(
					R.string.scanning_for_device), getResources().getString(
					R.string.coding_robot)));
		}
		adapter = new DeviceAdapter();
		list = findViewById(R.id.list_discovery);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				onListItemClick(view, position);
			}
		});
	}

	/**
	 * Switches scanning on or off and schedules the opposite switch through the handler:
	 * doScan(true) at 0 s posts false for 6 s, doScan(false) at 6 s posts true for 12 s, and so
	 * on. Removing pending messages first keeps two cycles from interleaving when onResume, the
	 * location dialog or onActivityResult call this while a toggle is already queued.
	 */
	private void doScan(boolean enable) {
		mHandler.removeMessages(SEARCHING_BLE);
		Message msg = mHandler.obtainMessage();
		msg.what = SEARCHING_BLE;
		Logger.i(TAG, "DeviceDiscoveryCbrickNewActivity doScan enable="+enable);
		if (enable) {
			scan_again.setBackgroundResource(R.drawable.bluetooth_searching);
			AnimationDrawable animationDrawable=(AnimationDrawable) scan_again.getBackground();
			animationDrawable.start();
			// The list is emptied at every scan start, so a device that stops advertising is gone
			// from the next cycle.
			adapter.mLeDevices.clear();
			adapter.notifyDataSetChanged();
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			// The next state travels as a Boolean in obj; the handler reads it back through
			// toString and Boolean.valueOf.
			msg.obj = false;
		} else {
			// Stopping relies on the background set by the start branch being an
			// AnimationDrawable, then swaps in the idle image.
			AnimationDrawable animationDrawable=(AnimationDrawable) scan_again.getBackground();
			animationDrawable.stop();
			scan_again.setBackgroundResource(R.drawable.z1);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			msg.obj = true;
		}
		mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
	}

	/**
	 * Stops the scan and drops the queued toggle, so nothing scans or restarts while the activity
	 * is hidden; onResume starts a fresh cycle.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
			mHandler.removeMessages(SEARCHING_BLE);
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}


	/**
	 * Backs the list with BTDevice records built from scan results, one per address.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private ArrayList<BTDevice> mLeDevices;
		private LayoutInflater mInflator;

		public DeviceAdapter() {
			super();
			mLeDevices = new ArrayList<BTDevice>();
			mInflator = DeviceDiscoveryCbrickNewActivity.this.getLayoutInflater();
		}

		/**
		 * A linear address comparison keeps one row per device. New rows get id -1, name CBrickV3
		 * and type V3, and take the saved nickname when the address is found in history.
		 */
		public void addDevice(BluetoothDevice device) {
			boolean contain = false;
			for (BTDevice mLeDevice : mLeDevices) {
				if (mLeDevice.getAddress().equals(device.getAddress())) {
					contain = true;
					break;
				}
			}
			if (!contain) {
				BTDevice btDevice = new BTDevice(-1, device.getAddress(), "CBrickV3", null, "V3");
				String nickname = findNickname(device.getAddress());
				if (nickname != null)
					btDevice.setNickname(nickname);
				mLeDevices.add(btDevice);
				adapter.notifyDataSetChanged();
			}
		}

		public int getCount() {
			return mLeDevices.size();
		}

		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		/**
		 * Every row reports id 0; item clicks use the position instead.
		 */
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Recycled rows keep their looked-up views in the ViewHolder tag, so inflation and
		 * findViewById happen only for new rows.
		 */
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflator.inflate(R.layout.device_discovery_list_item, null);
				viewHolder.deviceAddress = view.findViewById(R.id.device_address);
				viewHolder.deviceName = view.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BTDevice device = mLeDevices.get(i);
			final String deviceAddress = device.getAddress();
			final String deviceName = device.getNickname();
			viewHolder.deviceAddress.setText("MAC: " + deviceAddress);
			viewHolder.deviceName.setText(deviceName);
			return view;
		}
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
	}

	/**
	 * Returns the tapped BTDevice under the key BTDevice with RESULT_OK and closes; the caller
	 * reads it back as a Serializable extra.
	 */
	private void onListItemClick(View view, int position) {
		Logger.d(TAG, "onListItemClick");
		((RobotApplication) getApplication()).playAudio("click.mp3");
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("BTDevice", (BTDevice) adapter.getItem(position));
		intent.putExtras(mBundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns the nickname of the first history entry whose address is exactly equal, case
	 * included, or null when none matches.
	 */
	private String findNickname(String mac) {
		int size = historyDeviceList.size();
		for (int i = 0; i < size; i++) {
			if (historyDeviceList.get(i).getAddress().equals(mac)) {
				return historyDeviceList.get(i).getNickname();
			}
		}
		return null;
	}

	/**
	 * Drives the scan cycle; the target is held through a WeakReference, and messages are ignored
	 * once the activity is gone or finishing.
	 */
	private class DeviceDiscoveryCbrickNewHandler extends Handler {

		private final WeakReference<DeviceDiscoveryCbrickNewActivity> mTarget;

		DeviceDiscoveryCbrickNewHandler(DeviceDiscoveryCbrickNewActivity target) {
			mTarget = new WeakReference<DeviceDiscoveryCbrickNewActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceDiscoveryCbrickNewActivity target = mTarget.get();
			if (target == null || target.isFinishing())
				return;
			switch (msg.what) {
				case SEARCHING_BLE:
					target.doScan(Boolean.valueOf(msg.obj.toString()));
					break;
			}
		}
	}
}
