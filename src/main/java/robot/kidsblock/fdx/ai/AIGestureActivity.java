/*
 * Runs the gesture-control setup screen. It reads the selected robot index from the application
 * and picks a layout. Index 0 gets a speed slider; any other index loads three saved
 * gesture-to-action slots from shared preferences and hosts a WebView editor for them. The start
 * button checks camera and storage permissions, then opens AIGestureCameraActivity with either the
 * speed or the joined action codes and names. Tapping a gesture label loads a local editor page,
 * which calls back through the webviewJS bridge to save the new slot, refresh the label and hide
 * the editor.
 */
package robot.kidsblock.fdx.ai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.util.List;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

public class AIGestureActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AIGestureActivity";
    private WebView _webView;
    private RelativeLayout webview_layout;
    private TextView start_btn,instr_muzhi,instr_fist,instr_ok;
    /**
     * Starting speed passed to the camera screen for robot 0. onCreate lowers it to 100 for
     * indexes 3 and up, and the slider replaces it with 100 + progress.
     */
    private int speed=200;
    /**
     * Taken from the application in onCreate. It selects the row of defaultActionCodeArr, the
     * layout, and whether the slider or the WebView branch runs.
     */
    private int robot_select_index=0;

    /**
     * Rebuilds the three default names from string resources on each call, then reads each slot
     * from preferences with the built-in value as fallback. Keys use page_type 1, the same value
     * the editor URLs pass. For example, robot 3, slot 1 reads "aiActionCode_3_1_1" and falls back
     * to "-80&-80&-80&-80".
     */
    private void getStoreActionData(){
        defaultActionNameArr = new String[] { getResources().getString(R.string.forward),
                getResources().getString(R.string.reverse),
                getResources().getString(R.string.stop) };
        String actionName0 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_1_0",defaultActionNameArr[0]);
        String actionCode0 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_1_0",defaultActionCodeArr[robot_select_index][0]);
        String actionName1 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_1_1",defaultActionNameArr[1]);
        String actionCode1 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_1_1",defaultActionCodeArr[robot_select_index][1]);
        String actionName2 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_1_2",defaultActionNameArr[2]);
        String actionCode2 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_1_2",defaultActionCodeArr[robot_select_index][2]);
        // Writing the stored values back into the arrays makes goClickAction send the saved
        // actions rather than the built-in ones.
        defaultActionNameArr[0] = actionName0;
        defaultActionNameArr[1] = actionName1;
        defaultActionNameArr[2] = actionName2;
        defaultActionCodeArr[robot_select_index][0] = actionCode0;
        defaultActionCodeArr[robot_select_index][1] = actionCode1;
        defaultActionCodeArr[robot_select_index][2] = actionCode2;
        // These label views are bound only here, and only for robot indexes other than 0.
        // saveAIActionCode depends on them being set.
        instr_ok = findViewById(R.id.instr_ok);
        instr_muzhi = findViewById(R.id.instr_muzhi);
        instr_fist = findViewById(R.id.instr_fist);

        // Each label's resource pattern has the current action name formatted into it, so the
        // labels match the saved slots.
        instr_muzhi.setText(String.format(getResources().getString(R.string.ai_gesture_muzhi),actionName0));
        instr_fist.setText(String.format(getResources().getString(R.string.ai_gesture_fist),actionName1));
        instr_ok.setText(String.format(getResources().getString(R.string.ai_gesture_ok),actionName2));
        instr_muzhi.setOnClickListener(this);
        instr_fist.setOnClickListener(this);
        instr_ok.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        RobotApplication application = (RobotApplication) getApplication();
        robot_select_index = application.getRobot_select_index();
        // Indexes 1 and 3 and up share one layout, while 0 and 2 use the other. Only the 3-and-up
        // case also halves the starting speed to 100.
        if(robot_select_index>=3){
            setContentView(R.layout.activity_ai_gesture);
            speed=100;
        }else if(robot_select_index==1){
            setContentView(R.layout.activity_ai_gesture);
        }else{
            setContentView(R.layout.activity_ai_gesture_chong);
        }
        ImageButton exit_btn = findViewById(R.id.exit_btn);
        // For robot 0, webview_layout, _webView and the label views stay null. onBackPressed
        // checks the index first so it never reads the null layout.
        if(robot_select_index!=0){
            webview_layout = findViewById(R.id.webview_layout);
            _webView = findViewById(R.id.webview);
            configureWebView();

            getStoreActionData();
        }else{
            final TextView speed_value = findViewById(R.id.speed_value);
            speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed),""+speed));
            SeekBar speed_progress = findViewById(R.id.speed_progress);
            speed_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // 当拖动条的滑块位置发生改变时触发该方法，第二个参数为当前拖动条的位置
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps the slider position onto a speed offset by 100; for example, progress
                    // 50 gives speed 150, and the text updates at once.
                    speed = 100+progress;
                    speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed),""+speed));
                }

                // 当拖动条开始拖动时触发该方法
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // 当拖动条停止拖动时触发该方法
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // Lets content draw into the notch area, then shifts views down if the callback reports a
        // notch.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG,"Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout title = findViewById(R.id.title);
                    RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) title.getLayoutParams();

                    // Each notch rect sets the title's top margin to the rect height, so with
                    // several rects the last one wins. A notch whose left edge is under 100 px
                    // also moves the exit button (80 px from the left, height+10 from the top) and
                    // the WebView container. For example, height 80 gives the title a 80 px margin
                    // and the exit button 90 px.
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int height = rect.height();
                        Logger.d(TAG,"notch screen rect = " + rect.toShortString());
                        Logger.d(TAG,"notch screen rect left = "+left+", height = "+height);

                        titleParam.topMargin = height;
                        if(left<100){
                            RelativeLayout.LayoutParams exit_btnLp = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            exit_btnLp.leftMargin = 80;
                            exit_btnLp.topMargin = height+10;

                            exit_btn.setLayoutParams(exit_btnLp);

                            // webview_layout only exists when robot_select_index != 0
                            if (webview_layout != null) {
                                RelativeLayout.LayoutParams webview_layoutLp = (RelativeLayout.LayoutParams) webview_layout.getLayoutParams();
                                webview_layoutLp.topMargin = height+10;
                                webview_layout.setLayoutParams(webview_layoutLp);
                            }
                        }
                        title.setLayoutParams(titleParam);
                    }
                }
            }
        });

        // Both buttons route through onClick, which tells them apart by view id.
        start_btn = findViewById(R.id.start_btn);
        start_btn.setOnClickListener(this);
        exit_btn.setOnClickListener(this);

    }

    /**
     * Counts refused or partial permission requests and is persisted under the same key. Once it
     * reaches 1, later taps show only a toast and never re-prompt.
     */
    int check_permission_camera = 0;
    private void checkPermission(){
        // Below Android 6.0 there are no runtime permissions to request, so the camera screen
        // opens straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            check_permission_camera = GlobalUtil.getIntSharedPreferences(AIGestureActivity.this,"check_permission_camera",0);
            // Either permission missing sends the user down the explain-and-request path; with
            // both granted the camera screen opens.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                if(check_permission_camera >= 1 ){
                    Toast.makeText(this, R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                }else{
                    // The explanation dialog cannot be dismissed by back or outside taps. Its only
                    // button closes it and starts the system permission request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.permission_for_camera));
                    builder.setPositiveButton(getString(R.string.i_see), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 进行系统的权限请求
                            XXPermissions.with(AIGestureActivity.this)
                                    .permission(Permission.CAMERA)
                                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                                    .request(new OnPermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> permissions, boolean all) {
                                            // The all flag is true only when every requested
                                            // permission was granted. A partial grant does not
                                            // open the camera screen; it bumps and stores the
                                            // counter instead.
                                            if (all) {
                                                Logger.d(TAG,"all permissions get success!!!");
                                                goClickAction();
                                            }else{
                                                check_permission_camera++;
                                                GlobalUtil.setIntSharedPreferences(AIGestureActivity.this,"check_permission_camera",check_permission_camera);
                                            }
                                        }

                                        @Override
                                        public void onDenied(List<String> permissions, boolean never) {
                                            // Denial also bumps the stored counter, so the dialog
                                            // is not shown again on later taps.
                                            check_permission_camera++;
                                            GlobalUtil.setIntSharedPreferences(AIGestureActivity.this,"check_permission_camera",check_permission_camera);
                                            Toast.makeText(AIGestureActivity.this, R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }else{
                goClickAction();
            }
        }else{
            goClickAction();
        }
    }

    /**
     * Builds the launch intent from the current in-memory state. For robot 1 with defaults,
     * actionCodeStr is "FF010702E0E0!FF010802E0E0!FF010900" and names are joined the same way with
     * "!". Robot 0 sends only the integer speed.
     */
    public void goClickAction(){
        Intent intent = new Intent(this, AIGestureCameraActivity.class);
        if(robot_select_index!=0){
            intent.putExtra("actionCodeStr", defaultActionCodeArr[robot_select_index][0]+"!"+defaultActionCodeArr[robot_select_index][1]+"!"+defaultActionCodeArr[robot_select_index][2]);
            intent.putExtra("actionNameStr", defaultActionNameArr[0]+"!"+defaultActionNameArr[1]+"!"+defaultActionNameArr[2]);
        }else{
            intent.putExtra("speed", speed);
        }
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // Any language other than zh or en is sent to the editor page as zh.
        String lang = ((RobotApplication) getApplication()).getCurrentLanguage();
        if(!lang.equals("zh") && !lang.equals("en")) lang="zh";
        if(v.getId()==R.id.exit_btn){
            finish();
        }else if(v.getId()==R.id.start_btn){
            checkPermission();
        }else if(v.getId()==R.id.instr_ok){
            webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+lang+"&robot_index="+robot_select_index+"&page_type=1&action_index=2");
        }else if(v.getId()==R.id.instr_muzhi){
            webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+lang+"&robot_index="+robot_select_index+"&page_type=1&action_index=0");
        }else if(v.getId()==R.id.instr_fist){
            webview_layout.setVisibility(View.VISIBLE);
            _webView.loadUrl("file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+lang+"&robot_index="+robot_select_index+"&page_type=1&action_index=1");
        }
    }

    /**
     * Names for the three slots, created in getStoreActionData and null for robot 0. Both this
     * array and the code table below are changed in place when slots are loaded or saved, so they
     * hold the current actions for this instance. Rows of the code table are robot indexes and
     * columns are slot numbers.
     */
    private String[] defaultActionNameArr;
    //default action code
    // [robot-index][action-index]
    private String[][] defaultActionCodeArr = {
            {"", "", ""},
            {"FF010702E0E0", "FF010802E0E0", "FF010900"},
            {"", "", ""},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"", "", ""},
            {"234B5C5C24","234C5C5C24","2348303024"},
            {"80&80&2","-80&-80&2","0&0&2"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"}
    };

    /**
     * Stores under keys built from the indexes the page supplies, but updates the in-memory row
     * for robot_select_index. An action_index outside 0–2 updates no label and then throws
     * ArrayIndexOutOfBoundsException at the array write, after the preferences were already
     * written.
     */
    public void saveAIActionCode(final int robot_index, int page_type, int action_index, String code, String name){
        Logger.d(TAG,"robot_index=" + robot_index + ", page_type=" + page_type + ", action_index=" + action_index);

        GlobalUtil.setStringSharedPreferences(this,"aiActionName_"+robot_index+"_"+page_type+"_"+action_index,name);
        GlobalUtil.setStringSharedPreferences(this,"aiActionCode_"+robot_index+"_"+page_type+"_"+action_index,code);
        if(action_index==0){
            instr_muzhi.setText(String.format(getResources().getString(R.string.ai_gesture_muzhi),name));
        }else if(action_index==1){
            instr_fist.setText(String.format(getResources().getString(R.string.ai_gesture_fist),name));
        }else if(action_index==2){
            instr_ok.setText(String.format(getResources().getString(R.string.ai_gesture_ok),name));
        }

        defaultActionNameArr[action_index] = name;
        defaultActionCodeArr[robot_select_index][action_index] = code;
        // Hiding the editor and showing a toast confirms the save to the user.
        webview_layout.setVisibility(View.GONE);
        Toast.makeText(this, R.string.scratch_add_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Generic string store for the editor page, written through the application context.
     */
    public void userPro_Set(String key, String value){
        GlobalUtil.setStringSharedPreferences(getApplication(), key, value);
    }

    /**
     * Returns "" when the key has never been set.
     */
    public String userPro_Get(String key){
        return GlobalUtil.getStringSharedPreferences(getApplication(), key,"");
    }

    /**
     * While the editor is visible on a robot other than 0, back is handed to the page's
     * onBackAction. The page can then close itself through closeWebPage.
     */
    @Override
    public void onBackPressed() {
        if(robot_select_index==0 || webview_layout.getVisibility()!=View.VISIBLE)
            finish();
        else {
            runJavaScript("onBackAction();");
        }
    }

    /**
     * From KitKat on, the script runs through evaluateJavascript and its result is ignored. Older
     * versions fall back to loading a javascript: URL.
     */
    public void runJavaScript(String jscmd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:"+jscmd, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        } else {
            _webView.loadUrl("javascript:"+jscmd);
        }
    }

    /**
     * Sets up the editor WebView: JavaScript and DOM storage on, no zoom or wide viewport, file
     * access for the asset page, app cache in the cache directory, media without a user gesture,
     * cookies including file-scheme ones, and the webviewJS bridge plus clients.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "ApplySharedPref"})
    private void configureWebView() {
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // 默认设置数据存储
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);

        webSettings.setAllowFileAccess(true);

        // Pages loaded from file URLs may not read other file URLs or cross-origin content through
        // scripts.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);


        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        // 8388608 bytes is 8 × 1024 × 1024, the 8 MiB the note names.
        webSettings.setAppCacheMaxSize(8388608);// 8m

        webSettings.setAllowContentAccess(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)//Android 5.0+
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 打开第三方Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // 允许file协议的页面存取cookie
        cookieManager.setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(_webView, true);// 支持第三方Cookies
        } else {
            cookieManager.setAcceptCookie(true);
        }

        JavaScriptInterface jsi = new JavaScriptInterface();
        // Exposes the bridge to page scripts as window.webviewJS; only methods marked
        // @JavascriptInterface are callable.
        _webView.addJavascriptInterface(jsi, "webviewJS");
        // Returning true consumes long presses, so the WebView shows no text-selection or context
        // menu.
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("liqy", description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself instead of handing
                // it to another app.
                return false;
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Confirming at once and returning true suppresses the default dialog, so alert()
                // in the page returns without showing anything.
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Media or device access the page requests is granted only to file-scheme
                    // origins; every other origin is denied.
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
                // H5调试信息输出到日志
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + consoleMessage.messageLevel()+"] "+consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    // 供网页调用的JS接口
    class JavaScriptInterface {
        /**
         * Bridge calls arrive on a WebView background thread, so methods that touch views post
         * their work to the UI thread.
         */
        JavaScriptInterface() {
        }

        @JavascriptInterface
        public void playAudio(String soundStr) {
            ((RobotApplication) getApplication()).playAudio(soundStr);
        }

        @JavascriptInterface
        public void closeWebPage() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides the editor without reloading or clearing the page.
                    webview_layout.setVisibility(View.GONE);
                }
            });
        }

        @JavascriptInterface
        public int getScreenSmallWidth() {
            // Returns the width the application reports, and logs it for debugging the page
            // layout.
            int smallWidth = ((RobotApplication) getApplication()).getSmallWidth();
            Logger.d(TAG,"getScreenSmallWidth="+smallWidth);
            return smallWidth;
        }

        @JavascriptInterface
        public void userPro_Set(String key, String value){
            AIGestureActivity.this.userPro_Set(key,value);
        }

        @JavascriptInterface
        public String userPro_Get(final String key){
            return AIGestureActivity.this.userPro_Get(key);
        }

        @JavascriptInterface
        public void saveAIActionCode(final String robot_index, final String page_type, final String action_index, final String code, final String name){
            // ok, save
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page passes numbers as strings. Non-numeric text throws
                    // NumberFormatException inside this runnable on the UI thread, before anything
                    // is saved.
                    AIGestureActivity.this.saveAIActionCode(Integer.parseInt(robot_index),Integer.parseInt(page_type),Integer.parseInt(action_index),code,name);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Only logs; the WebView and bridge are not torn down explicitly here.
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

}
