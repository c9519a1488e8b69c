/*
 * A draggable overlay view that shows battery levels for a brick (type "00") and two wireless
 * sensor rows. Its touch listener moves the window by rewriting the LayoutParams handed in through
 * setParams and passing them to the WindowManager, so setParams must be called before the first
 * touch, because ACTION_DOWN reads lp. A touch that ends within 5 pixels of where it started
 * counts as a tap and opens the Bluetooth device activity. updatePercentValue turns a raw power
 * reading into a percentage, fills the row chosen by the type, and hides sensor rows whose type no
 * longer appears in the application's wireless map. The context is cast to RobotApplication, so it
 * must be that application object or the cast throws.
 */
package robot.kidsblock.fdx.floatingview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import robot.kidsblock.fdx.DeviceMainBLEActivity;
import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.entity.Wireless;
import robot.kidsblock.fdx.log.Logger;

/**
 * Set up the floating window of the small window display status and move it for opening the Bluetooth page
 */
public class FloatWindowSmallView extends RelativeLayout {

    /**
     * Used to record the width of floating window
     */
    public static int viewWidth;

    /**
     * Used to record the height of floating window
     */
    public static int viewHeight;

    /**
     * Rows by index: 0 is the brick (type "00"), 1 is the type "02" sensor and 2 is the type "01"
     * sensor; each row has a title, a percent label, a progress bar and a container whose
     * visibility shows or hides it.
     */
    private TextView title0;
    private TextView title1;
    private TextView title2;
    private TextView percent0;
    private TextView percent1;
    private TextView percent2;
    private ProgressBar progress0;
    private ProgressBar progress1;
    private ProgressBar progress2;
    private RelativeLayout power_layout0;
    private RelativeLayout power_layout1;
    private RelativeLayout power_layout2;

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
     * Stays false until the first ACTION_DOWN; the first down measures the finger offset from lp,
     * and later downs measure it from the last recorded point x0/y0.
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

    private Context context;

