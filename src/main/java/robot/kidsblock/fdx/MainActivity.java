/*
 * Runs the app's home screen. It reads the selected robot index from the application object and
 * builds a paged grid of feature tiles, and each tile opens an editor, control, AI, 3D model,
 * course or settings screen. Robot indices 3, 4, 5, 8 and 9 connect through the SendingCodeUtils
 * singleton and bind MpfFloatWindowService, while the other indices drive BluetoothLeServiceNew
 * through intents and may start FloatWindowService. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, switches the Bluetooth button between a disconnect animation and
 * a robot image. The first launch for each robot shows a guide overlay, then an overlay-permission
 * check that leads on to the upgrade check and the float service start.
 */
package robot.kidsblock.fdx;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.smarx.notchlib.NotchScreenManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import robot.kidsblock.fdx.ai.AsrControlActivity;
import robot.kidsblock.fdx.ai.servo.AIPortraitServoActivity;
import robot.kidsblock.fdx.blueutils.ConnectListener;
import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import robot.kidsblock.fdx.entity.Course;
import robot.kidsblock.fdx.floatingview.FloatWindowService;
import robot.kidsblock.fdx.floatingview.MpfFloatWindowService;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.upgrade.UpgradeEntity;
import robot.kidsblock.fdx.upgrade.UpgradeUtil;
import robot.kidsblock.fdx.utils.GlobalUtil;
import robot.kidsblock.fdx.utils.ImageUtil;
import robot.kidsblock.fdx.view.VerticalPagerAdapter;
import robot.kidsblock.fdx.view.VerticalViewPager;

