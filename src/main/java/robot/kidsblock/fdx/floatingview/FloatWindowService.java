package robot.kidsblock.fdx.floatingview;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import robot.kidsblock.fdx.BluetoothLeServiceNew;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.log.Logger;

/**
 * The power window of robots 0 to 2: shows FloatWindowSmallView while the service runs and fills
 * its rows from the BLE service's power reports.
 */
public class FloatWindowService extends Service {
    private static final String TAG = "FloatWindowService";

    private FloatWindowSmallView smallWindow;
    private WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "FloatWindowService onCreate");
        ((RobotApplication) getApplication()).setFloatServiceOpen(true);
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        smallWindow = new FloatWindowSmallView(getApplicationContext());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = FloatWindowSmallView.viewWidth;
        params.height = FloatWindowSmallView.viewHeight;
        params.x = windowManager.getDefaultDisplay().getWidth();
        params.y = windowManager.getDefaultDisplay().getHeight() / 3;
        smallWindow.setParams(params);
        windowManager.addView(smallWindow, params);
        registerReceiver(powerReceiver, new IntentFilter(BluetoothLeServiceNew.ACTION_POWER));
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "FloatWindowService onDestroy");
        unregisterReceiver(powerReceiver);
        windowManager.removeView(smallWindow);
        ((RobotApplication) getApplication()).setFloatServiceOpen(false);
        super.onDestroy();
    }

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            smallWindow.updatePercentValue(intent.getIntExtra(BluetoothLeServiceNew.EXTRA_POWER, 0),
                    intent.getStringExtra(BluetoothLeServiceNew.EXTRA_TYPE),
                    intent.getStringExtra(BluetoothLeServiceNew.EXTRA_DEVICE_KEY));
        }
    };
}
