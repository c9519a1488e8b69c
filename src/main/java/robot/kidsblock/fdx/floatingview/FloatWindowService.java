/*
 * Keeps a small overlay window on screen while any activity of the app is started, and feeds the
 * window the power reports that the BLE service broadcasts. onCreate builds the layout params
 * once, adds the window, and then registers two listeners: one for the power broadcast and one for
 * the activity lifecycle. The lifecycle listener counts started activities and adds or removes the
 * window as the count moves between zero and one. show keeps the shown flag in step with the
 * window manager. onDestroy undoes everything, so the service must be created before it is
 * destroyed.
 */
package robot.kidsblock.fdx.floatingview;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import robot.kidsblock.fdx.BluetoothLeServiceNew;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.log.Logger;

/**
 * The power window of robots 0 to 2: shows FloatWindowSmallView while the app is in front (it
 * has a started activity) and fills its rows from the BLE service's power reports.
 */
public class FloatWindowService extends Service {
    private static final String TAG = "FloatWindowService";

    private FloatWindowSmallView smallWindow;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private boolean shown = false;
    /**
     * MainActivity, in front, starts this service, so the count starts at one.
     */
    private int startedActivities = 1;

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
        params = new WindowManager.LayoutParams();
        // Before Android 8 an app overlay uses TYPE_SYSTEM_ALERT. From Android 8 on,
        // TYPE_APPLICATION_OVERLAY is the type an app overlay must use.
        params.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the activity beneath. Not touch modal, so touches
        // outside the small window reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = FloatWindowSmallView.viewWidth;
        params.height = FloatWindowSmallView.viewHeight;
        // Starts the window at the right edge of the display, a third of the way down.
        params.x = windowManager.getDefaultDisplay().getWidth();
        params.y = windowManager.getDefaultDisplay().getHeight() / 3;
        // The view gets the same params object that addView uses.
        smallWindow.setParams(params);
        show(true);
        registerReceiver(powerReceiver, new IntentFilter(BluetoothLeServiceNew.ACTION_POWER));
        getApplication().registerActivityLifecycleCallbacks(foreground);
    }

    /**
     * The shown flag stops the window from being added twice, and stops removeView from being
     * called on a window that is not attached.
     */
    private void show(boolean show) {
        if (show && !shown) {
            windowManager.addView(smallWindow, params);
        } else if (!show && shown) {
            windowManager.removeView(smallWindow);
        }
        shown = show;
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "FloatWindowService onDestroy");
        // Both listeners are unregistered before the window is removed, so a late lifecycle
        // callback or power report cannot add the window back or update it afterwards.
        getApplication().unregisterActivityLifecycleCallbacks(foreground);
        unregisterReceiver(powerReceiver);
        show(false);
        ((RobotApplication) getApplication()).setFloatServiceOpen(false);
        super.onDestroy();
    }

    private final Application.ActivityLifecycleCallbacks foreground = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment tests the old value, so the window is added only on the step from 0
            // to 1. Example: MainActivity stops and the count drops 1→0, which hides the window;
            // the next start sees 0 and shows it again, leaving the count at 1.
            if (startedActivities++ == 0) {
                show(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Pre-decrement: the window goes when the last started activity stops.
            if (--startedActivities == 0) {
                show(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A report without a power extra shows as 0. A missing type or device key arrives as
            // null.
            smallWindow.updatePercentValue(intent.getIntExtra(BluetoothLeServiceNew.EXTRA_POWER, 0),
                    intent.getStringExtra(BluetoothLeServiceNew.EXTRA_TYPE),
                    intent.getStringExtra(BluetoothLeServiceNew.EXTRA_DEVICE_KEY));
        }
    };
}