/**
 * Implements View.OnClickListener so that every grid tile can share one onClick. That method
 * dispatches on the string resource id stored as the tile's tag.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    private TextView btn_select_help;
    private TextView btn_select_robot;
    private ImageView btn_bluethooth;
    private ImageButton exit_btn;
    private WebView _webView;
    private AnimationDrawable aniDraw;

    private LinearLayout mPaginationContainer;
    private VerticalViewPager mVerticalViewPager;
    private VerticalAdapter mAdapter;
    /**
     * Number of pages of six tiles, recomputed by fillViewPager. The page indicator is drawn only
     * when this is greater than 1.
     */
    private int sumPage = 0;
    /**
     * Index of the page currently selected in the vertical pager, updated by the page-change
     * listener set in fillViewPager.
     */
    private int pageIndex = 0;
    /**
     * Tiles per page. This must match the six slot views model_layout0 to model_layout5 in
     * model_pager_item, because fillViewPager only fills slot indices 0 to 5.
     */
    private final int onePageSize = 6;
    private MpfFloatWindowService mpfFloatWindowService;
    private RelativeLayout mpf_tips_layout;
    private ImageView light_loading;
    private TextView mpf_tips_content;
    /**
     * Copy of the application's robot index, read in onCreate and refreshed in onNewIntent. Nearly
     * every branch in this class tests it, so after it changes, fillViewPager must run again for
     * the tiles to match.
     */
    private int robot_select_index = 0;
    /**
     * Counts the float-permission dialogs shown by askForOpenPermission; each activity instance
     * shows at most two.
     */
    private int req_float_permission_times = 0;
    /**
     * In-memory mirror of the persisted "check_permission_flag" preference. Once it reaches 1,
     * checkPermission shows only a toast instead of the explanation dialog.
     */
    private int check_permission_flag = 0;
    /**
     * One inflated page view for each group of up to six items. The adapter holds this same list
     * object, so clearing it in fillViewPager also empties the list the current adapter reads.
     */
    private List<View> verticalViews = new ArrayList<>();

    /**
     * Tile list for index 0. Its six entries fill exactly one page, and their order sets the slot
     * positions.
     */
    private ArrayList<ModelItem> modelArrInsect = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
        add(new ModelItem(R.string.model_path, R.drawable.model_path));
    }};

    /**
     * Tile list shared by indices 1, 6 and 8: five tiles, so one page with one empty slot.
     */
    private ArrayList<ModelItem> modelArrLego = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list for index 2. It starts with the motor servo tile and places 3D before AI.
     */
    private ArrayList<ModelItem> modelArrServoBot = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_motor_servo, R.drawable.model_random));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list for index 3.
     */
    private ArrayList<ModelItem> modelArrMpfEngeerBot = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list shared by indices 4, 7 and 9. Its course tile brings it to six entries.
     */
    private ArrayList<ModelItem> modelArrSteamLab = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_course, R.drawable.model_video_course));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * Tile list for index 5.
     */
    private ArrayList<ModelItem> modelArrCarEngineer = new ArrayList<ModelItem>() {{
        add(new ModelItem(R.string.model_run, R.drawable.model_move));
        add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
        add(new ModelItem(R.string.model_ai, R.drawable.model_ai));
        add(new ModelItem(R.string.model_3d, R.drawable.model_3d));
        add(new ModelItem(R.string.model_settings, R.drawable.model_about));
    }};

    /**
     * List currently displayed, cleared and refilled from one of the arrays above on each
     * fillViewPager. It stays empty for any index without a branch, which gives zero pages.
     */
    private ArrayList<ModelItem> modelArrLast = new ArrayList<>();

    /**
     * Request codes that onActivityResult uses to tell results apart: 111 comes back from the
     * system overlay-permission screen, 112 from the app details settings page.
     */
    private static final int REQUEST_OVERLAYS = 111;
    private static final int REQUEST_COMMON_FLOAT_OVERLAYS = 112;

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Runs initMPFJudge on every resume so the Bluetooth button reflects the connection state
        // after returning from other screens.
        initMPFJudge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the button animation while the activity is not in the foreground. For indices 3,
        // 4, 5, 8 and 9, initMPFJudge restarts it on the next resume if the device is still not
        // connecting.
        stopAnim();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onBackPressed() {
        // While the web view is showing, back tells the page to close itself and hides the view
        // instead of leaving the activity.
        if (_webView != null && _webView.getVisibility() == View.VISIBLE) {
            runJavaScript("closePage();");
            doCloseWebView();
            return;
        }
        // Two back presses within 2000 ms finish the activity. mPressedTime starts at 0, so the
        // first press always records the time and shows the exit toast.
        if (System.currentTimeMillis() - mPressedTime < 2000) {
            finish();
        } else {
            mPressedTime = System.currentTimeMillis();
            Toast.makeText(this, getResources().getString(R.string.exit_tips), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the getIntent call below reads the new extras, not the
        // ones from the original launch.
        setIntent(intent);
        Log.i(TAG, "onNewIntent");
        // Only intents that carry is_need_fresh set to true re-read the robot selection. Any other
        // new intent leaves the screen unchanged.
        boolean needRefresh = getIntent().getBooleanExtra("is_need_fresh", false);
        if (!needRefresh) {
            return;
        }

        // Picks up the robot chosen elsewhere; every later branch in this method uses the new
        // value.
        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        if (((RobotApplication) getApplication()).isMpfFloatServiceOpen()) {
            // Unbinds the MPF float service when the newly selected robot is not 3, 4, 5, 8 or 9,
            // the robots startPowerService binds it for.
            if (robot_select_index != 3 && robot_select_index != 4 && robot_select_index != 5 && robot_select_index != 8 && robot_select_index != 9) {
                unbindService(conn);
            }
        } else {
            playGuideVideo();
        }

        // FloatWindowService is stopped when the new index falls outside 0, 1 and 2.
        if (((RobotApplication) getApplication()).isFloatServiceOpen()) {
            if (robot_select_index != 0 && robot_select_index != 1 && robot_select_index != 2) {
                Intent intentService = new Intent(this, FloatWindowService.class);
                stopService(intentService);
            }
        } else if (((RobotApplication) getApplication()).isMpfFloatServiceOpen()) {
            playGuideVideo();
        }


        // Rebuilds the tiles for the newly selected robot.
        fillViewPager();
    }

    /**
     * For indices 3, 4, 5, 8 and 9 on Lollipop and later, initializes SendingCodeUtils and the tip
     * views, then sets the button from the connection state. Indices 0, 1, 2, 6 and 7 instead ask
     * BluetoothLeServiceNew for connected devices, and the receiver handles the
     * ACTION_CONNECTED_DEVICES broadcast that comes back. Any other index does nothing.
     */
    private void initMPFJudge() {
        Log.i(TAG, "initMPFJudge");
        if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The null check on mpf_tips_layout makes the init and view lookups run only on
                // the first resume. onResume follows onCreate, so these views are set before the
                // Bluetooth button can be tapped.
                if (mpf_tips_layout == null) {
                    SendingCodeUtils.getInstance().init(getApplication());
                    mpf_tips_layout = findViewById(R.id.mpf_tips_layout);
                    light_loading = findViewById(R.id.light_loading);
                    mpf_tips_content = findViewById(R.id.mpf_tips_content);
                }
                // When isConnecting reports false, the button shows the disconnect animation.
                // Otherwise it shows a static image chosen by index; 3 and 5 share one image.
                if (!SendingCodeUtils.getInstance().isConnecting()) {
                    startAnim();
                } else {
                    stopAnim();
                    if (robot_select_index == 3 || robot_select_index == 5) {
                        btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                    } else if (robot_select_index == 4) {
                        btn_bluethooth.setBackgroundResource(R.drawable.steam_lab);
                    } else if (robot_select_index == 8) {
                        btn_bluethooth.setBackgroundResource(R.drawable.ai_jiqiren);
                    } else if (robot_select_index == 9) {
                        btn_bluethooth.setBackgroundResource(R.drawable.little_niudun);
                    }
                }
            }

        } else if (robot_select_index == 0 || robot_select_index == 1 || robot_select_index == 2 || robot_select_index == 6 || robot_select_index == 7) {
            // The action string tells the service to report connected devices. The answer comes
            // back asynchronously as a broadcast, not as a return value.
            Intent intentService = new Intent(this, BluetoothLeServiceNew.class);
            intentService.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
            startService(intentService);
        }

    }

    /**
     * The animation-list background must be set before getBackground is read, or the cast to
     * AnimationDrawable would fail. The previous drawable held in aniDraw is stopped before the
     * new one is fetched and started.
     */
    private void startAnim() {
        Logger.d(TAG, "startAnim");
        btn_bluethooth.setBackgroundResource(R.anim.main_ble_disconnect_anim);
        stopAnim();
        aniDraw = (AnimationDrawable) btn_bluethooth.getBackground();
        aniDraw.start();
    }

    /**
     * Tolerates a null aniDraw. The field keeps its drawable after stopping, so repeated calls
     * simply call stop again.
     */
    private void stopAnim() {
        if (aniDraw != null) {
            Logger.d(TAG, "stopAnim");
            aniDraw.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_main);
        // The alternate background is applied only when the application reports isScreenwl43 as
        // true.
        if (((RobotApplication) getApplication()).isScreenwl43()) {
            View mainbg = findViewById(R.id.main_bg);
            mainbg.setBackgroundResource(R.drawable.index_main_bg1);
        }

        // Must be read before fillViewPager and playGuideVideo below, since both depend on it.
        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();

        btn_select_help = findViewById(R.id.btn_select_help);
        btn_select_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(MainActivity.this, UserInstructionActivity.class);
                startActivity(intent);
            }
        });

        btn_bluethooth = findViewById(R.id.btn_bluethooth);
        // For indices 3, 4, 5, 8 and 9 the tap runs a chain of checks, each of which returns
        // early: Android 6.0 or later, Bluetooth enabled, location enabled. It then connects
        // through SendingCodeUtils unless isConnecting already reports true. Other indices open a
        // device screen instead.
        btn_bluethooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
                        return;
                    }
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // When the device has no Bluetooth adapter, this check is skipped and the
                    // location check still runs.
                    if (bluetoothAdapter != null) {
                        if (!bluetoothAdapter.isEnabled()) {
                            // enable() returns before Bluetooth is on. The handler returns after
                            // the toast, so the user must tap again once the adapter is ready.
                            bluetoothAdapter.enable();
                            Toast.makeText(MainActivity.this, getResources().getString(R.string.wait_for_ble_open), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // Shows a dialog that cannot be cancelled and offers the location settings
                    // screen; the connect attempt waits for a later tap.
                    if (!GlobalUtil.isLocationEnable(MainActivity.this)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(MainActivity.this.getString(R.string.location_open_require));
                        builder.setPositiveButton(MainActivity.this.getString(R.string.open_title), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(intent, 3);
                            }

                        });
                        builder.setNegativeButton(MainActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }

                    // A new listener replaces any earlier one on each attempt, and connectDevices
                    // is called only when isConnecting reports false.
                    if (!SendingCodeUtils.getInstance().isConnecting()) {
                        // Shows the tip overlay with a looping rotation on the loading icon while
                        // the connection is attempted.
                        mpf_tips_layout.setVisibility(View.VISIBLE);
                        light_loading.setBackgroundResource(R.drawable.light_loading);
                        Animation rotate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.comm_loop_anim);
                        light_loading.setAnimation(rotate);

                        mpf_tips_content.setText(R.string.mpf_connect_tips_text);
                        SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
                            @Override
                            public void connectSuccess(byte[] data) {
                                // A null payload is logged as a manual connection and stores
                                // version 0. Otherwise byte 7 of the payload is stored, so the
                                // array needs at least eight bytes.
                                if (data != null) {
                                    // The byte is sign-extended into the int, so a byte of 0xF0 is
                                    // stored as -16.
                                    int b = data[7];
                                    ((RobotApplication) MainActivity.this.getApplication()).setMpfBrickVersion(b);
                                    Logger.d("mpf connect success, data[7]=" + b);
                                } else {
                                    ((RobotApplication) MainActivity.this.getApplication()).setMpfBrickVersion(0);
                                    Logger.d("mpf connect success by hand");
                                }
                                ((RobotApplication) MainActivity.this.getApplication()).playAudio("bluetooth.mp3");
                                mpf_tips_content.setText(R.string.mpf_connect_tips_success);
                                light_loading.clearAnimation();
                                light_loading.setBackgroundResource(R.drawable.ok);
                                stopAnim();
                                // Same index-to-image choice as in initMPFJudge and the receiver,
                                // so the three places must be kept in step.
                                if (robot_select_index == 3 || robot_select_index == 5) {
                                    btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                                } else if (robot_select_index == 4) {
                                    btn_bluethooth.setBackgroundResource(R.drawable.steam_lab);
                                } else if (robot_select_index == 8) {
                                    btn_bluethooth.setBackgroundResource(R.drawable.ai_jiqiren);
                                } else if (robot_select_index == 9) {
                                    btn_bluethooth.setBackgroundResource(R.drawable.little_niudun);
                                }
                                // Hides the overlay 2000 ms after success, leaving the OK icon
                                // visible briefly. The failure path hides it after 1000 ms.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        mpf_tips_layout.setVisibility(View.GONE);
                                    }
                                }, 2000);
                            }

                            @Override
                            public void connectFail() {
                                Logger.d("mpf connect fail");
                                mpf_tips_content.setText(R.string.mpf_connect_tips_fail);
                                light_loading.clearAnimation();
                                // On failure the rotation is cleared, but the static loading image
                                // stays until the overlay hides.
                                light_loading.setBackgroundResource(R.drawable.light_loading);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        mpf_tips_layout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        });
                        SendingCodeUtils.getInstance().connectDevices();
                    }

                } else {
                    Intent intent;
                    // Index 7 opens DeviceMainCbrickNewActivity; every other index outside the MPF
                    // group opens DeviceMainBLEActivity.
                    if (robot_select_index == 7) {
                        intent = new Intent(MainActivity.this, DeviceMainCbrickNewActivity.class);
                    } else {
                        intent = new Intent(MainActivity.this, DeviceMainBLEActivity.class);
                    }
                    startActivity(intent);
                }
            }
        });
        mPaginationContainer = findViewById(R.id.pageination_container);
        mVerticalViewPager = findViewById(R.id.vertical_viewpager);

        // Converts pixels to dp. For example, 2340 by 1080 px at density 3.0 gives 780 by 360 dp,
        // which passes the check below and moves the indicator 135 dp from the right edge.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        int screenHeight = (int) (height / density);// 屏幕高度(dp)
        int screenWidth = (int) (width / density);// 屏幕宽度(dp)
        if (screenHeight < 400 && screenWidth > 700) {
            ViewGroup.LayoutParams layoutParams = mPaginationContainer.getLayoutParams();
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
            relativeLayoutParams.rightMargin = GlobalUtil.dp2px(this, 135f);
            mPaginationContainer.setLayoutParams(relativeLayoutParams);
        }


        // Builds the tiles before the receiver and the guide chain start, since both expect the
        // button and pager to be in place.
        fillViewPager();
        // Listens for one action sent for the MPF connection and two sent by
        // BluetoothLeServiceNew. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("mpf.broadcast.bluetooth.robot.kidsmind.com");
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        registerReceiver(receiver, filter);
        // Starts the chain of first-run guide, permission check, upgrade check and float service.
        playGuideVideo();
    }


    /**
     * Picks the tile list for the current index, splits it into pages of six and fills the slot
     * views. It then installs a fresh adapter and redraws the page indicator. Called from onCreate
     * and again from onNewIntent after the robot changes.
     */
    private void fillViewPager() {
        // Removes the old page views from the pager before rebuilding. On the first call there is
        // no adapter and nothing to remove.
        if (mAdapter != null) {
            mVerticalViewPager.removeAllViews();
        }
        modelArrLast.clear();
        verticalViews.clear();

        // Mapping: 0 uses the insect list; 1, 6 and 8 the lego list; 2 the servo list; 3 the MPF
        // engineer list; 4, 7 and 9 the steam lab list; 5 the car engineer list.
        if (robot_select_index == 0) {
            modelArrLast.addAll(modelArrInsect);
        } else if (robot_select_index == 1 || robot_select_index == 6 || robot_select_index == 8) {
            modelArrLast.addAll(modelArrLego);
        } else if (robot_select_index == 2) {
            modelArrLast.addAll(modelArrServoBot);
        } else if (robot_select_index == 3) {
            modelArrLast.addAll(modelArrMpfEngeerBot);
        } else if (robot_select_index == 4 || robot_select_index == 7 || robot_select_index == 9) {
            modelArrLast.addAll(modelArrSteamLab);
        } else if (robot_select_index == 5) {
            modelArrLast.addAll(modelArrCarEngineer);
        }
        // Ceiling division. Five items give 5/6 = 0 plus one for the remainder, so one page; six
        // give exactly one page; twelve give two; zero items give zero pages.
        if ((modelArrLast.size() % onePageSize) == 0)
            sumPage = modelArrLast.size() / onePageSize + 0;
        else
            sumPage = modelArrLast.size() / onePageSize + 1;

        View model_layout_page = null;
        for (int i = 0; i < modelArrLast.size(); i++) {
            // Slot 0 inflates a new page and adds it to verticalViews, and slots 1 to 5 fill that
            // same page. Slots without an item keep the visibility set in the layout.
            int grideIndex = i % onePageSize;
            if (grideIndex == 0) {
                model_layout_page = getLayoutInflater().inflate(
                        R.layout.model_pager_item, null);
                verticalViews.add(model_layout_page);
                RelativeLayout model_layout0 = model_layout_page.findViewById(R.id.model_layout0);
                model_layout0.setVisibility(View.VISIBLE);
                // The tag stores the string resource id as an Integer. onClick turns it back into
                // an int through toString and Integer.valueOf, so the tag values and the switch
                // cases must use the same R.string ids.
                model_layout0.setTag(modelArrLast.get(i).getModelResName());
                model_layout0.setOnClickListener(this);
                TextView image0 = model_layout_page.findViewById(R.id.image0);
                image0.setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                TextView model0 = model_layout_page.findViewById(R.id.model0);
                model0.setText(modelArrLast.get(i).getModelResName());
            } else if (grideIndex == 1) {
                RelativeLayout model_layout1 = model_layout_page.findViewById(R.id.model_layout1);
                model_layout1.setVisibility(View.VISIBLE);
                model_layout1.setTag(modelArrLast.get(i).getModelResName());
                model_layout1.setOnClickListener(this);
                model_layout_page.findViewById(R.id.image1).setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                ((TextView) model_layout_page.findViewById(R.id.model1)).setText(modelArrLast.get(i).getModelResName());
            } else if (grideIndex == 2) {
                RelativeLayout model_layout2 = model_layout_page.findViewById(R.id.model_layout2);
                model_layout2.setVisibility(View.VISIBLE);
                model_layout2.setTag(modelArrLast.get(i).getModelResName());
                model_layout2.setOnClickListener(this);
                model_layout_page.findViewById(R.id.image2).setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                ((TextView) model_layout_page.findViewById(R.id.model2)).setText(modelArrLast.get(i).getModelResName());
            } else if (grideIndex == 3) {
                RelativeLayout model_layout3 = model_layout_page.findViewById(R.id.model_layout3);
                model_layout3.setVisibility(View.VISIBLE);
                model_layout3.setTag(modelArrLast.get(i).getModelResName());
                model_layout3.setOnClickListener(this);
                model_layout_page.findViewById(R.id.image3).setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                ((TextView) model_layout_page.findViewById(R.id.model3)).setText(modelArrLast.get(i).getModelResName());
            } else if (grideIndex == 4) {
                RelativeLayout model_layout4 = model_layout_page.findViewById(R.id.model_layout4);
                model_layout4.setVisibility(View.VISIBLE);
                model_layout4.setTag(modelArrLast.get(i).getModelResName());
                model_layout4.setOnClickListener(this);
                model_layout_page.findViewById(R.id.image4).setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                ((TextView) model_layout_page.findViewById(R.id.model4)).setText(modelArrLast.get(i).getModelResName());
            } else if (grideIndex == 5) {
                RelativeLayout model_layout5 = model_layout_page.findViewById(R.id.model_layout5);
                model_layout5.setVisibility(View.VISIBLE);
                model_layout5.setTag(modelArrLast.get(i).getModelResName());
                model_layout5.setOnClickListener(this);
                model_layout_page.findViewById(R.id.image5).setBackgroundResource(modelArrLast.get(i).getModelResBackground());
                ((TextView) model_layout_page.findViewById(R.id.model5)).setText(modelArrLast.get(i).getModelResName());
            }
        }

        // The listener is replaced on each rebuild. Each page selection updates pageIndex and
        // redraws the indicator dots.
        mVerticalViewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position= " + position);
                pageIndex = position;
                setupViews();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Each rebuild creates a new adapter that shares the verticalViews list.
        mAdapter = new VerticalAdapter();
        mAdapter.setmListViews(verticalViews);
        mVerticalViewPager.setAdapter(mAdapter);

        setupViews();

    }

    /**
     * Clears the indicator container and draws dots only when there is more than one page. With
     * five or six tiles, the single page leaves the container empty.
     */
    private void setupViews() {
        int nav_regular = getResources().getColor(R.color.nav_regular);
        int page_indicator_regular = getResources().getColor(R.color.page_indicator_regular);

        mPaginationContainer.removeAllViews();
        // Negative values are replaced by 1 before the indicator is drawn.
        if (pageIndex < 0)
            pageIndex = 1;

        if (sumPage < 0)
            sumPage = 1;
        Log.i(TAG, "DrawPageIndicator, pageIndex=" + pageIndex + ", sumPage=" + sumPage);
        if (sumPage > 1) {
            ImageUtil.DrawPageIndicator(mPaginationContainer, pageIndex,
                    sumPage, nav_regular, page_indicator_regular);
        }
    }

    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // The tag is the R.string id stored by fillViewPager, so the switch uses label resource
        // ids as tile identifiers.
        int resId = Integer.valueOf(v.getTag().toString());
        switch (resId) {
            case R.string.model_python:
                startActivity(new Intent(this, WebViewPythonEditorActivity.class));
                break;

            case R.string.model_programmer_old:
                Intent intentProgrammer = new Intent(this, WebViewControlActivity.class);
                intentProgrammer.putExtra("page_type", 998);
                startActivity(intentProgrammer);
                break;
            // Index 2 opens the portrait servo AI screen; every other index opens AIActivity.
            case R.string.model_ai:
                if (robot_select_index == 2) {
                    startActivity(new Intent(this, AIPortraitServoActivity.class));
                } else {
                    startActivity(new Intent(this, AIActivity.class));
                }
                break;

            case R.string.model_voice:
                startActivity(new Intent(this, AsrControlActivity.class));
                break;

            // The page_type passed on depends on the index: 3 and 5 send 198 to
            // WebViewMpfActivity; 4, 8 and 9 send 199 to the same activity; 6 and 7 send 199 to
            // WebViewCbrickNewActivity; the rest send 999 to WebViewControlActivity.
            case R.string.model_run:
                if (robot_select_index == 3 || robot_select_index == 5) {
                    Intent intentRun = new Intent(this, WebViewMpfActivity.class);
                    intentRun.putExtra("page_type", 198);
                    startActivity(intentRun);
                } else if (robot_select_index == 4 || robot_select_index == 8 || robot_select_index == 9) {
                    Intent intentRun = new Intent(this, WebViewMpfActivity.class);
                    intentRun.putExtra("page_type", 199);
                    startActivity(intentRun);
                } else if (robot_select_index == 6 || robot_select_index == 7) {
                    Intent intentRun = new Intent(this, WebViewCbrickNewActivity.class);
                    intentRun.putExtra("page_type", 199);
                    startActivity(intentRun);
                } else {
                    Intent intentRun = new Intent(this, WebViewControlActivity.class);
                    intentRun.putExtra("page_type", 999);
                    startActivity(intentRun);
                }
                break;

            // Indices 3, 4, 5, 8 and 9 send page_type 200 to WebViewMpfActivity; 6 and 7 send 200
            // to WebViewCbrickNewActivity; all others send 1000 to WebViewControlActivity.
            case R.string.model_programmer:
                if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
                    Intent intentRun = new Intent(this, WebViewMpfActivity.class);
                    intentRun.putExtra("page_type", 200);
                    startActivity(intentRun);
                } else if (robot_select_index == 6 || robot_select_index == 7) {
                    Intent intentRun = new Intent(this, WebViewCbrickNewActivity.class);
                    intentRun.putExtra("page_type", 200);
                    startActivity(intentRun);
                } else {
                    Intent intentRun = new Intent(this, WebViewControlActivity.class);
                    intentRun.putExtra("page_type", 1000);
                    startActivity(intentRun);
                }
                break;

            // Always opens WebViewControlActivity with page_type 1001, whatever the robot index.
            case R.string.model_motor_servo:
                Intent intentServo = new Intent(this, WebViewControlActivity.class);
                intentServo.putExtra("page_type", 1001);
                startActivity(intentServo);
                break;
            case R.string.model_settings:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                break;

            case R.string.model_path:
                startActivity(new Intent(this, PathControlActivity.class));
                break;

            // Picks a 3D model URL from the application's upgrade data according to the index.
            // Index 5, and any index without a branch, keeps the empty string and gets the
            // not-found toast. A missing upgrade entity gets the same toast.
            case R.string.model_3d:
                UpgradeEntity upgradeEntity = ((RobotApplication) getApplication()).getUpgradeEntity();
                if (upgradeEntity != null) {
                    String model3dUrl = "";
                    if (robot_select_index == 0) {
                        model3dUrl = upgradeEntity.getModel3dInsectUrl();
                    } else if (robot_select_index == 1) {
                        model3dUrl = upgradeEntity.getModel3dUrl();
                    } else if (robot_select_index == 2) {
                        model3dUrl = upgradeEntity.getModel3dServoUrl();
                    } else if (robot_select_index == 3) {
                        model3dUrl = upgradeEntity.getModel3dMpfUrl();
                    } else if (robot_select_index == 4) {
                        model3dUrl = upgradeEntity.getModel3dSteamUrl();
                    } else if (robot_select_index == 6) {
                        model3dUrl = upgradeEntity.getModel3dCodingBotUrl();
                    } else if (robot_select_index == 7) {
                        model3dUrl = upgradeEntity.getModel3dLegoUrl();
                    } else if (robot_select_index == 8) {
                        model3dUrl = upgradeEntity.getModel3dAiJiQiRenUrl();
                    } else if (robot_select_index == 9) {
                        model3dUrl = upgradeEntity.getModelXiaoNiuDunShiYanShiUrl();
                    }

                    if (!GlobalUtil.isEmpty(model3dUrl)) {
                        // Before Android 6.0 the URL goes to an external viewer through
                        // ACTION_VIEW. From 6.0 on it loads in WebviewComPortraitActivity with the
                        // show_small_back flag set to 1.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            Uri uri = Uri.parse(model3dUrl);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } else {
                            Intent intentVideo = new Intent(this, WebviewComPortraitActivity.class);
                            intentVideo.putExtra("show_small_back", 1);
                            intentVideo.putExtra("loadUrl", model3dUrl);
                            startActivity(intentVideo);
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.model_3d_url_unfound), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.model_3d_url_unfound), Toast.LENGTH_LONG).show();
                }
                break;

            // Opens the course list only when the application holds a non-empty course list.
            // Otherwise it reuses the 3D not-found toast text.
            case R.string.model_course:
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                List<Course> courseList = ((RobotApplication) getApplication()).getCourseList();
                if (courseList != null && courseList.size() != 0) {
                    startActivity(new Intent(this, CourseListActivity.class));
                } else {
                    Toast.makeText(this, getResources().getString(R.string.model_3d_url_unfound), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unregisters the receiver, releases whichever float service the application marks as open,
     * then shuts down BluetoothLeServiceNew. For indices 3, 4, 5, 8 and 9 on Android 6.0 or later,
     * that shutdown comes after a SendingCodeUtils disconnect.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        unregisterReceiver(receiver);
        if (((RobotApplication) getApplication()).isMpfFloatServiceOpen()) {
            unbindService(conn);
        }
        if (((RobotApplication) getApplication()).isFloatServiceOpen()) {
            Intent intentService = new Intent(this, FloatWindowService.class);
            stopService(intentService);
        }
        if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
            // Below Android 6.0 the click handler never started an MPF connection, so only the
            // service shutdown is sent, and super.onDestroy runs before the early return.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent intentService = new Intent(this, BluetoothLeServiceNew.class);
                intentService.setAction("command.shut.service");
                startService(intentService);
                super.onDestroy();
                return;
            }
            // reset is called at once if isConnecting reports true. The disconnect and service
            // shutdown are posted 150 ms later, so they run after this activity has been
            // destroyed, and the Runnable keeps a reference to it until then.
            if (SendingCodeUtils.getInstance().isConnecting()) {
                SendingCodeUtils.getInstance().reset();
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return;
                    }
                    Logger.d("mpf disconnect");
                    SendingCodeUtils.getInstance().disConnect();
                    Intent intentService = new Intent(MainActivity.this, BluetoothLeServiceNew.class);
                    intentService.setAction("command.shut.service");
                    startService(intentService);
                }
            }, 150);

        } else {
            // Indices outside the MPF group only need the shutdown command sent to
            // BluetoothLeServiceNew.
            Intent intentService = new Intent(this, BluetoothLeServiceNew.class);
            intentService.setAction("command.shut.service");
            startService(intentService);
        }

        super.onDestroy();
    }

    /**
     * Bound by startPowerService and unbound in onNewIntent and onDestroy. On connect it takes the
     * service from the binder and hands the service a reference to this activity; on disconnect it
     * drops the reference.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 绑定成功回调
            Log.i(TAG, "onServiceConnected");
            // The cast needs MpfFloatWindowService to return its MyBinder from onBind; any other
            // binder type would throw here.
            MpfFloatWindowService.MyBinder myBinder = (MpfFloatWindowService.MyBinder) service;
            mpfFloatWindowService = myBinder.getService();
            mpfFloatWindowService.setMainActivity(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 解绑成功回调
            Log.i(TAG, "onServiceDisconnected");
            mpfFloatWindowService = null;
        }
    };

    /**
     * typeCode 0 opens the system overlay-permission screen for this package, and its result
     * returns as REQUEST_OVERLAYS. Any other code opens the app details page through
     * openSpecialFloatSetting. "Later" stores power_control as 0, so later startPowerService calls
     * with restart 0 no longer start FloatWindowService.
     */
    private void askForOpenPermission(final int typeCode) {
        // After two dialogs this returns silently for the rest of this activity instance.
        if (req_float_permission_times >= 2) {
            return;
        }
        req_float_permission_times++;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warn)).setMessage(getString(R.string.float_permisssion_tips));
        builder.setPositiveButton(getString(R.string.open_permission_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (typeCode == 0) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_OVERLAYS);
                } else{
                    openSpecialFloatSetting();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.open_permission_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalUtil.setIntSharedPreferences(MainActivity.this.getApplication(), "power_control", 0);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Skipped for indices 6 and 7. Below Android 6.0, two manufacturers are checked through the
     * app-ops lookup and all others start the service directly. From 6.0 on, canDrawOverlays
     * decides between starting the service and asking for permission.
     */
    private void checkFloatPermission() {
        if (!((robot_select_index == 6) || (robot_select_index == 7))) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // The manufacturer string is lowercased before it is compared with the two names.
                if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase()) || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
                    if (isFloatWindowOptAllowed(this)) {
                        startPowerService(0);
                    } else {
                        askForOpenPermission(1);
                    }
                    return;
                } else {
                    startPowerService(0);
                }
            } else {
                if (Settings.canDrawOverlays(this)) {
                    startPowerService(0);
                } else {
                    try {
                        askForOpenPermission(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * restart 1 comes from onActivityResult after the user grants permission, and it starts
     * FloatWindowService even when power_control is 0. The stored flag defaults to 1. For example,
     * after "later" stores 0, a call with restart 0 starts nothing, while a later grant calls with
     * restart 1 and starts the service. The MPF group ignores both values and always binds.
     */
    private void startPowerService(int restart) {
        if (!((robot_select_index == 6) || (robot_select_index == 7))) {
            int powerServiceFlag = GlobalUtil.getIntSharedPreferences(this.getApplication(), "power_control", 1);
            Log.i(TAG, "startPowerService, powerServiceFlag=" + powerServiceFlag);
            if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
                // BIND_AUTO_CREATE creates MpfFloatWindowService if it is not running; conn then
                // receives it in onServiceConnected.
                bindService(new Intent(this, MpfFloatWindowService.class), conn, BIND_AUTO_CREATE);
            } else {
                if (restart == 1 || powerServiceFlag == 1) {
                    Intent intentService = new Intent(this, FloatWindowService.class);
                    startService(intentService);
                }
            }
        }
    }

    /**
     * Pairs a label string id, which also serves as the tile's identity tag, with the tile's
     * background drawable id.
     */
    class ModelItem {
        private int modelResName;
        private int modelResBackground;

        public ModelItem(int modelResName, int modelResBackground) {
            this.modelResName = modelResName;
            this.modelResBackground = modelResBackground;
        }

        public int getModelResName() {
            return modelResName;
        }

        public int getModelResBackground() {
            return modelResBackground;
        }
    }

    /**
     * Serves page views that are already built. instantiateItem adds the view at child index 0 of
     * the pager and returns the view itself as the page key, which is why isViewFromObject
     * compares by identity.
     */
    class VerticalAdapter extends VerticalPagerAdapter {
        List<View> mListViews;

        public VerticalAdapter() {
        }

        public void setmListViews(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            Log.i(TAG, "destroyItem position= " + position);
            // verticalViews is the same list that fillViewPager clears and refills, so a position
            // from an earlier set of pages can exceed its current size; larger positions are
            // skipped.
            if (position < mListViews.size())
                ((VerticalViewPager) view).removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View view, int position) {
            Log.i(TAG, "instantiateItem position= " + position);
            ((VerticalViewPager) view).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * For indices 3, 4, 5, 8 and 9, only the MPF action counts: extra_data equal to 1 shows the
     * robot image, and any other value restarts the animation. Other indices use the DEVICE_STATE
     * boolean from ACTION_CONNECTED_DEVICES and treat CONNECTION_FAILED as disconnected.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9) {
                if ("mpf.broadcast.bluetooth.robot.kidsmind.com".equals(action)) {
                    // A missing extra defaults to 0, which counts as disconnected and starts the
                    // animation.
                    int result = intent.getIntExtra("extra_data", 0);
                    if (result == 1) {
                        stopAnim();
                        if (robot_select_index == 3) {
                            btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                        } else if (robot_select_index == 5) {
                            btn_bluethooth.setBackgroundResource(R.drawable.super_engineer);
                        } else if (robot_select_index == 4) {
                            btn_bluethooth.setBackgroundResource(R.drawable.steam_lab);
                        } else if (robot_select_index == 8) {
                            btn_bluethooth.setBackgroundResource(R.drawable.ai_jiqiren);
                        } else if (robot_select_index == 9) {
                            btn_bluethooth.setBackgroundResource(R.drawable.little_niudun);
                        }
                    } else {
                        startAnim();
                    }

                }
            } else {
                if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                    boolean status = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
                    if (status) {
                        stopAnim();
                        if (robot_select_index == 0) {
                            btn_bluethooth.setBackgroundResource(R.drawable.insect_union);
                        } else if (robot_select_index == 1) {
                            btn_bluethooth.setBackgroundResource(R.drawable.little_programmer);
                        } else if (robot_select_index == 2) {
                            btn_bluethooth.setBackgroundResource(R.drawable.servo_robot);
                        } else if (robot_select_index == 6) {
                            btn_bluethooth.setBackgroundResource(R.drawable.coding_robot);
                        } else if (robot_select_index == 7) {
                            btn_bluethooth.setBackgroundResource(R.drawable.cbrick_programmer);
                        } else {
                            btn_bluethooth.setBackgroundResource(R.drawable.path_per600);
                        }
                    } else {
                        startAnim();
                    }
                } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                    startAnim();
                }
            }

        }
    };

    /**
     * Time of the last back press in milliseconds; it stays 0 until the first press.
     */
    private long mPressedTime;

    /**
     * Looks up AppOpsManager's checkOp(int, int, String) through reflection and calls it with the
     * op code, Binder.getCallingUid() and the package name. Only MODE_ALLOWED returns true. Any
     * reflection failure, and any API level below 19, returns false.
     */
    private boolean checkOpt(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method method;
            try {
                method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                int property = (Integer) method.invoke(manager, op, Binder.getCallingUid(),
                        context.getPackageName());
                Logger.d(TAG, "property=" + property);
                if (AppOpsManager.MODE_ALLOWED == property) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.d(TAG, "below api 19 can not invoke");
        }
        return false;
    }

    /**
     * From API 19 on, the answer comes from the app-ops lookup. Below that, it tests whether bit
     * 27 (value 134217728) is set in the application's flags.
     */
    private boolean isFloatWindowOptAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOpt(context, 24); // 24 is code from AppOpsManager
            // OP_SYSTEM_ALERT_WINDOW

        } else {
            if ((context.getApplicationInfo().flags & 1 << 27) == 1 << 27) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Opens this package's app details settings page; the result returns through
     * REQUEST_COMMON_FLOAT_OVERLAYS.
     */
    private void openSpecialFloatSetting() {
        Logger.d(TAG, "openSpecialFloatSetting for xiaomi or meizu");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, REQUEST_COMMON_FLOAT_OVERLAYS);
    }

    /**
     * Handles the three requests started in this class: the overlay screen, the app details page
     * and the XXPermissions request. The permission state is checked again in each case instead of
     * reading resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A denial stores power_control as 0 and shows a toast. A grant starts the float service
        // with restart 1, which overrides that stored flag.
        if (requestCode == REQUEST_OVERLAYS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    GlobalUtil.setIntSharedPreferences(getApplication(), "power_control", 0);
                    Toast.makeText(this, R.string.no_float_permisssion, Toast.LENGTH_LONG).show();
                } else {
                    startPowerService(1);
                }
            }
            return;
        } else if(requestCode == REQUEST_COMMON_FLOAT_OVERLAYS){
            if (isFloatWindowOptAllowed(this)) {
                startPowerService(1);
            } else {
                GlobalUtil.setIntSharedPreferences(getApplication(), "power_control", 0);
                Toast.makeText(this, R.string.no_float_permisssion, Toast.LENGTH_LONG).show();
            }
            return;
        } if(requestCode == XXPermissions.REQUEST_CODE){
            if (XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW)) {
                Logger.d(TAG, "all permissions get success!!!");
                UpgradeUtil upgradeUtil = new UpgradeUtil(this, false);
                upgradeUtil.checkUpgrade();
                checkFloatPermission();
            } else {
                check_permission_flag++;
                GlobalUtil.setIntSharedPreferences(this, "check_permission_flag", check_permission_flag);
                Toast.makeText(this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * The preference key is built per robot; index 4, for example, reads "first_guide_4_flag".
     * When it is 0, the guide overlay is shown and its button stores 1, hides the overlay and
     * calls checkPermission. Otherwise checkPermission runs at once, so the permission chain
     * always follows the guide.
     */
    private void playGuideVideo() {
        final int guide_sign = GlobalUtil.getIntSharedPreferences(this, "first_guide_" + robot_select_index + "_flag", 0);
        if (guide_sign == 0) { //play firstly
            final RelativeLayout guide_bg = findViewById(R.id.guide_bg);
            guide_bg.setVisibility(View.VISIBLE);
            final ImageButton guide_btn = findViewById(R.id.guide_btn);
            guide_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    GlobalUtil.setIntSharedPreferences(MainActivity.this, "first_guide_" + robot_select_index + "_flag", 1);
                    guide_bg.setVisibility(View.GONE);
                    checkPermission();
                }
            });
        } else {
            checkPermission();
        }
    }

    /**
     * Marks the guide as seen for the current robot, hides the web view and its exit button, then
     * continues into checkPermission, the same path as the guide button.
     */
    private void doCloseWebView() {
        GlobalUtil.setIntSharedPreferences(this, "first_guide_" + robot_select_index + "_flag", 1);
        _webView.setVisibility(View.GONE);
        exit_btn.setVisibility(View.GONE);
        checkPermission();
    }

    /**
     * Below Android 6.0 there is no overlay check: the upgrade check runs, then the
     * float-permission step. From 6.0 on, an existing overlay grant takes the same path. Without a
     * grant, one recorded denial is enough to show only a toast; otherwise a dialog leads into the
     * XXPermissions request.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            UpgradeUtil upgradeUtil = new UpgradeUtil(this, false);
            upgradeUtil.checkUpgrade();
            checkFloatPermission();
        } else {
            check_permission_flag = GlobalUtil.getIntSharedPreferences(this, "check_permission_flag", 0);
            if (Settings.canDrawOverlays(this)) {
                UpgradeUtil upgradeUtil = new UpgradeUtil(this, false);
                upgradeUtil.checkUpgrade();
                checkFloatPermission();
            } else {
                if(check_permission_flag>=1){
                    Toast.makeText(this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.permission_for_alert));
                    builder.setPositiveButton(getString(R.string.i_see), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A full grant continues with the upgrade check and the
                            // float-permission step. A partial grant or a denial increments the
                            // count, stores it and shows a toast, so the next checkPermission call
                            // skips this dialog.
                            XXPermissions.with(MainActivity.this).permission(Permission.SYSTEM_ALERT_WINDOW).request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    if (allGranted) {
                                        Logger.d(TAG, "all permissions get success!!!");
                                        UpgradeUtil upgradeUtil = new UpgradeUtil(MainActivity.this, false);
                                        upgradeUtil.checkUpgrade();
                                        checkFloatPermission();
                                    } else {
                                        check_permission_flag++;
                                        GlobalUtil.setIntSharedPreferences(MainActivity.this, "check_permission_flag", check_permission_flag);
                                        Toast.makeText(MainActivity.this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    check_permission_flag++;
                                    GlobalUtil.setIntSharedPreferences(MainActivity.this, "check_permission_flag", check_permission_flag);
                                    Toast.makeText(MainActivity.this, R.string.permission_is_less, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }

    }

    /**
     * Enables JavaScript, DOM storage, file access and content access, and sets an app cache of 8
     * * 1024 * 1024 = 8388608 bytes in the app's cache directory. It then sets up cookies, the
     * JavaScript bridge and the clients that handle navigation, alerts, permissions and console
     * output.
     */
    private void configureWebView() {
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAllowContentAccess(true);

        // Pages loaded from file: URLs cannot read other file: URLs or resources from other
        // origins through script.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // This static setting only takes effect if it is set before a CookieManager instance is
        // created, which is why it comes before getInstance below.
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager ck = CookieManager.getInstance();
        // On Lollipop and later, media may autoplay without a user gesture and third-party cookies
        // are accepted for this view. Older versions only turn on general cookie acceptance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            ck.setAcceptThirdPartyCookies(_webView, true);
        } else {
            ck.setAcceptCookie(true);
        }

        JavaScriptWebViewMainInterface jif = new JavaScriptWebViewMainInterface();
        // Exposes the bridge to page scripts as window.webviewJS; only its methods marked
        // @JavascriptInterface can be called.
        _webView.addJavascriptInterface(jif, "webviewJS");
        // Consumes every long click, so the page gets no text selection or context menu from it.
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; // disable longclick
            }
        });
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("jdoe", description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each navigation itself instead of passing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirms every alert without showing a dialog; returning true marks it as
                // handled.
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every requested resource to pages whose origin uses the file scheme and
                // denies requests from all other origins.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if ("file".equals(request.getOrigin().getScheme())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Skips LOG-level console messages and logs the others with their source and line.
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Object exposed to page scripts; its closeWebView method lets a page dismiss the web view.
     */
    class JavaScriptWebViewMainInterface {

        @JavascriptInterface
        public void closeWebView() {
            // Bridge methods are called on a WebView background thread, so the close is posted to
            // the UI thread, because it changes view visibility.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doCloseWebView();
                }
            });
        }
    }

    /**
     * From KitKat on, the script runs through evaluateJavascript and its result is discarded.
     * Older versions run it by loading a javascript: URL.
     */
    public void runJavaScript(String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        } else {
            _webView.loadUrl("javascript:" + js);
        }
    }
}
