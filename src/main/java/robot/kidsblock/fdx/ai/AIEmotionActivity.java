/*
 * Shows the emotion-recognition start screen for the selected robot and launches the camera
 * activity that acts on the detected expression. For every robot index except 0, it also lets the
 * user reassign the actions tied to the happy, sad and neutral expressions through a bundled HTML
 * editor in a WebView. onCreate picks the layout from the robot index and wires up either the
 * WebView and stored actions or a speed slider. Action names and codes live in shared preferences
 * under keys built from robot index, page type 2 and slot. getStoreActionData reads them into the
 * two arrays; saveAIActionCode, reached from page script through the webviewJS bridge, writes them
 * back and relabels the buttons. The start button checks permissions, and goClickAction passes
 * either the three codes and names or the speed to the camera activity.
 */
package robot.kidsblock.fdx.ai;

import android.Manifest;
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
import com.hjq.permissions.XXPermissions;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.util.List;
import java.util.Locale;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

public class AIEmotionActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AIEmotionActivity";
    /**
     * Starts at 200 and drops to 100 in onCreate when the robot index is 3 or more; for robot 0
     * the seek bar replaces it with 100 plus the progress. It is put into the intent only for
     * robot 0.
     */
    private int speed = 200;
    private RelativeLayout webview_layout;
    private WebView _webView;
    private TextView instr_ok,instr_muzhi,instr_fist;
    private TextView start_btn;
    /**
     * Read from the application in onCreate before anything else uses it. It selects the layout,
     * the row of defaultActionCodeArr, and the robot segment of the preference keys, so it must
     * stay within 0 to 9, the rows that array has.
     */
    private int robot_select_index = 0;

    /**
     * Three display names for slots 0, 1 and 2, built in getStoreActionData; for robot 0 that
     * method never runs, so this stays null.
     */
    private String[] defaultActionNameArr;
    /**
     * One row per robot index 0 to 9, each holding the codes for slots 0 (happy), 1 (sad) and 2
     * (neutral). Rows of empty strings give that robot empty default codes. getStoreActionData and
     * saveAIActionCode overwrite the current robot's row in place, so edits persist across
     * activities only through the preferences.
     */
    private String[][] defaultActionCodeArr = {
            {
                    "",
                    "",
                    ""}
            ,
            {
                    "FF010702E0E0",
                    "FF010802E0E0",
                    "FF010900"}
            ,
            {
                    "",
                    "",
                    ""}
            ,
            {
                    "80&80&80&80",
                    "-80&-80&-80&-80",
                    "0&0&0&0"}
            ,
            {
                    "80&80&80&80",
                    "-80&-80&-80&-80",
                    "0&0&0&0"}
            ,
            {
                    "",
                    "",
                    ""}
            ,
            {
                    "234B5C5C24",
                    "234C5C5C24",
                    "2348303024"}
            ,
            {
                    "80&80&2",
                    "-80&-80&2",
                    "0&0&2"}
            ,
            {
                    "80&80&80&80",
                    "-80&-80&-80&-80",
                    "0&0&0&0"}
            ,
            {
                    "80&80&80&80",
                    "-80&-80&-80&-80",
                    "0&0&0&0"}
            ,
    };

    /**
     * Builds the default names from string resources, then looks up each slot's stored name and
     * code, falling back to those defaults. Example: robot 3 with nothing stored reads key
     * "aiActionCode_3_2_1" and gets "-80&-80&-80&-80". It calls findViewById, so it must run after
     * setContentView.
     */
    private void getStoreActionData(){
        defaultActionNameArr = new String[]{
                getResources().getString(R.string.forward),
                getResources().getString(R.string.reverse),
                getResources().getString(R.string.stop)
        };
        String aiActionName_0 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_2_0", defaultActionNameArr[0]);
        String aiActionCode_0 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_2_0", defaultActionCodeArr[robot_select_index][0]);
        String aiActionName_1 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_2_1", defaultActionNameArr[1]);
        String aiActionCode_1 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_2_1", defaultActionCodeArr[robot_select_index][1]);
        String aiActionName_2 = GlobalUtil.getStringSharedPreferences(this,"aiActionName_"+robot_select_index+"_2_2", defaultActionNameArr[2]);
        String aiActionCode_2 = GlobalUtil.getStringSharedPreferences(this,"aiActionCode_"+robot_select_index+"_2_2", defaultActionCodeArr[robot_select_index][2]);
        // Copies the resolved values back into the arrays so goClickAction sends what is stored,
        // not the built-in defaults.
        defaultActionNameArr[0] = aiActionName_0;
        defaultActionNameArr[1] = aiActionName_1;
        defaultActionNameArr[2] = aiActionName_2;
        defaultActionCodeArr[robot_select_index][0] = aiActionCode_0;
        defaultActionCodeArr[robot_select_index][1] = aiActionCode_1;
        defaultActionCodeArr[robot_select_index][2] = aiActionCode_2;

        // Slot mapping used throughout: instr_muzhi is slot 0 (happy), instr_fist is slot 1 (sad),
        // instr_ok is slot 2 (neutral); onClick and saveAIActionCode rely on the same numbering.
        instr_ok = findViewById(R.id.instr_ok);//中位
        instr_muzhi = findViewById(R.id.instr_muzhi);//前进
        instr_fist = findViewById(R.id.instr_fist);//后退

        // Each label is a resource pattern filled with the slot's current action name.
        instr_muzhi.setText(String.format(getResources().getString(R.string.ai_emotion_happy), aiActionName_0));
        instr_fist.setText(String.format(getResources().getString(R.string.ai_emotion_sad), aiActionName_1));
        instr_ok.setText(String.format(getResources().getString(R.string.ai_emotion_neutral), aiActionName_2));

        // These listeners exist only for robots other than 0, so the editor branches of onClick
        // are reachable only there.
        instr_muzhi.setOnClickListener(this);
        instr_fist.setOnClickListener(this);
        instr_ok.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏蔽该窗口的锁屏功能
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();

        // Index 1 and indexes of 3 or more share activity_ai_emotion, and 3 or more also lower the
        // default speed to 100; indexes 0 and 2 use activity_ai_emotion_chong.
        if(robot_select_index>=3){
            setContentView(R.layout.activity_ai_emotion);
            speed = 100;
        }else if(robot_select_index==1) {
            setContentView(R.layout.activity_ai_emotion);
        }else{
            setContentView(R.layout.activity_ai_emotion_chong);
        }


        //绑定退出按钮事件
        ImageButton exit_btn = findViewById(R.id.exit_btn);
        // Non-zero robots get the WebView editor and stored actions. Robot 0 gets only the speed
        // slider, leaving webview_layout, _webView and the three labels null.
        if(robot_select_index != 0) {
            webview_layout = findViewById(R.id.webview_layout);
            _webView = findViewById(R.id.webview);
            //配置WebView的一些属性
            configureWebView();
            getStoreActionData();
        }else{
            // Declared final so the seek bar listener can capture it and refresh the text.
            final TextView speed_value = findViewById(R.id.speed_value);
            speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed), ""+speed));

            SeekBar seekBar = findViewById(R.id.speed_progress);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress maps linearly onto speed; for example, progress 50 gives a speed of
                    // 150.
                    speed = 100 + progress;
                    speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed), ""+speed));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // 屏幕适配刘海屏
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // When the screen has a notch, the title is pushed down by the notch height. If the notch
        // starts less than 100 px from the left, the exit button and the editor panel are also
        // moved clear of it. Each rect in the loop overwrites the same margins, so the last rect
        // wins.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout title = findViewById(R.id.title);
                    RelativeLayout.LayoutParams title_params = (RelativeLayout.LayoutParams)title.getLayoutParams();
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int height = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = " + height);
                        title_params.topMargin = height;
                        // A left edge under 100 px is taken as a cutout on the left side, where
                        // the exit button sits.
                        if(left < 100){
                            //前置摄像头在手机屏幕左边
                            RelativeLayout.LayoutParams exit_params = (RelativeLayout.LayoutParams)exit_btn.getLayoutParams();
                            exit_params.leftMargin = 80;
                            exit_params.topMargin = height+10;
                            exit_btn.setLayoutParams(exit_params);
                            // webview_layout只在非0号机器人时存在
                            if (webview_layout != null) {
                                RelativeLayout.LayoutParams webview_params = (RelativeLayout.LayoutParams)webview_layout.getLayoutParams();
                                webview_params.topMargin = height+10;
                                webview_layout.setLayoutParams(webview_params);
                            }
                        }

                        title.setLayoutParams(title_params);
                    }
                }
            }
        });

        // Looked up after the branch because both layouts provide the start and exit buttons, so
        // their listeners apply to every robot.
        start_btn = findViewById(R.id.start_btn);//启动按钮
        start_btn.setOnClickListener(this);
        exit_btn.setOnClickListener(this);

    }
    //检测权限
    int check_permission_camera = 0;
    /**
     * Launches the camera activity directly when permissions are already granted or the OS is
     * below 6.0. Otherwise it shows a one-time explanation dialog and then requests permissions
     * through XXPermissions; a partial grant or a denial increments and stores the counter.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0以上权限检测
            check_permission_camera = GlobalUtil.getIntSharedPreferences(this, "check_permission_camera", 0);
            // Both CAMERA and WRITE_EXTERNAL_STORAGE must already be granted to skip the prompt.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //摄像头权限获取OK，开始视觉识别
                goClickAction();
            } else {
                if(check_permission_camera>=1){
                    Toast.makeText(this,R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                    return;
                }else{
                    // The dialog cannot be cancelled, so the user must press the button that
                    // triggers the request for CAMERA and MANAGE_EXTERNAL_STORAGE.
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(getString(R.string.permission_for_camera));
                    dialog.setPositiveButton(getString(R.string.i_see), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            XXPermissions.with(AIEmotionActivity.this)
                                    .permission(Manifest.permission.CAMERA)
                                    .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                                    .request(new OnPermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> permissions, boolean all) {
                                            // all is false when only some permissions were
                                            // granted; that case counts as a failure just like
                                            // onDenied.
                                            if(all) {
                                                Logger.d("AIEmotionActivity","all permissions get success!!!");
                                                goClickAction();
                                            }
                                            else{
                                                check_permission_camera++;
                                                GlobalUtil.setIntSharedPreferences(AIEmotionActivity.this, "check_permission_camera", check_permission_camera);
                                                Toast.makeText(AIEmotionActivity.this, R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        @Override
                                        public void onDenied(List<String> permissions, boolean never) {
                                            check_permission_camera++;
                                            GlobalUtil.setIntSharedPreferences(AIEmotionActivity.this, "check_permission_camera", check_permission_camera);
                                            Toast.makeText(AIEmotionActivity.this, R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                                        }
                            });
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        } else {
            //6.0以下无需动态申请权限
            goClickAction();
        }
    }

    /**
     * For non-zero robots, joins the three codes and the three names in slot order 0, 1, 2 with
     * "!". With robot 3 defaults, for example, actionCodeStr is
     * "80&80&80&80!-80&-80&-80&-80!0&0&0&0". Robot 0 sends only the speed.
     */
    public void goClickAction(){
        Intent intent = new Intent(AIEmotionActivity.this, AIEmotionCameraActivity.class);
        if(robot_select_index != 0) {
            String actionCodeStr = defaultActionCodeArr[robot_select_index][0] + "!" + defaultActionCodeArr[robot_select_index][1] + "!" + defaultActionCodeArr[robot_select_index][2];
            String actionNameStr = defaultActionNameArr[0] + "!" + defaultActionNameArr[1] + "!" + defaultActionNameArr[2];
            intent.putExtra("actionCodeStr", actionCodeStr);
            intent.putExtra("actionNameStr", actionNameStr);
        }else{
            intent.putExtra("speed",speed);
        }
        AIEmotionActivity.this.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        ((RobotApplication)getApplication()).playAudio("click.mp3");//播放点击音效
        // Any language other than Chinese or English is replaced by Chinese before it is passed to
        // the editor page as the lang parameter.
        String lang = ((RobotApplication)getApplication()).getCurrentLanguage();
        if(!lang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) && !lang.equals(Locale.ENGLISH.getLanguage())){
            //默认使用中文语言
            lang = Locale.SIMPLIFIED_CHINESE.getLanguage();
        }
        if(view.getId() == R.id.exit_btn){
            finish();
        }else if(view.getId() == R.id.start_btn){
            checkPermission();
        }else if(view.getId() == R.id.instr_ok){
            // Each label opens the editor page for its own slot. page_type=2 matches the "_2_"
            // segment of the preference keys, and action_index selects slot 2 here, 0 and 1 below.
            webview_layout.setVisibility(View.VISIBLE);
            String url = "file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+lang+"&robot_index="+robot_select_index+"&page_type=2&action_index=2";
            _webView.loadUrl(url);
        }else if(view.getId() == R.id.instr_muzhi){
            webview_layout.setVisibility(View.VISIBLE);
            String url = "file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+lang+"&robot_index="+robot_select_index+"&page_type=2&action_index=0";
            _webView.loadUrl(url);
        }else if(view.getId() == R.id.instr_fist){
            webview_layout.setVisibility(View.VISIBLE);
            String url = "file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang="+lang+"&robot_index="+robot_select_index+"&page_type=2&action_index=1";
            _webView.loadUrl(url);
        }
    }

    /**
     * Runs on the UI thread via the bridge. Preferences are written under keys built from the
     * passed robot_index and page_type, while the in-memory arrays use robot_select_index.
     * action_index must be 0, 1 or 2; otherwise no label changes and the array writes throw.
     */
    public void saveAIActionCode(int robot_index,int page_type,int action_index,String action_code,String default_action_name){
        Logger.d(TAG, "robot_index="+robot_index+", page_type="+page_type+", action_index="+action_index);
        GlobalUtil.setStringSharedPreferences(AIEmotionActivity.this,"aiActionName_"+robot_index+"_"+page_type+"_"+action_index, default_action_name);//存储更名名称
        GlobalUtil.setStringSharedPreferences(AIEmotionActivity.this,"aiActionCode_"+robot_index+"_"+page_type+"_"+action_index, action_code);//存储修改后指令代码
        if(action_index == 0){
            instr_muzhi.setText(String.format(getResources().getString(R.string.ai_emotion_happy), default_action_name));
        }else if(action_index == 1){
            instr_fist.setText(String.format(getResources().getString(R.string.ai_emotion_sad), default_action_name));
        }else if(action_index == 2){
            instr_ok.setText(String.format(getResources().getString(R.string.ai_emotion_neutral), default_action_name));
        }

        // Keeps the arrays in step with the preferences so a following start sends the new code
        // without rereading storage.
        defaultActionNameArr[action_index] = default_action_name;
        defaultActionCodeArr[robot_select_index][action_index] = action_code;

        // Hides the editor and confirms, so a save also closes the page.
        webview_layout.setVisibility(View.GONE);
        Toast.makeText(this, R.string.scratch_add_success,Toast.LENGTH_SHORT).show();
    }

    /**
     * Generic string storage for the page script; userPro_Get returns "" for a missing key.
     */
    public void userPro_Set(String key,String value){
        GlobalUtil.setStringSharedPreferences(getApplication(), key, value);
    }
    public String userPro_Get(String key){
        return GlobalUtil.getStringSharedPreferences(getApplication(), key, "");
    }

    //手机后退键
    @Override
    public void onBackPressed() {
        // With the editor open, back is handed to the page's onBackAction instead of closing the
        // screen. The robot index test comes first so robot 0, whose webview_layout is null, never
        // dereferences it.
        if(robot_select_index != 0 && webview_layout.getVisibility()==View.VISIBLE){
            runJavaScript("onBackAction();");
            return;
        }
        finish();
    }

    /**
     * Uses evaluateJavascript on KitKat and later and ignores its result; older versions run the
     * script by loading a javascript: URL. Both must be called on the UI thread.
     */
    public void runJavaScript(String js){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }else{
            _webView.loadUrl("javascript:" + js);
        }
    }

    /**
     * Prepares _webView for the local editor page and registers the webviewJS bridge. It is called
     * only for robots other than 0, before any page is loaded.
     */
    private void  configureWebView(){
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);              //支持js
        webSettings.setDomStorageEnabled(true);              //开启 DOM storage 功能
        webSettings.setBuiltInZoomControls(false);           //关闭内置缩放
        webSettings.setDisplayZoomControls(false);           //不显示webview缩放按钮
        webSettings.setLoadWithOverviewMode(false);          //页面是否缩小以适应屏幕
        webSettings.setUseWideViewPort(false);               //不使用宽视口

        webSettings.setAllowFileAccess(true);                //开启file协议支持
        webSettings.setAppCacheEnabled(true);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        // Cache limit of 8 MiB, that is 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);

        // Content access stays on; a file page reaches no other file or origin by script.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // Autoplay without a gesture and third-party cookies exist only from Lollipop on; older
        // versions just accept cookies.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Enable third party cookies
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        // Exposes JavaScriptInterface to page script as window.webviewJS, the channel through
        // which the editor saves actions and closes itself.
        _webView.addJavascriptInterface(new JavaScriptInterface(), "webviewJS");

        //设置webView长按不出现复制框
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        _webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("liqy",description);
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Auto-confirm alert
                result.confirm();
                return true;
            }

            // Grant permissions for cam
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Below Lollipop this does nothing, leaving the request unanswered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only the app's own pages (file scheme) get the camera or microphone.
                    if ("file".equals(request.getOrigin().getScheme())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }

            // Console log messages from JS files
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // LOG-level messages are skipped; other levels are logged with their source and
                // line.
                if (!consoleMessage.messageLevel().name().equals("LOG")) {
                    Logger.i("AIEmotionActivity","[" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                }
                return super.onConsoleMessage(consoleMessage);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("AIEmotionActivity","onDestroy");
    }

    /**
     * Methods run on the WebView's bridge thread, not the UI thread, so the ones that touch views
     * post their work with runOnUiThread.
     */
    class JavaScriptInterface {

        @JavascriptInterface
        public void playAudio(String audio_name){
            ((RobotApplication)getApplication()).playAudio(audio_name);
        }

        @JavascriptInterface
        public void closeWebPage(){
            AIEmotionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview_layout.setVisibility(View.GONE);
                }
            });
        }

        //屏幕小边长
        @JavascriptInterface
        public int getScreenSmallWidth(){
            // Returns the shorter screen side as reported by the application, for layout sizing in
            // the page.
            int small_w = ((RobotApplication)getApplication()).getSmallWidth();
            Logger.d(TAG, "getScreenSmallWidth="+small_w);
            return small_w;
        }

        //保存变量
        @JavascriptInterface
        public void userPro_Set(String key,String value){
            AIEmotionActivity.this.userPro_Set(key, value);
        }

        //获取变量
        @JavascriptInterface
        public String userPro_Get(String key){
            return AIEmotionActivity.this.userPro_Get(key);
        }

        /**
         * The page passes every argument as a string. They are parsed inside the Runnable, so
         * non-numeric indexes throw NumberFormatException on the UI thread, not in the bridge
         * call.
         */
        @JavascriptInterface
        public void saveAIActionCode(final String robot_index,final String page_type,final String action_index,final String actionCode,final String actionName){
            AIEmotionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AIEmotionActivity.this.saveAIActionCode(Integer.parseInt(robot_index),Integer.parseInt(page_type),Integer.parseInt(action_index), actionCode, actionName);
                }
            });
        }
    }
}
