/*
 * Runs a voice control screen for the selected robot: it records speech through the `asr` event
 * manager, turns each final recognized phrase into a motor command, and speaks feedback through
 * `synthesizer`. Recognition and speech take turns. `startTTS` sets `isPlaying`, and when playback
 * ends or fails the handler clears it and calls `startAsr` again. A final result then reaches
 * `onResult`, which speaks again, so the cycle repeats. Commands leave in one of two ways: as code
 * strings sent to `BluetoothLeServiceNew` through intents, or as four motor speeds sent through
 * `SendingCodeUtils`. For every robot except index 0, three buttons open a local page in a WebView
 * where the user edits an action's name and code, and the page saves them back through the
 * `webviewJS` bridge.
 */
package robot.kidsblock.fdx.ai;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.baidu.tts.control.InitConfig;
import com.baidu.tts.control.MySyntherizer;
import com.baidu.tts.control.NonBlockSyntherizer;
import com.baidu.tts.listener.UiMessageListener;
import com.baidu.tts.util.OfflineResource;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import robot.kidsblock.fdx.BluetoothLeServiceNew;
import robot.kidsblock.fdx.DeviceMainBLEActivity;
import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.blueutils.ConnectListener;
import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

/**
 * Receives recognizer callbacks through `onEvent` and button clicks through `onClick`.
 * `isActivityOn` is the shared gate: while it is false, neither `startTTS` nor `startAsr` does
 * anything.
 */
public class AsrControlActivity extends AppCompatActivity implements EventListener, View.OnClickListener {

    private static final Logger LOGGER = new Logger();
    private static String TAG = "AsrControlActivity";
    private EventManager asr;
    private MySyntherizer synthesizer;
    private boolean ble_connected = false;
    private String lastWarnStr = "";
    /**
     * Holds the two-digit speed byte that the index-0 robot appends to its direction codes. It
     * starts as "FF" (255), and the speed phrases in `onResult` can change it to "C8" (200) or
     * "AA" (170).
     */
    private String hexSpeed = intToHex(255);
    /**
     * Holds the slower wheel's byte for the index-0 diagonal moves. It starts as "B4" (180), and
     * `onResult` resets it to 180, 160 or 140 together with `hexSpeed`.
     */
    private String hexTurnSpeed = intToHex(180);
    private AsrControlHandler mHandler;
    /**
     * This mode value is passed into `InitConfig` in `initTTs`. The offline model files from
     * `offlineVoice` are still added to the parameters when they can be prepared.
     */
    private TtsMode ttsMode = TtsMode.ONLINE;
    private String offlineVoice = "Y";
    /**
     * Is set by `startTTS` and cleared by handler messages 102 and 103 and by `stopTTS`. While it
     * is true, any new speech request is dropped.
     */
    private boolean isPlaying = false;
    /**
     * Is false between `onStop` and `onRestart`, and while the action editor page is open, so that
     * neither speech nor recognition restarts behind it.
     */
    private boolean isActivityOn = true;
    private WebView _webView;
    private RelativeLayout webview_layout;
    /**
     * The value -1 means the notch offset for the WebView has not been measured yet.
     * `showSetAction` fills it once and never changes it after that.
     */
    private int webview_padding = -1;
    private int robot_select_index;
    /**
     * Remembers the last motion sent, so that a spoken speed change can resend it. Values 0 and 1
     * mean forward and reverse for the table-driven robots, 2 to 9 are the eight index-0
     * directions, and -1 means stopped, or that nothing has been sent yet.
     */
    private int lastSendCodeIndex = -1;
    private String actionName0, actionName1, actionName2;
    private String[] defaultActionNameArr;