    public FloatWindowSmallView(Context context) {
        super(context);
        this.context = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(this.context).inflate(R.layout.float_window_small, this);
        View view = findViewById(R.id.small_window_layout);

        title0 = view.findViewById(R.id.title0);
        title1 = view.findViewById(R.id.title1);
        title2 = view.findViewById(R.id.title2);

        percent0 = view.findViewById(R.id.percent0);
        percent1 = view.findViewById(R.id.percent1);
        percent2 = view.findViewById(R.id.percent2);

        progress0 = view.findViewById(R.id.progress0);
        progress1 = view.findViewById(R.id.progress1);
        progress2 = view.findViewById(R.id.progress2);

        power_layout0 =  view.findViewById(R.id.power_layout0);
        power_layout1 =  view.findViewById(R.id.power_layout1);
        power_layout2 =  view.findViewById(R.id.power_layout2);

        // These are static, so they hold the layout size of the most recently constructed view,
        // and the window params are built from that size.
        viewWidth =view.getLayoutParams().width;
        viewHeight =view.getLayoutParams().height;
        view.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // x1/y1 keep only the down point, which ACTION_UP compares against to
                        // detect a tap.
                        x1 = event.getRawX();
                        y1 = event.getRawY();
                        if (!initViewPlace) {
                            initViewPlace = true;
                            // mTouchStartX starts at 0, so the first down sets it to the finger's
                            // offset inside the window; for example, lp.x 100 with a touch at rawX
                            // 130 gives 30.
                            mTouchStartX += (event.getRawX()-lp.x);
                            mTouchStartY += (event.getRawY()-lp.y);
                        } else {
                            // After a down or a move, lp.x equals x0 - mTouchStartX, so adding
                            // rawX - x0 again yields rawX - lp.x: offset 30 with x0=180, then a
                            // down at 190, gives 40.
                            mTouchStartX += (event.getRawX() - x0);
                            mTouchStartY += (event.getRawY() - y0);
                        }
                        x0 = event.getRawX();
                        y0 = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // x0/y0 are updated before updateViewPosition so the window keeps the same
                        // finger offset; with offset 30, a finger at 200 moves lp.x to 170.
                        x0 = event.getRawX();
                        y0 = event.getRawY();
                        updateViewPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        float x2,y2;
                        x2 = event.getRawX();
                        y2 = event.getRawY();
                        Logger.d("liqy","x1="+x1+", y1="+y1+", x2="+x2+", y2="+y2);
                        // A tap needs less than 5 px of travel on both axes between down and up,
                        // so a drag that ends near its start also opens the page.
                        if (Math.abs(x2-x1) < 5 && Math.abs(y2-y1) < 5) {
                            openBlePage();
                        }
                        break;
                }
                // Consuming every event keeps this view receiving the MOVE and UP events of the
                // same gesture.
                return true;
            }
        });
    }

    private void updateViewPosition() {
        // The float-to-int cast truncates toward zero; lp is the shared params object and is
        // changed in place.
        lp.x = (int) (x0 - mTouchStartX);
        lp.y = (int) (y0 - mTouchStartY);
        windowManager.updateViewLayout(this, lp);
    }

    /**
     * open bluetooth pages
     */
    private void openBlePage() {
        ((RobotApplication) context).playAudio("click.mp3");
        Intent intent = new Intent(context, DeviceMainBLEActivity.class);
        // NEW_TASK is required because the activity is started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setParams(WindowManager.LayoutParams lp) {
        this.lp = lp;
    }
    /**
     *
     * @param power raw power value, 350..420 maps to 0..100%
     * @param type device type: 00, 01 or 02
     * @param deviceKey deviceAdress,sensorId
     */
    public void updatePercentValue(int power, String type , String deviceKey) {
        // Linear mapping with no clamping: 350 gives 0, 385 gives 50, 420 gives 100, 390 gives 57
        // (57.14 truncated) and 430 gives 114.
        int percent = (int) ((power - 350)*(100.0 / 70));
        // type must be non-null because equals is called on it; the brick row updates whether or
        // not deviceKey is in the wireless map.
        if (type.equals("00")) {
            power_layout0.setVisibility(View.VISIBLE);
            title0.setText(context.getString(R.string.cbrick));
            percent0.setText(percent + "%");
            // At or below 20% the bar switches to the low-power drawable; for example, a power of
            // 360 gives 14% and the low drawable.
            if (percent <= 20) {
                progress0.setProgressDrawable(getResources().getDrawable(R.drawable.power_less_progress_bar));
            } else {
                progress0.setProgressDrawable(getResources().getDrawable(R.drawable.power_progress_bar));
            }
            progress0.setProgress(percent);
        }

        // Sensor rows update only for keys present in the application's wireless map; any other
        // key, including one sent with a brick reading, triggers the rescan below.
        if (((RobotApplication) context).getWirelessSensorDeviceMap().containsKey(deviceKey)) {
            if (type.equals("01")) {
                power_layout2.setVisibility(View.VISIBLE);
                percent2.setText(percent + "%");
                title2.setText(context.getString(R.string.sensor_name1));
                if (percent <= 20) {
                    progress2.setProgressDrawable(getResources().getDrawable(R.drawable.power_less_progress_bar));
                } else {
                    progress2.setProgressDrawable(getResources().getDrawable(R.drawable.power_progress_bar));
                }
                progress2.setProgress(percent);
            } else if (type.equals("02")) {
                power_layout1.setVisibility(View.VISIBLE);
                percent1.setText(percent + "%");
                String sensorName;
                // get cannot return null here because containsKey was checked above; a version
                // equal to "B011", ignoring case, picks sensor_name2 and anything else picks
                // sensor_name0.
                if (((RobotApplication) context).getWirelessSensorDeviceMap().get(deviceKey).getSensorVersion().toUpperCase().equals("B011")) {
                    sensorName = context.getString(R.string.sensor_name2);
                    title1.setText(sensorName);
                } else {
                    sensorName = context.getString(R.string.sensor_name0);
                    title1.setText(sensorName);
                }
                if (percent <= 20) {
                    progress1.setProgressDrawable(getResources().getDrawable(R.drawable.power_less_progress_bar));
                } else {
                    progress1.setProgressDrawable(getResources().getDrawable(R.drawable.power_progress_bar));
                }
                progress1.setProgress(percent);
            }
        } else {
            boolean is02Exist=  false;
            boolean is01Exist =  false;
            // Scans every remaining sensor in the map and records which of types "01" and "02"
            // still exist, then hides the row of each type that is absent.
            for (Map.Entry<String, Wireless> entry : ((RobotApplication) context).getWirelessSensorDeviceMap().entrySet()) {
                Wireless wireless = entry.getValue();
                String sensorType = wireless.getSensorType();
                if (sensorType.equals("02")) {
                    is02Exist = true;
                } else if (sensorType.equals("01")) {
                    is01Exist = true;
                }
            }
            if (!is01Exist) {
                power_layout2.setVisibility(GONE);
            }
            if (!is02Exist) {
                power_layout1.setVisibility(GONE);
            }
        }
    }
}
