/*
 * A draggable overlay view that, on a tap, checks the device can use Bluetooth and then starts a
 * new connection to the brick. Dragging works as in the other small view: setParams must supply
 * the LayoutParams before the first touch, and each move rewrites them and calls updateViewLayout.
 * A tap checks in turn for Android 6.0 or later, Bluetooth switched on and location enabled, and
 * stops with a toast at the first check that fails. Otherwise it resets or disconnects the current
 * link, installs a connect listener and starts connecting. The listener stores the brick version
 * on the application and broadcasts the result, 1 for success and 0 for failure.
 */
package robot.kidsblock.fdx.floatingview;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.blueutils.ConnectListener;
import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

/**
 * Set up the floating window of the small window display status and move it for opening the Bluetooth page
 */
public class MpfFloatWindowSmallView extends RelativeLayout {

    /**
     * Used to record the width of floating window
     */
    public static int viewWidth;

    /**
     * Used to record the height of floating window
     */
    public static int viewHeight;

    /**
     * record the start point coordinates when move small window
     */
    private float mTouchStartX;
    private float mTouchStartY;

    /**
     * record the coordinates before and after moving
     */
    private float x0, x1;
    private float y0, y1;

    /**
     * False until the first ACTION_DOWN, which measures the finger offset from lp; later downs
     * measure it from the last point x0/y0.
     */
    private boolean initViewPlace = false;

    /**
     * The layoutparam value of the floating window in small window mode
     */
    private WindowManager.LayoutParams lp;

    /**
     * Window manager, used to update the display of the draggable view.
     */
    private WindowManager windowManager;

    private Activity activity;

    public MpfFloatWindowSmallView(Activity activity) {
        super(activity);
        this.activity = activity;

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(activity).inflate(R.layout.mpf_float_window_small, this);
        View view = findViewById(R.id.mpf_small_window_layout);
        // Static values that MpfWindowManager reads after constructing the view to size the window
        // params.
        viewWidth =view.getLayoutParams().width;
        viewHeight =view.getLayoutParams().height;

        Logger.d("MpfFloatWindowSmallView init");

        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The down point kept for the tap test at ACTION_UP.
                        x1 = event.getRawX();
                        y1 = event.getRawY();
                        // Same offset rule as the other small view: first from lp, then from the
                        // last down or move point x0/y0.
                        if (!initViewPlace) {
                            initViewPlace = true;
                            mTouchStartX += (event.getRawX()-lp.x);
                            mTouchStartY += (event.getRawY()-lp.y);
                        } else {
                            mTouchStartX += (event.getRawX() - x0);
                            mTouchStartY += (event.getRawY() - y0);
                        }
                        x0 = event.getRawX();
                        y0 = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Storing the point before updateViewPosition keeps the finger at the same
                        // offset inside the window.
                        x0 = event.getRawX();
                        y0 = event.getRawY();
                        updateViewPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        float x2,y2;
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                        Logger.d("liqy","x1="+x1+", y1="+y1+", x2="+x2+", y2="+y2);
                        // Less than 5 px of travel on both axes counts as a tap and starts the
                        // connect flow.
                        if (Math.abs(x2-x1) < 5 && Math.abs(y2-y1) < 5) {
                            openBlePage();
                        }
                        break;
                }
                // Consuming every event keeps MOVE and UP events coming to this view.
                return true;
            }
        });
    }

    /**
     * open bluetooth pages
     */
    private void openBlePage() {
        ((RobotApplication) activity.getApplicationContext()).playAudio("click.mp3");
        // if the system version is below 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(activity, getResources().getString(R.string.android_version_unsupported),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // detect whether the bluetooth function on mobile phone turns on, if not, turn it on.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only requests that Bluetooth turn on and returns at once, so the method stops
        // here and the user must tap again once Bluetooth is on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            Toast.makeText(activity, getResources().getString(R.string.wait_for_ble_open),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // When location is off, a toast appears and after 2 s the location settings screen opens
        // with request code 3, so its result goes to this activity's onActivityResult.
        if (!GlobalUtil.isLocationEnable(activity)) {
            Toast.makeText(activity, getResources().getString(R.string.open_ble_tips), Toast.LENGTH_LONG).show();
            // new Handler() binds to the calling thread's looper, which is the UI thread here
            // because a touch event calls this method.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivityForResult(intent, 3);
                }
            }, 2000);
            return;
        }

        Toast.makeText(activity, R.string.mpf_restart_tips, Toast.LENGTH_SHORT).show();
        // If isConnecting is true, a brick whose stored version is 0x02 is reset and the UI thread
        // sleeps 500 ms; any other version is disconnected instead.
        if (SendingCodeUtils.getInstance().isConnecting()) {
            if (((RobotApplication) activity.getApplicationContext()).getMpfBrickVersion() == 0x02) {
                SendingCodeUtils.getInstance().reset();
                Logger.d("SendingCodeUtils.getInstance().reset()");
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                SendingCodeUtils.getInstance().disConnect();
                Logger.d("SendingCodeUtils.getInstance().disConnect()");
            }
        }

        // The listener is replaced on each tap, so only the latest tap's callbacks run.
        SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
            @Override
            public void connectSuccess(byte[] data) {
                // Byte 7 of the reply is stored as the brick version; null data stores 0, so a
                // later tap takes the disconnect path rather than reset.
                if (data != null) {
                    ((RobotApplication) activity.getApplicationContext()).setMpfBrickVersion(data[7]);
                    Logger.d("mpf connect success, data[7]=" + data[7]);
                }else {
                    ((RobotApplication) activity.getApplicationContext()).setMpfBrickVersion(0);
                    Logger.d("mpf connect success by hand");
                }
                Toast.makeText(activity, R.string.mpf_connect_tips_success, Toast.LENGTH_LONG).show();
                ((RobotApplication) activity.getApplicationContext()).playAudio("bluetooth.mp3");

                // Listeners receive the outcome in the int extra "extra_data", 1 on success.
                Intent intent = new Intent("mpf.broadcast.bluetooth.robot.kidsmind.com");
                intent.putExtra("extra_data", 1);
                activity.sendBroadcast(intent);
            }

            @Override
            public void connectFail() {
                Logger.d("mpf connect fail");
                Toast.makeText(activity, R.string.mpf_connect_tips_fail, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent("mpf.broadcast.bluetooth.robot.kidsmind.com");
                intent.putExtra("extra_data", 0);
                activity.sendBroadcast(intent);

                // The link is disconnected after the failure broadcast is sent.
                SendingCodeUtils.getInstance().disConnect();
            }
        });

        // Connecting starts only after the listener is set, so its callbacks are in place.
        SendingCodeUtils.getInstance().connectDevices();

    }

    public void setParams(WindowManager.LayoutParams lp) {
        this.lp = lp;
    }

    private void updateViewPosition() {
        // Truncates to int; lp must be the same object that was passed to addView for
        // updateViewLayout to move this window.
        lp.x = (int) (x0 - mTouchStartX);
        lp.y = (int) (y0 - mTouchStartY);
        windowManager.updateViewLayout(this, lp);
    }
}