    /**
     * Each row holds the forward, reverse and stop codes for one `robot_select_index`, so the row
     * count limits which indices are valid. `getStoreActionData` and `saveAIActionCode` overwrite
     * cells with user-edited codes, but only in this instance. Rows for robots 3, 4 and 8 use four
     * signed speeds joined by "&", which `onResult` splits. An empty string gives no split into
     * four, so nothing is sent for it.
     */
    private String[][] defaultActionCodeArr = {
            // Insect Union
            {"", "", ""},
            // Little Programmer
            {"FF010702E0E0", "FF010802E0E0", "FF010900"},
            // Servo Roboter
            {"", "", ""},
            // Super Engineer
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            // Steam Lab
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"", "", ""},
            // Coding Robot
            {"234B5C5C24", "234C5C5C24", "2348303024"},
            // C-brick programmer
            {"80&80&2", "-80&-80&2", "0&0&2"},
            // AI robot
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
    };

    /**
     * Formats a non-negative int as upper-case hex of at least two digits. For example, 5 becomes
     * "05", 180 becomes "B4" and 255 becomes "FF". Values above 255 give more than two digits, and
     * negative values give the eight-digit two's-complement form from `Integer.toHexString`.
     */
    private String intToHex(int i) {
        String str = Integer.toHexString(i);
        String hex = str.toUpperCase();

        if (hex.length() == 1) {
            return String.format("0%s", hex);
        } else {
            return hex;
        }
    }

    private TextView motor_forward, motor_reverse, motor_stop;

    /**
     * Loads the three saved action names and codes for the current robot and falls back to the
     * built-in defaults. It copies them into the in-memory tables and shows the names on the three
     * buttons. It is called only when `robot_select_index` is not 0, because only that layout has
     * these buttons.
     */
    private void getStoreActionData() {
        defaultActionNameArr = new String[]{getResources().getString(R.string.asr_motor_forward),
                getResources().getString(R.string.reverse), getResources().getString(R.string.stop)};

        // The keys follow the pattern "aiActionName_<robot>_0_<slot>", where the fixed 0 is the
        // page type. `saveAIActionCode` writes with the same pattern, so an edit saved there is
        // found here on the next launch.
        actionName0 = GlobalUtil.getStringSharedPreferences(this, "aiActionName_" + robot_select_index + "_0_0", defaultActionNameArr[0]);
        actionName1 = GlobalUtil.getStringSharedPreferences(this, "aiActionName_" + robot_select_index + "_0_1", defaultActionNameArr[1]);
        actionName2 = GlobalUtil.getStringSharedPreferences(this, "aiActionName_" + robot_select_index + "_0_2", defaultActionNameArr[2]);

        // Indexing by `robot_select_index` throws if the index is beyond the last table row.
        String actionCode0 = GlobalUtil.getStringSharedPreferences(this, "aiActionCode_" + robot_select_index + "_0_0", defaultActionCodeArr[robot_select_index][0]);
        String actionCode1 = GlobalUtil.getStringSharedPreferences(this, "aiActionCode_" + robot_select_index + "_0_1", defaultActionCodeArr[robot_select_index][1]);
        String actionCode2 = GlobalUtil.getStringSharedPreferences(this, "aiActionCode_" + robot_select_index + "_0_2", defaultActionCodeArr[robot_select_index][2]);

        // Overwrites the defaults, so that the button labels and `onResult` both see the saved
        // values.
        defaultActionNameArr[0] = actionName0;
        defaultActionNameArr[1] = actionName1;
        defaultActionNameArr[2] = actionName2;
        defaultActionCodeArr[robot_select_index][0] = actionCode0;
        defaultActionCodeArr[robot_select_index][1] = actionCode1;
        defaultActionCodeArr[robot_select_index][2] = actionCode2;

        motor_forward = findViewById(R.id.motor_forward);
        motor_reverse = findViewById(R.id.motor_reverse);
        motor_stop = findViewById(R.id.motor_stop);

        motor_forward.setText(actionName0);
        motor_reverse.setText(actionName1);
        motor_stop.setText(actionName2);
        motor_forward.setOnClickListener(this);
        motor_reverse.setOnClickListener(this);
        motor_stop.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for as long as this screen is visible, so that listening is not cut
        // off by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The robot index chooses the layout. Index 0 gets a layout without the WebView and
        // without the editable action buttons, so `webview_layout`, `_webView` and the `motor_*`
        // views stay null for it.
        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        if (robot_select_index == 0) {
            setContentView(R.layout.activity_asr_chong);
        } else {
            setContentView(R.layout.activity_asr);
            webview_layout = findViewById(R.id.webview_layout);
            _webView = findViewById(R.id.webview);
            configureWebView();
            getStoreActionData();
        }

        NotchScreenManager.getInstance().setDisplayInNotch(this); //使页面全屏延伸适配刘海区
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                // On notched screens, both horizontal margins of the main panel are set to 40
                // pixels, so that its content clears the cutout.
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout rl = findViewById(R.id.main_panel);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                    lp.leftMargin = 40;
                    lp.rightMargin = 40;
                    rl.setLayoutParams(lp);
                }
            }
        });

        findViewById(R.id.exit_btn).setOnClickListener(this);
        // The handler must exist before `checkPermission`, because `initTTs` passes it to the
        // synthesizer and its listener.
        mHandler = new AsrControlHandler(this);
        checkPermission();

        // Robots 3, 4 and 8 talk through `SendingCodeUtils` instead of the BLE service. Only the
        // other robots register the connection receiver, and `onDestroy` unregisters it under the
        // same index test. The started service is asked to broadcast its current connection state,
        // which fills `ble_connected`.
        if (robot_select_index != 3 && robot_select_index != 4 && robot_select_index != 8 && robot_select_index != 9) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
            intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
            registerReceiver(receiver, intentFilter);
            Intent bindIntent = new Intent(this, BluetoothLeServiceNew.class);
            bindIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
            startService(bindIntent);
        }
    }

    /**
     * Counts how many times the audio permission request has failed. The count is kept in shared
     * preferences, so it carries across launches.
     */
    int check_permission_audio = 0;

    /**
     * Starts speech only when the microphone and storage permissions are already granted, or on
     * Android versions below 6.0. Otherwise, on the first try it shows an explanation dialog
     * before asking. Once any request has failed, it shows a toast on every later launch, never
     * asks again, and speech stays uninitialised.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            check_permission_audio = GlobalUtil.getIntSharedPreferences(this, "check_permission_audio", 0);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initTTs();
            } else {
                if (check_permission_audio >= 1) {
                    Toast.makeText(this, R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.permission_for_audio));
                    builder.setPositiveButton(getString(R.string.i_see), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            XXPermissions.with(AsrControlActivity.this)
                                    .permission(Manifest.permission.RECORD_AUDIO)
                                    .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                                    .request(new OnPermissionCallback() {

                                        @Override
                                        public void onGranted(List<String> permissions, boolean all) {
                                            // A partial grant counts as a failure and bumps the
                                            // stored counter, so the next launch shows only the
                                            // toast.
                                            if (all) {
                                                Logger.d(TAG, "all permissions get success!!!");
                                                initTTs();
                                            } else {
                                                check_permission_audio++;
                                                GlobalUtil.setIntSharedPreferences(AsrControlActivity.this, "check_permission_audio", check_permission_audio);
                                            }
                                        }

                                        @Override
                                        public void onDenied(List<String> permissions, boolean never) {
                                            check_permission_audio++;
                                            GlobalUtil.setIntSharedPreferences(AsrControlActivity.this, "check_permission_audio", check_permission_audio);
                                            Toast.makeText(AsrControlActivity.this, R.string.permission_is_less_in, Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        } else {
            initTTs();
        }
    }

    /**
     * Creates the recognizer and the non-blocking synthesizer, but does not start listening.
     * Listening starts only when the handler receives message 102 or 103, or when `onRestart` or
     * `closeSetAction` calls `startAsr`. Until this runs, `asr` and `synthesizer` are null, and
     * most callers check for that.
     */
    private void initTTs() {
        asr = EventManagerFactory.create(this, "asr");
        asr.registerListener(this); //  EventListener 中 onEvent方法

        LoggerProxy.printable(false);//关闭TTS日志
        // Playback events are reported to `mHandler`, and its cases 101, 102 and 103 drive the
        // listen–speak loop.
        UiMessageListener listener = new UiMessageListener(mHandler);
        Map<String, String> ttsParams = getTtsParams();
        InitConfig initConfig = new InitConfig("YOUR_APP_ID", "YOUR_API_KEY",
                "YOUR_SECRET_KEY", ttsMode, ttsParams, listener);
        synthesizer = new NonBlockSyntherizer(this, initConfig, mHandler);

    }

    /**
     * Builds the synthesis parameters: speaker "4", volume "2", and speed and pitch "5", all
     * passed as strings. It adds the offline text and speech model paths only when
     * `createOfflineResource` succeeds. If it fails, the map has no model entries and synthesis
     * relies on the remaining parameters.
     */
    protected Map<String, String> getTtsParams() {//TTS 合成声音时所需要的参数
        Map<String, String> param = new HashMap<String, String>(16);
        param.put(SpeechSynthesizer.PARAM_SPEAKER, "4"); //发声人
        param.put(SpeechSynthesizer.PARAM_VOLUME, "2");  //音量
        param.put(SpeechSynthesizer.PARAM_SPEED, "5");//语速
        param.put(SpeechSynthesizer.PARAM_PITCH, "5");//音调
        param.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);

        OfflineResource offlineResource = createOfflineResource(offlineVoice);
        if (offlineResource != null) {
            param.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
            param.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
        }
        return param;
    }

    /**
     * Returns null instead of throwing when the voice files cannot be copied from assets.
     * `getTtsParams` checks for that null.
     */
    protected OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource = null;
        try {
            offlineResource = new OfflineResource(this, voiceType);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "【error】:copy files from assets failed." + e.getMessage());
        }
        return offlineResource;
    }

    /**
     * Speaks `str` unless something is already playing or the screen is inactive. In those cases
     * the request is silently lost. It also records the text in `lastWarnStr`, which lets the
     * no-network warning in `onEvent` play again after any other speech.
     */
    private void startTTS(String str) {
        if (isPlaying || !isActivityOn) {
            return;
        }
        lastWarnStr = str;
        isPlaying = true;
        int result = synthesizer.speak(str);
        Log.i(TAG, "startTTS result：" + result);
    }

    /**
     * `isPlaying` is cleared even when nothing can be stopped, so the next `startTTS` is not
     * blocked. The synthesizer is stopped only after `initTTs` has run, because both objects are
     * then non-null.
     */
    private void stopTTS() {
        isPlaying = false;
        if (asr != null && synthesizer != null) {
            int result = synthesizer.stop();
            Log.i(TAG, "stopTTS result：" + result);
        }
    }

    /**
     * Sends "asr.start" with a JSON parameter object. Volume callbacks and punctuation are turned
     * off, and `pid` is replaced when the app language is "en". It does nothing while the screen
     * is inactive or before `initTTs` has created `asr`.
     */
    private void startAsr() {
        if (isActivityOn && asr != null) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("accept-audio-volume", false);
            params.put("pid", 1537);// 中文识别模型
            params.put("disable-punctuation", true);
            if (((RobotApplication) getApplication()).getCurrentLanguage().equals("en")) {
                params.put("pid", 1737);// English model
            }
            String json = new JSONObject(params).toString();
            asr.send("asr.start", json, null, 0, 0);
            Log.i(TAG, "startAsr参数：" + json);
        }
    }

    private void stopAsr() {
        Log.i(TAG, "停止识别：ASR_STOP");
        if (asr != null) {
            asr.send("asr.stop", null, null, 0, 0); //发送停止录音指令
        }
    }

    /**
     * Handles every recognizer callback. Events with empty parameters are ignored. Parameters
     * holding "result_type" equal to "final_result" pass "best_result" to `onResult`. Parameters
     * holding "origin_result" are checked for an error code. Any JSON parse failure, including a
     * missing "error" or "best_result" key, is caught and only printed, so a bad event never stops
     * the screen.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (params == null || params.isEmpty()) {
            return;
        }
        String logTxt = params;
        if (name.equals("asr.partial")) {
            if (params.contains("\"nlu_result\"")) {
                // For partial results that carry semantic output, the bytes in `data` from
                // `offset` for `length` are decoded only so they can be added to the log line.
                if (length > 0 && data.length > 0) {
                    logTxt += ", 语义解析结果：" + new String(data, offset, length);
                }
            }
        } else if (data != null) {
            logTxt += " ;data length=" + data.length;
        }
        Log.i(TAG, logTxt);
        try {
            JSONTokener t = new JSONTokener(params);
            JSONObject jsonObject = new JSONObject(t);
            if (jsonObject.has("result_type")) {
                if (jsonObject.getString("result_type").equals("final_result")) {
                    String recognizing_result = jsonObject.getString("best_result");
                    if (!GlobalUtil.isEmpty(recognizing_result)) {
                        Log.i(TAG, recognizing_result);
                        onResult(recognizing_result);
                    }
                }
            } else if (jsonObject.has("origin_result")) {
                String error = jsonObject.getString("error");
                Log.d(TAG, "origin_result_error=" + error);
                if (!GlobalUtil.isEmpty(error)) {
                    if (error.equals("0")) {
                        Log.i(TAG, "识别成功");
                    } else if (error.equals("2")) {
                        Log.i(TAG, "识别失败");
                        String str = getResources().getString(R.string.recognizing_no_network);
                        if (!str.equals(lastWarnStr)) {
                            lastWarnStr = str;
                            ((RobotApplication) getApplication()).playAudio("no_network.mp3");
                            Toast.makeText(this, lastWarnStr, Toast.LENGTH_SHORT).show();
                        }
                        // 102: TTS play end, restarts recognition
                        mHandler.removeMessages(102);
                        // Removing any pending 102 first makes sure that several errors in quick
                        // succession lead to a single restart of `startAsr`, 500 ms after the
                        // latest error.
                        mHandler.sendEmptyMessageDelayed(102, 500);
                    } else {//其它错误
                        // For any other non-zero error, the session is stopped explicitly before
                        // the same delayed restart through message 102.
                        stopAsr();
                        mHandler.removeMessages(102);
                        mHandler.sendEmptyMessageDelayed(102, 500);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a recognized phrase into a robot command chosen by `robot_select_index`. It then
     * speaks a confirmation or an error, and that speech in turn drives the next listening cycle.
     * `sendCode` ends up as either the code to write or "666". "666" is only a non-empty marker
     * meaning "already sent", used for robots 3 and up. Indices 2 and 5 have no branch, so they
     * always end in the "no code found" reply.
     */
    public void onResult(String recognizing_result) {
        // The phrase is trimmed and lower-cased, so "Forward " matches "forward". The saved custom
        // names are compared as stored.
        String action = recognizing_result.trim().toLowerCase();
        String command = action;
        // A phrase equal to a custom action name is rewritten to a fixed keyword that the switches
        // below already know. For example, a stored `actionName1` of "go back" becomes "反转", which
        // gives `action_index` 5 and picks the reverse code in each table branch. For robot 0 the
        // names are null, so these tests never match.
        if (action.equals(actionName0)) {
            command = "马达正传";
        } else if (action.equals(actionName1)) {
            command = "反转";
        } else if (action.equals(actionName2)) {
            command = "停止";
        }
        int action_index = -1;
        String sendCode = "";
        // Robot 1 takes the hex code straight from its table row. It is written later, at the end
        // of the method, and only if BLE is connected.
        if (robot_select_index == 1) {
            switch (command) {
                case "马达正转":
                    action_index = 0;
                    break;
                case "马达正传":
                    action_index = 1;
                    break;
                case "正转":
                    action_index = 2;
                    break;
                case "正传":
                    action_index = 3;
                    break;
                case "forward":
                    action_index = 4;
                    break;
                case "反转":
                    action_index = 5;
                    break;
                case "reverse":
                    action_index = 6;
                    break;
                case "停":
                    action_index = 7;
                    break;
                case "停止":
                    action_index = 8;
                    break;
                case "stop":
                    action_index = 9;
                    break;
            }
            switch (action_index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    sendCode = defaultActionCodeArr[robot_select_index][0];
                    lastSendCodeIndex = 0;
                    break;
                case 5:
                case 6:
                    sendCode = defaultActionCodeArr[robot_select_index][1];
                    lastSendCodeIndex = 1;
                    break;
                case 7:
                case 8:
                case 9:
                    sendCode = defaultActionCodeArr[robot_select_index][2];
                    lastSendCodeIndex = -1;
                    break;
            }
        } else if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 8 || robot_select_index == 9) {
            switch (command) {
                case "马达正转":
                    action_index = 0;
                    break;
                case "马达正传":
                    action_index = 1;
                    break;
                case "正转":
                    action_index = 2;
                    break;
                case "正传":
                    action_index = 3;
                    break;
                case "forward":
                    action_index = 4;
                    break;
                case "反转":
                    action_index = 5;
                    break;
                case "reverse":
                    action_index = 6;
                    break;
                case "停":
                    action_index = 7;
                    break;
                case "停止":
                    action_index = 8;
                    break;
                case "stop":
                    action_index = 9;
                    break;
            }

            switch (action_index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    String forwardCode = defaultActionCodeArr[robot_select_index][0];
                    String[] forwardSpeeds = forwardCode.split("&");
                    if (forwardSpeeds.length == 4) {
                        // Before a new forward or reverse run, all motors are first set to stop
                        // and then the method waits 400 ms.
                        writeBluetoothMPFStop();
                        try {
                            Thread.sleep(400);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A part that is not an integer makes `getFuNum` throw
                        // `NumberFormatException`, which this method does not catch.
                        writeBluetoothMPFRun(getFuNum(forwardSpeeds[0]), getFuNum(forwardSpeeds[1]), getFuNum(forwardSpeeds[2]), getFuNum(forwardSpeeds[3]));
                    }
                    sendCode = "666";
                    lastSendCodeIndex = 0;
                    break;
                case 5:
                case 6:
                    String reverseCode = defaultActionCodeArr[robot_select_index][1];
                    String[] reverseSpeeds = reverseCode.split("&");
                    if (reverseSpeeds.length == 4) {
                        writeBluetoothMPFStop();
                        try {
                            Thread.sleep(400);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        writeBluetoothMPFRun(getFuNum(reverseSpeeds[0]), getFuNum(reverseSpeeds[1]), getFuNum(reverseSpeeds[2]), getFuNum(reverseSpeeds[3]));
                    }
                    sendCode = "666";
                    lastSendCodeIndex = 1;
                    break;
                case 7:
                case 8:
                case 9:
                    String stopCode = defaultActionCodeArr[robot_select_index][2];
                    String[] stopSpeeds = stopCode.split("&");
                    if (stopSpeeds.length == 4) {
                        writeBluetoothMPFRun(getFuNum(stopSpeeds[0]), getFuNum(stopSpeeds[1]), getFuNum(stopSpeeds[2]), getFuNum(stopSpeeds[3]));
                    }
                    sendCode = "666";
                    lastSendCodeIndex = -1;
                    break;
            }

        } else if (robot_select_index == 6 || robot_select_index == 7) {
            switch (command) {
                case "马达正转":
                    action_index = 0;
                    break;
                case "马达正传":
                    action_index = 1;
                    break;
                case "正转":
                    action_index = 2;
                    break;
                case "正传":
                    action_index = 3;
                    break;
                case "forward":
                    action_index = 4;
                    break;
                case "反转":
                    action_index = 5;
                    break;
                case "reverse":
                    action_index = 6;
                    break;
                case "停":
                    action_index = 7;
                    break;
                case "停止":
                    action_index = 8;
                    break;
                case "stop":
                    action_index = 9;
                    break;
            }
            switch (action_index) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    writeBluetoothData(defaultActionCodeArr[robot_select_index][0]);
                    sendCode = "666";
                    lastSendCodeIndex = 0;
                    break;
                case 5:
                case 6:
                    writeBluetoothData(defaultActionCodeArr[robot_select_index][1]);
                    sendCode = "666";
                    lastSendCodeIndex = 1;
                    break;
                case 7:
                case 8:
                case 9:
                    writeBluetoothData(defaultActionCodeArr[robot_select_index][2]);
                    sendCode = "666";
                    lastSendCodeIndex = -1;
                    break;
            }
        } else if (robot_select_index == 0) {
            switch (command) {
                case "前":
                case "向前":
                case "前进":
                case "往前":
                case "往前进":
                case "向前进":
                case "forward":
                    sendCode = "FF011302" + hexSpeed + hexSpeed;
                    lastSendCodeIndex = 2;
                    break;
                case "后":
                case "向后":
                case "后退":
                case "往后":
                case "往后退":
                case "向后退":
                case "backward":
                    sendCode = "FF011202" + hexSpeed + hexSpeed;
                    lastSendCodeIndex = 3;
                    break;
                case "左":
                case "左转":
                case "向左":
                case "向左转":
                case "往左":
                case "往左转":
                case "left":
                    sendCode = "FF010702" + hexSpeed + hexSpeed;
                    lastSendCodeIndex = 4;
                    break;
                case "右":
                case "右转":
                case "向右":
                case "向右转":
                case "往右":
                case "往右转":
                case "right":
                    sendCode = "FF010802" + hexSpeed + hexSpeed;
                    lastSendCodeIndex = 5;
                    break;
                case "左上":
                case "左上转":
                    sendCode = "FF011302" + hexTurnSpeed + hexSpeed;
                    lastSendCodeIndex = 6;
                    break;
                case "右上":
                case "右上转":
                    sendCode = "FF011302" + hexSpeed + hexTurnSpeed;
                    lastSendCodeIndex = 7;
                    break;
                case "左后":
                case "左下":
                case "左后转":
                    sendCode = "FF011202" + hexTurnSpeed + hexSpeed;
                    lastSendCodeIndex = 8;
                    break;
                case "右后":
                case "右下":
                case "右后转":
                    sendCode = "FF011202" + hexSpeed + hexTurnSpeed;
                    lastSendCodeIndex = 9;
                    break;
                case "停":
                case "停止":
                case "stop":
                    sendCode = "FF010900";
                    lastSendCodeIndex = -1;
                    break;
                // A speed phrase updates both speed bytes and rebuilds the last motion with them.
                // For example, after "forward", "middle speed" gives "FF011302C8C8". If the robot
                // is stopped or nothing has been sent yet, `lastSendCodeIndex` matches no case, so
                // `sendCode` stays empty and the reply below only confirms the new speed.
                case "高速":
                case "high speed":
                    hexSpeed = intToHex(255);
                    hexTurnSpeed = intToHex(180);
                    if (lastSendCodeIndex == 2) {
                        sendCode = "FF011302" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 3) {
                        sendCode = "FF011202" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 4) {
                        sendCode = "FF010702" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 5) {
                        sendCode = "FF010802" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 6) {
                        sendCode = "FF011302" + hexTurnSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 7) {
                        sendCode = "FF011302" + hexSpeed + hexTurnSpeed;
                    } else if (lastSendCodeIndex == 8) {
                        sendCode = "FF011202" + hexTurnSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 9) {
                        sendCode = "FF011202" + hexSpeed + hexTurnSpeed;
                    }
                    break;
                case "middle speed":
                case "中等速度":
                    hexSpeed = intToHex(200);
                    hexTurnSpeed = intToHex(160);
                    if (lastSendCodeIndex == 2) {
                        sendCode = "FF011302" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 3) {
                        sendCode = "FF011202" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 4) {
                        sendCode = "FF010702" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 5) {
                        sendCode = "FF010802" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 6) {
                        sendCode = "FF011302" + hexTurnSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 7) {
                        sendCode = "FF011302" + hexSpeed + hexTurnSpeed;
                    } else if (lastSendCodeIndex == 8) {
                        sendCode = "FF011202" + hexTurnSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 9) {
                        sendCode = "FF011202" + hexSpeed + hexTurnSpeed;
                    }
                    break;
                case "低速":
                case "low speed":
                    hexSpeed = intToHex(170);
                    hexTurnSpeed = intToHex(140);
                    if (lastSendCodeIndex == 2) {
                        sendCode = "FF011302" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 3) {
                        sendCode = "FF011202" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 4) {
                        sendCode = "FF010702" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 5) {
                        sendCode = "FF010802" + hexSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 6) {
                        sendCode = "FF011302" + hexTurnSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 7) {
                        sendCode = "FF011302" + hexSpeed + hexTurnSpeed;
                    } else if (lastSendCodeIndex == 8) {
                        sendCode = "FF011202" + hexTurnSpeed + hexSpeed;
                    } else if (lastSendCodeIndex == 9) {
                        sendCode = "FF011202" + hexSpeed + hexTurnSpeed;
                    }
                    break;
            }
        }
        // An empty code means either a speed change without a motion to resend, which is announced
        // as set, or an unknown phrase, which is shown as a toast and spoken. Only the speed
        // phrases from robot 0's branch reach the first case with a meaningful effect.
        if (TextUtils.isEmpty(sendCode)) {
            if (command.equals("高速") || command.equals("中等速度") || command.equals("低速")
                    || command.equals("high speed") || command.equals("middle speed") || command.equals("low speed")) {
                startTTS(getResources().getString(R.string.has_set) + action);
            } else {
                Toast.makeText(this, getResources().getString(R.string.recognizing_no_code_find), Toast.LENGTH_SHORT).show();
                startTTS(getResources().getString(R.string.recognizing_no_code_find));
            }
        } else {
            // Robots 3 and up have already sent their command inside their branch, so here they
            // only speak the confirmation. Robots 0 to 2 write `sendCode` only when the BLE
            // service reports a connection, and otherwise speak the "not connected" message
            // instead.
            if (robot_select_index >= 3) {
                startTTS(getResources().getString(R.string.start_execute) + action);
            } else {
                if (connectBluetooth()) {
                    startTTS(getResources().getString(R.string.start_execute) + action);
                    writeBluetoothData(sendCode);
                } else {
                    startTTS(getResources().getString(R.string.bluetooth_unconnect));
                }
            }
        }
    }

    /**
     * Parses a signed integer string by stripping a leading "-" and negating the result. For
     * example, "-80" becomes -80 and "80" becomes 80. Empty or non-numeric input throws
     * `NumberFormatException`.
     */
    private int getFuNum(String str) {
        if (str.startsWith("-")) {
            int num = Integer.parseInt(str.substring(1, str.length() ));
            num = num * -1;
            return num;
        } else {
            int num = Integer.parseInt(str);
            return num;
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag must be set before `startAsr`, because that method does nothing while the
        // screen is inactive.
        isActivityOn = true;
        startAsr();
        Log.i(TAG, "On onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listening stops and the gate closes, so that a pending handler message cannot restart
        // recognition or speech while the screen is hidden.
        stopAsr();
        isActivityOn = false;
        Log.i(TAG, "On onStop");
    }

    /**
     * Stops the motors before teardown, using the same path per robot as `showSetAction`. It then
     * unregisters the receiver only for the robots that registered it in `onCreate`. Finally, it
     * cancels recognition and releases the synthesizer, and sets it to null so that nothing can
     * use it after release.
     */
    @Override
    protected void onDestroy() {
        if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 8 || robot_select_index == 9) {
            writeBluetoothMPFStop();
        } else {
            if (ble_connected) {
                if (robot_select_index == 7) {
                    writeBluetoothData("0&0&2");
                } else if (robot_select_index == 6) {
                    writeBluetoothData("2348303024");
                } else {
                    writeBluetoothData("FF010900");
                    // For the hex-command robots, the stop code is written once now and again 50
                    // ms later through a new main-thread handler.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            writeBluetoothData("FF010900");
                        }
                    }, 50);
                }
            }
            unregisterReceiver(receiver);
        }
        if (asr != null) {
            asr.send("asr.cancel", "{}", null, 0, 0); //取消本次识别
            asr.unregisterListener(this);
        }
        if (synthesizer != null) {
            synthesizer.stop();
            synthesizer.release();
            synthesizer = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps `ble_connected` in step with the service's broadcasts. A connected-devices broadcast
     * without the state extra counts as disconnected, and a connection-failure broadcast always
     * clears the flag.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null)
                return;
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                // The address list is read here, but its value is not kept.
                intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            }
        }
    };

    /**
     * Hands the code string to `BluetoothLeServiceNew` as a "command.write.data" intent. When the
     * receiver has not reported a connection, the write is silently dropped.
     */
    public void writeBluetoothData(String mWriteMsg) {
        if (connectBluetooth()) {
            Intent intent = new Intent(AsrControlActivity.this, BluetoothLeServiceNew.class);
            intent.setAction("command.write.data");
            intent.putExtra("mWriteMsg", mWriteMsg);
            startService(intent);
        }
    }

    public boolean connectBluetooth() {
        if (!ble_connected) {
            return false;
        }
        return true;
    }

    /**
     * Plays a click sound for every click. It then finishes the screen, or opens the action editor
     * page for slot 0, 1 or 2. The page gets the app language, forced to "zh" when it is neither
     * "zh" nor "en", and the robot index as query parameters. The motor buttons exist only for
     * robots other than index 0, so `_webView` is non-null whenever they can be clicked.
     */
    @Override
    public void onClick(View view) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        String curlang = ((RobotApplication) getApplication()).getCurrentLanguage();
        if (!curlang.equals("zh") && !curlang.equals("en")) {
            curlang = "zh";
        }
        if (view.getId() == R.id.exit_btn) {
            finish();
        } else if (view.getId() == R.id.motor_forward) {
            showSetAction();
            String url = "file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang=" + curlang + "&robot_index=" + robot_select_index + "&page_type=0&action_index=0";
            _webView.loadUrl(url);
        } else if (view.getId() == R.id.motor_reverse) {
            showSetAction();
            String url = "file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang=" + curlang + "&robot_index=" + robot_select_index + "&page_type=0&action_index=1";
            _webView.loadUrl(url);
        } else if (view.getId() == R.id.motor_stop) {
            showSetAction();
            String url = "file:///android_asset/txbot/custom_motor_action_ai.htm?darkstyle=0&lang=" + curlang + "&robot_index=" + robot_select_index + "&page_type=0&action_index=2";
            _webView.loadUrl(url);
        }
    }

    /**
     * Switches into editing mode. It silences speech and recognition, closes the `isActivityOn`
     * gate so that handler messages cannot restart them, turns the screen to portrait, shows the
     * WebView, and stops the robot's motors. `closeSetAction` reverses the gate, the orientation
     * and the visibility.
     */
    private void showSetAction() {
        stopTTS();
        stopAsr();
        isActivityOn = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        webview_layout.setVisibility(View.VISIBLE);
        NotchScreenManager.getInstance().setDisplayInNotch(this); //使页面全屏延伸适配刘海区
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int height = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = " + height);
                        // Only the first measured notch sets the margin: the notch height plus 10
                        // pixels. For example, an 80-pixel notch gives a 90-pixel top margin.
                        // Later calls skip this, because `webview_padding` is no longer -1.
                        if (webview_padding == -1) {
                            webview_padding = height + 10;
                            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
                            rl.topMargin = webview_padding;
                            _webView.setLayoutParams(rl);
                        }
                    }
                }
            }
        });
        if (robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 8 || robot_select_index == 9) {
            writeBluetoothMPFStop();
        } else {
            if (ble_connected) {
                if (robot_select_index == 7) {
                    writeBluetoothData("0&0&2");
                } else if (robot_select_index == 6) {
                    writeBluetoothData("2348303024");
                } else {
                    writeBluetoothData("FF010900");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            writeBluetoothData("FF010900");
                        }
                    }, 50);
                }
            }
        }
    }

    /**
     * Leaves editing mode. The gate must reopen before `startAsr`, or the call would do nothing.
     */
    private void closeSetAction() {
        isActivityOn = true;
        webview_layout.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        startAsr();
    }

    /**
     * Stores an edited action and applies it at once. The name and code go to shared preferences
     * under keys built from `robot_index`, `page_type` and `action_index`. The matching button
     * label and name field are updated. The in-memory tables are then updated, and the editor is
     * closed with a toast. An `action_index` outside 0 to 2 throws when it indexes the arrays.
     */
    public void saveAIActionCode(int robot_index, int page_type, int action_index, String actionCode, String actionName0) {
        Logger.d(TAG, "robot_index=" + robot_index + ", page_type=" + page_type + ", action_index=" + action_index);
        GlobalUtil.setStringSharedPreferences(this, "aiActionName_" + robot_index + "_" + page_type + "_" + action_index, actionName0);
        GlobalUtil.setStringSharedPreferences(this, "aiActionCode_" + robot_index + "_" + page_type + "_" + action_index, actionCode);
        if (action_index == 0) {
            motor_forward.setText(actionName0);
            this.actionName0 = actionName0;
        } else if (action_index == 1) {
            motor_reverse.setText(actionName0);
            this.actionName1 = actionName0;
        } else if (action_index == 2) {
            motor_stop.setText(actionName0);
            this.actionName2 = actionName0;
        }
        defaultActionNameArr[action_index] = actionName0;
        // The table row is chosen by the screen's own `robot_select_index`, not by the
        // `robot_index` argument used in the preference keys.
        defaultActionCodeArr[robot_select_index][action_index] = actionCode;
        closeSetAction();
        Toast.makeText(this, R.string.scratch_add_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the page a simple key–value store in application-wide shared preferences. A key that
     * was never set reads back as an empty string.
     */
    public void userPro_Set(String sptitle, String jsonvalue) {
        GlobalUtil.setStringSharedPreferences(getApplication(), sptitle, jsonvalue);
    }

    public String userPro_Get(String sptitle) {
        return GlobalUtil.getStringSharedPreferences(getApplication(), sptitle, "");
    }

    /**
     * While the editor is shown, Back is passed to the page's `onBackAction()` instead of closing
     * the screen. The index check comes first because robot 0 has no `webview_layout`.
     */
    @Override
    public void onBackPressed() {
        if (robot_select_index != 0 && webview_layout.getVisibility() == View.VISIBLE) {
            runJavaScript("onBackAction();");
        } else {
            finish();
        }
    }

    /**
     * On Android 4.4 and later, the script runs through `evaluateJavascript` and its return value
     * is ignored. Older versions fall back to loading a "javascript:" URL.
     */
    public void runJavaScript(String javascriptCommand) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript("javascript:" + javascriptCommand, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            _webView.loadUrl("javascript:" + javascriptCommand);
        }
    }

    /**
     * Sets up the editor WebView. JavaScript, DOM storage and file access are enabled, while
     * file-URL pages may not reach other files or origins. Cookies are accepted, and the
     * `webviewJS` bridge is exposed to the page. Long presses are consumed, so that the system's
     * text-selection UI never appears.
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
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        CookieManager.setAcceptFileSchemeCookies(true);

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        JavaScriptInterface jsi = new JavaScriptInterface();
        _webView.addJavascriptInterface(jsi, "webviewJS");
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            // 禁用系统默认UI
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i("webview", description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {

            // The alert is confirmed at once and `true` is returned, so the page continues without
            // the app showing any dialog.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // 注意：在这里是一个空的结果集返回，如果不调用结束的点确认或者取消在网页对应的地方是不会处理下一步的。
                result.confirm();
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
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
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Console messages at "LOG" level are skipped, and every other level is logged
                // with its source and line.
                if (!cm.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + cm.messageLevel() + "] " + cm.message() + "(" + cm.sourceId() + ":" + cm.lineNumber() + ")");
                }
                return super.onConsoleMessage(cm);
            }
        });

    }

    /**
     * Methods called from page scripts. The WebView runs them off the main thread, so the ones
     * that change views post their work with `runOnUiThread`, while storage, sound and width
     * queries run directly.
     */
    class JavaScriptInterface {
        @JavascriptInterface
        public void playAudio(final String filename) {
            ((RobotApplication) getApplication()).playAudio(filename);
        }

        @JavascriptInterface
        public void closeWebPage() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeSetAction();
                }
            });
        }

        @JavascriptInterface
        public int getScreenSmallWidth() {
            int screen_small_width = ((RobotApplication) getApplication()).getSmallWidth();
            Logger.d(TAG, "getScreenSmallWidth=" + screen_small_width);
            return screen_small_width;
        }

        @JavascriptInterface
        public void userPro_Set(final String sptitle, final String jsonvalue) {
            AsrControlActivity.this.userPro_Set(sptitle, jsonvalue);
        }

        @JavascriptInterface
        public String userPro_Get(final String sptitle) {
            return AsrControlActivity.this.userPro_Get(sptitle);
        }

        /**
         * All arguments come as strings. The three indices are parsed with `Integer.parseInt`
         * inside the posted runnable, so a non-numeric value throws on the main thread.
         */
        @JavascriptInterface
        public void saveAIActionCode(final String robot_index, final String page_type, final String action_index, final String actionCode, final String actionName) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AsrControlActivity.this.saveAIActionCode(Integer.parseInt(robot_index), Integer.parseInt(page_type), Integer.parseInt(action_index), actionCode, actionName);
                }
            });

        }

    }

    /**
     * Carries synthesizer and app events to the main thread. Messages are dropped once the screen
     * has been collected or is finishing. Codes 102 and 103 (end and error of playback) both clear
     * `isPlaying` and restart listening, which closes the speak–listen loop. Code 99 speaks the
     * welcome line, and code 2 opens the device connection screen.
     */
    private class AsrControlHandler extends Handler {

        private final WeakReference<AsrControlActivity> mTarget;

        AsrControlHandler(AsrControlActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final AsrControlActivity target = mTarget.get();
            if (target == null || target.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 101:
                    Log.i(TAG, "UI_TTS_PLAY_START");
                    break;
                case 102: {
                    Log.i(TAG, "UI_TTS_PLAY_END");
                    target.isPlaying = false;
                    startAsr();
                    break;
                }
                case 103:
                    Log.i(TAG, "UI_TTS_PLAY_ERROR");
                    target.isPlaying = false;
                    startAsr();
                    break;
                // Fills the robot's display name into the welcome string. Index 5 has no name, so
                // it is welcomed with an empty one.
                case 99:
                    // 欢迎语
                    String nickName = "";
                    if (robot_select_index == 1) {
                        nickName = getResources().getString(R.string.little_programmer);
                    } else if (robot_select_index == 0) {
                        nickName = getResources().getString(R.string.insect_union);
                    } else if (robot_select_index == 2) {
                        nickName = getResources().getString(R.string.servo_robot);
                    } else if (robot_select_index == 3) {
                        nickName = getResources().getString(R.string.super_engineer);
                    }else if (robot_select_index == 4) {
                        nickName = getResources().getString(R.string.steam_lab);
                    }else if (robot_select_index == 6) {
                        nickName = getResources().getString(R.string.coding_robot);
                    }else if (robot_select_index == 7) {
                        nickName = getResources().getString(R.string.cbrick_programmer);
                    }else if (robot_select_index == 8) {
                        nickName = getResources().getString(R.string.ai_jiqiren);
                    }else if (robot_select_index == 9) {
                        nickName = getResources().getString(R.string.app_name);
                    }
                    target.startTTS(String.format(AsrControlActivity.this.getResources().getString(R.string.robot_audio_welcome), nickName));
                    break;
                case 2:
                    target.startActivity(new Intent(target, DeviceMainBLEActivity.class));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drives four motors from signed speeds. It first requires Android 6.0 or later, Bluetooth on,
     * location services on and a connected brick. If any of these fails, it acts on that step
     * (enables Bluetooth, opens a dialog or starts a connection) and returns without sending. The
     * command is then lost, not queued.
     */
    public void writeBluetoothMPFRun(int sParA, int sParB, int sParC, int sParD) {
        Logger.d("mpf sParA=" + sParA + ", sParB=" + sParB + ", sParC=" + sParC + ", sParD=" + sParD);
        // On brick version 2, channel A takes channel D's input before the mapping.
        if (((RobotApplication) getApplication()).getMpfBrickVersion() == 2) {
            sParA = sParD;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                Toast.makeText(this, getResources().getString(R.string.wait_for_ble_open), Toast.LENGTH_LONG).show();
                return ;
            }
            if (!GlobalUtil.isLocationEnable(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.location_open_require));
                builder.setPositiveButton(getString(R.string.open_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 3);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.show();
                return ;
            }
            if (!SendingCodeUtils.getInstance().isConnecting()) {
                connectMpfBrick();
                return ;
            }
                // A and C map positive input to 100 − value, with 0 raised to 1. They map zero to
                // 128, and negative input to 145 + |value|, with a minimum of 157. For example, 80
                // gives 20 and −80 gives 225, while −5 gives 150, which is raised to 157. B and D
                // use the mirrored mapping, so 80 gives 225 and −80 gives 20, which lets
                // "80&80&80&80" spin the two motor pairs in opposite directions.
                int speedA = 0;
                if (sParA > 0) {
                    speedA = 100 - sParA;
                    if (speedA == 0) speedA = 1;
                } else if (sParA == 0) {
                    speedA = 128;
                } else {
                    speedA = 145 + (sParA * (-1));
                    if (speedA < 157) speedA = 157;
                }
                int speedB = 0;
                if (sParB > 0) {
                    speedB = 145 + sParB;
                    if (speedB < 157) speedB = 157;
                } else if (sParB == 0) {

                    speedB = 128;
                } else {
                    speedB = 100 - (sParB * (-1));
                    if (speedB == 0) speedB = 1;
                }
                int speedC = 0;
                if (sParC > 0) {
                    speedC = 100 - sParC;
                    if (speedC == 0) speedC = 1;
                } else if (sParC == 0) {
                    speedC = 128;
                } else {
                    speedC = 145 + (sParC * (-1));
                    if (speedC < 157) speedC = 157;
                }
                int speedD = 0;
                if (sParD > 0) {
                    speedD = 145 + sParD;
                    if (speedD < 157) speedD = 157;
                } else if (sParD == 0) {
                    speedD = 128;
                } else {
                    speedD = 100 - (sParD * (-1));
                    if (speedD == 0) speedD = 1;
                }
                // Version 2 bricks receive all four mapped values negated. All other versions
                // receive them unchanged.
                if (((RobotApplication) getApplication()).getMpfBrickVersion() == 2) {
                    SendingCodeUtils.getInstance().controlModeAll(speedA * (-1), speedB * (-1), speedC * (-1), speedD * (-1));
                } else {
                    SendingCodeUtils.getInstance().controlModeAll(speedA, speedB, speedC, speedD);
                }

                Logger.d("mpf writeBluetoothMPFRun All, speedA=" + speedA + ", speedB=" + speedB + ", speedC=" + speedC + ", speedD=" + speedD);

        }else{
            Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends 128 on all four channels, the same value that `writeBluetoothMPFRun` produces for a
     * zero speed. When no brick is connected it does nothing, so it never starts a connection.
     */
    public void writeBluetoothMPFStop() {
        if (!SendingCodeUtils.getInstance().isConnecting()) {
            return;
        }
        int speedA = 128;
        int speedB = 128;
        int speedC = 128;
        int speedD = 128;
        SendingCodeUtils.getInstance().controlModeAll(speedA, speedB, speedC, speedD);

        Logger.d("mpf writeBluetoothMPFStop All");
    }

    /**
     * Registers a fresh connection listener and starts connecting, but only when not already
     * connected. On success it plays a sound and stores the brick version, which
     * `writeBluetoothMPFRun` reads later. The version comes from byte 7 of the returned data, or
     * is 0 when no data comes back.
     */
    public void connectMpfBrick() {
        if (!SendingCodeUtils.getInstance().isConnecting()) {
            SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {
                @Override
                public void connectSuccess(final byte[] data) {
                    ((RobotApplication) getApplication()).playAudio("bluetooth.mp3");
                    if (data != null) {
                        ((RobotApplication) getApplication()).setMpfBrickVersion(data[7]);
                        Logger.d("mpf connect success, data[7]=" + data[7]);
                    } else {
                        ((RobotApplication) getApplication()).setMpfBrickVersion(0);
                        Logger.d("mpf connect success by hand");
                    }
                }

                @Override
                public void connectFail() {
                    Logger.d("mpf connect fail");
                }
            });
            SendingCodeUtils.getInstance().connectDevices();
        }
    }

}
