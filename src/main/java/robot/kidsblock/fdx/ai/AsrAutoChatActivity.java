/*
 * Runs a voice chat screen for a robot: a speech recognizer listens, and each final result goes to
 * onResult, which either sends a motor command, asks a remote chat service over HTTP, or simply
 * restarts listening. Replies and confirmations are spoken through a non-blocking synthesizer, and
 * the end of each spoken text comes back to the handler, which restarts recognition while the bot
 * is awake. Two consecutive empty results put the bot to sleep, with a snoring loop and
 * recognition running until one of the wake words is heard. The shared flags init_flag, isPlaying
 * and isActivityOn decide whether speech or listening may start. Motor commands go either as hex
 * strings through the BLE service or as per-port speeds to the brick, depending on a stored robot
 * selection.
 */
package robot.kidsblock.fdx.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import robot.kidsblock.fdx.BluetoothLeServiceNew;
import robot.kidsblock.fdx.DeviceMainBLEActivity;
import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.blueutils.ConnectListener;
import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import robot.kidsblock.fdx.entity.QingYunKeAiChatResponseData;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;
import robot.kidsblock.fdx.utils.GsonUtil;
import robot.kidsblock.fdx.utils.HttpConnector;
import robot.kidsblock.fdx.utils.IGetListener;
import robot.kidsblock.fdx.utils.SensitivewordFilter;

public class AsrAutoChatActivity extends AppCompatActivity implements EventListener {

    private static String TAG = "AsrAutoChatActivity";
    private EventManager asr;
    private boolean ble_connected = false;
    private AsrAutoChatHandler mHandler;
    /**
     * Holds the last text passed to startTTS; onEvent compares the network error message with it
     * so the same warning is not spoken twice in a row.
     */
    private String lastWarnStr = "";
    private String hexSpeed = intToHex(255);
    private String hexTurnSpeed = intToHex(180);

    private TtsMode ttsMode = TtsMode.ONLINE;
    private String offlineVoice = "Y";
    private MySyntherizer synthesizer;

    private ImageView middle_img;
    private AnimationDrawable aniDraw = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * True from startTTS until the handler receives 102 or 103; while it is true, further startTTS
     * calls are dropped rather than queued.
     */
    private boolean isPlaying = false;
    /**
     * Cleared in onStop and set again in onRestart; startAsr, startTTS and the HTTP callbacks do
     * nothing while it is false.
     */
    private boolean isActivityOn = true;
    /**
     * Read from preferences in onCreate with default 1; 0 or 1 sends hex strings through the BLE
     * service, and any other value drives the brick through SendingCodeUtils.
     */
    private int robot_select_index = 0;

    /**
     * Counts consecutive empty recognition results while awake; any command or chat text resets
     * it, and reaching no_chat_max_allow (2) puts the bot to sleep.
     */
    private int no_chat_times = 0;
    private int no_chat_max_allow = 2;

    private SensitivewordFilter sensitivewordFilter;
    // 1 = sleeping (waiting for the wake word), 2 = awake and chatting
    private int init_flag = 2;

    /**
     * Receives the synthesizer callbacks, since both the UI listener and the synthesizer are given
     * this handler, plus the delayed self-messages 10 (fall asleep and listen) and 807 (listen
     * again); messages are ignored once the activity is gone or finishing.
     */
    private class AsrAutoChatHandler extends Handler {
        private final WeakReference<AsrAutoChatActivity> mTarget;

        AsrAutoChatHandler(AsrAutoChatActivity target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            AsrAutoChatActivity target = mTarget.get();
            if (target != null) {
                if (!target.isFinishing()) {
                    switch(msg.what){
                        case 2:
                            target.startActivity(new Intent(target, DeviceMainBLEActivity.class));
                            break;
                        case 10:
                            // go to sleep and keep listening for the wake word
                            init_flag = 1;
                            setBotSleep();
                            startAsr();
                            break;
                        // The greeting spoken here ends with 102, which starts the first
                        // recognition because init_flag starts at 2.
                        case 99:
                            Log.i(TAG, "INIT_SUCCESS, init flag=" + init_flag);
                            startTTS(getResources().getString(R.string.robot_auto_chat));
                            break;
                        case 101:
                            Log.i(TAG, "UI_TTS_PLAY_START, init flag=" + init_flag);
                            break;
                        // Both 102 and 103 clear isPlaying so the next startTTS is accepted, and
                        // they resume listening only while awake; while asleep, the pending
                        // message 10 restarts listening instead.
                        case 102:
                            Log.i(TAG, "UI_TTS_PLAY_END, init flag=" + init_flag);
                            target.isPlaying = false;
                            target.changeAnim();
                            if (init_flag == 2) {
                                startAsr();
                            }
                            break;
                        case 103:
                            Log.i(TAG, "UI_TTS_PLAY_ERROR, init flag=" + init_flag);
                            target.isPlaying = false;
                            target.changeAnim();
                            if (init_flag == 2) {
                                startAsr();
                            }
                            break;
                        // Posted by onResult 500 ms after a result that led to no speech.
                        case 807:
                            startAsr();
                            break;
                    }
                }
            }
        }

    }

    /**
     * For example 255 gives "FF" and 10 gives "A", padded to "0A"; values above 255 give more than
     * two digits and are not cut.
     */
    private String intToHex(int n) {
        String a = Integer.toHexString(n).toUpperCase();
        if (a.length() == 1) {
            a = "0" + a;
        }
        return a;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_auto_chat_ai);

        // Must exist before any chat reply arrives, because the reply handler masks words with it.
        sensitivewordFilter = new SensitivewordFilter(this);
        // Sends a fixed greeting to the chat service at start; its reply is spoken when it
        // arrives, subject to the same isPlaying and isActivityOn checks.
        requestChatQingYunKeAi("hello world");

        ImageButton exit_btn = findViewById(R.id.exit_btn);

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // For each notch rectangle, the title is pushed down by the notch height; a notch starting
        // within 100 px of the left edge also moves the exit button 80 px right and 10 px below
        // the notch. With several rectangles, the last one's values remain.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback(){

            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {

                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);

                if (notchScreenInfo.hasNotch) {

                    RelativeLayout title = findViewById(R.id.title);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();

                    for (Rect rect : notchScreenInfo.notchRects) {

                        int left = rect.left;
                        int height = rect.height();

                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = " + height);

                        layoutParams.topMargin = height;

                        if (left < 100) {
                            RelativeLayout.LayoutParams layoutParamsDel = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            layoutParamsDel.leftMargin = 80;
                            layoutParamsDel.topMargin = height+10;
                            exit_btn.setLayoutParams(layoutParamsDel);
                        }

                        title.setLayoutParams(layoutParams);
                    }
                }
            }
        });

        ((TextView) findViewById(R.id.title_tips)).setText(R.string.ai_auto_chat);

        // Recognizer status and results come back through onEvent once this listener is
        // registered.
        asr = EventManagerFactory.create(this, "asr");
        asr.registerListener(this);
        middle_img = findViewById(R.id.middle_img);

        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                AsrAutoChatActivity.this.finish();
            }
        });

        // Created before initTTs, because the synthesizer listener and wrapper are both given this
        // handler.
        mHandler = new AsrAutoChatHandler(this);
        robot_select_index = GlobalUtil.getIntSharedPreferences(getApplication(), "robot_select_index", 1);

        initTTs();

        // The service is asked for connected devices right after the receiver is registered, so
        // its reply broadcast sets ble_connected.
        IntentFilter filter = new IntentFilter();
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        registerReceiver(receiver, filter);

        Intent i = new Intent(AsrAutoChatActivity.this, BluetoothLeServiceNew.class);
        i.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(i);
    }

    /**
     * Turns off the synthesizer's own logging and builds the engine inside a non-blocking wrapper;
     * init, play start, end and error arrive at mHandler as 99, 101, 102 and 103.
     */
    private void initTTs(){
        LoggerProxy.printable(false);
        UiMessageListener listener = new UiMessageListener(mHandler);
        Map<String, String> params = getTtsParams();
        InitConfig initConfig = new InitConfig("YOUR_APP_ID", "YOUR_API_KEY", "YOUR_SECRET_KEY", ttsMode, params, listener);

        synthesizer = new NonBlockSyntherizer(this, initConfig, mHandler);
    }

    /**
     * Speaker, volume, speed and pitch are passed as strings; the offline model file paths are
     * added only when createOfflineResource succeeds, so otherwise only the online parameters are
     * set.
     */
    protected Map<String, String> getTtsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(SpeechSynthesizer.PARAM_SPEAKER, "4");
        params.put(SpeechSynthesizer.PARAM_VOLUME, "2");
        params.put(SpeechSynthesizer.PARAM_SPEED, "5");
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_DEFAULT);
        OfflineResource offlineResource = createOfflineResource(offlineVoice);
        if(offlineResource != null){
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
            params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
        }
        return params;
    }

    /**
     * Returns null when copying the asset files throws IOException, which getTtsParams checks for.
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
     * The animation change is posted to the UI thread so this can be called from recognizer and
     * HTTP callbacks. isPlaying is set before speak, so a second call in the same turn is dropped
     * and its text is lost.
     */
    private void startTTS(final String val){
        if(!isPlaying && isActivityOn){
            AsrAutoChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    middle_img.setBackgroundResource(R.anim.phone_bot_speak);
                    aniDraw = (AnimationDrawable) middle_img.getBackground();
                    aniDraw.start();
                }
            });
            lastWarnStr = val;
            isPlaying = true;
            synthesizer.speak(val);
        }
    }

    private void stopTTS(){
        int result = synthesizer.stop();
        Log.i(TAG, "stopTTS result："+result);
    }

    /**
     * Starts one recognition session and does nothing while stopped; the default pid is
     * overwritten when the app language is "en". Results and errors arrive in onEvent.
     */
    private void startAsr() {
        if(!isActivityOn) return;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("accept-audio-volume", false);
        params.put("pid", 1537);
        params.put("disable-punctuation", true);

        if(((RobotApplication) getApplication()).getCurrentLanguage().equals("en")){
            params.put("pid", 1737);
        }

        String json = new JSONObject(params).toString();
        asr.send("asr.start", json, null, 0, 0);
        Log.i(TAG, "startAsr参数："+ json);
    }

    /**
     * Also stops the snoring player; if stop throws, the player reference is dropped. The stop
     * command is sent to the recognizer in either case.
     */
    private void stopAsr(){
        Log.i(TAG, "停止识别：ASR_STOP");
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }catch (Exception e){
            mediaPlayer = null;
        }
        asr.send("asr.stop", null, null, 0, 0);
    }


    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        String logTxt = params;
        if (params == null || params.isEmpty()) return;

        if (name.equals("asr.partial")) {
            if (params.contains("\"nlu_result\"")) {

                if (length > 0 && data.length > 0) {
                    logTxt = params + ", 语义解析结果：" + new String(data, offset, length);
                }
            }
        } else if (data != null) {
            logTxt = params + " ;data length=" + data.length;
        }

        Log.i(TAG, logTxt);


        // A final_result passes best_result to onResult when it is not empty. For origin_result,
        // error "0" is only logged; "2" speaks the network message unless that was the last text
        // spoken, in which case it counts as an empty result; any other code stops recognition and
        // counts as an empty result. A parse failure is only printed.
        try {
            JSONTokener jsonParser = new JSONTokener(params);
            JSONObject json = new JSONObject(jsonParser);
            if (json.has("result_type")) {
                if (json.getString("result_type").equals("final_result")){
                    String message = json.getString("best_result");
                    if(!GlobalUtil.isEmpty(message)){
                        onResult(message);
                    }
                }
            }else if (json.has("origin_result")) {
                String errorType = json.getString("error");

                Logger.d("origin_result_error=" + errorType);

                if(!GlobalUtil.isEmpty(errorType)){
                    if(errorType.equals("0")){
                        Log.i(TAG, "识别成功");
                    } else if(errorType.equals("2")){
                        Log.i(TAG, "识别失败");
                        String network_err = getResources().getString(R.string.recognizing_no_network);
                        if(!network_err.equals(lastWarnStr)){
                            lastWarnStr = network_err;
                            startTTS(network_err);
                        }else{
                            onResult("");
                        }
                    }else{
                        asr.send("asr.stop", null, null, 0, 0);
                        onResult("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * val must not be null. The result ends in a spoken reply, a chat request, sleep, or a
     * listening restart after 500 ms.
     */
    public void onResult(String  val) {
        Log.i(TAG, "onResult="+val);
        val = val.trim().toLowerCase();

        // wake word while sleeping
        if ((val.indexOf("小致") != -1 || val.indexOf("小智") != -1 || val.indexOf("小志") != -1 || val.indexOf("小子") != -1)
            && init_flag == 1) {
            mHandler.removeMessages(10);
            init_flag = 2;
            stopAsr();
            startTTS(getResources().getString(R.string.robot_servo_audio_task_awake));
            Logger.d("onAsr onResult, init flag=" + init_flag + ", awake phone bot action");
            return;
        }

        Logger.d("onAsr onResult, init flag=" + init_flag + ", no_chat_times=" + no_chat_times);
        if (init_flag == 2) {
            String action = "";
            String msg = "";
            // Phrases are checked in the order forward, reverse, stop, so text containing both a
            // forward and a stop word counts as forward; the English words match because val was
            // lowercased.
            if(robot_select_index == 0 || robot_select_index == 1){
                if(val.indexOf("马达正传") != -1 || val.indexOf("马达正转") != -1 || val.indexOf("正传") != -1 || val.indexOf("正转") != -1 || val.indexOf("forward") != -1){
                    msg = "FF010702FFFF";
                    action = "正转";
                }else if(val.indexOf("反转") != -1  || val.indexOf("reverse") != -1){
                    msg = "FF010802FFFF";
                    action = "反转";
                }else if(val.indexOf("停止") != -1 || val.indexOf("stop") != -1){
                    msg = "FF010900";
                    action = "停止";
                }
            }else{

                // The brick path drives all four ports at +100 or -100, or stops them; msg is set
                // to "666" only as a non-empty marker so the branch below speaks a confirmation.
                if(val.indexOf("马达正传") != -1 || val.indexOf("马达正转") != -1 || val.indexOf("正传") != -1 || val.indexOf("正转") != -1 || val.indexOf("forward") != -1){
                    writeBluetoothMPFRun(100, 100, 100, 100);
                    action = "正转";
                    msg = "666";
                }else if(val.indexOf("反转") != -1  || val.indexOf("reverse") != -1){
                    writeBluetoothMPFRun(-100, -100, -100, -100);
                    action = "反转";
                    msg = "666";
                }else if(val.indexOf("停止") != -1 || val.indexOf("stop") != -1){
                    writeBluetoothMPFStop();
                    msg = "666";
                    action = "停止";
                }
            }

            // On the BLE path, the command is sent and confirmed only when ble_connected is set;
            // otherwise the not-connected message is spoken and nothing is sent. Returning skips
            // the 807 restart, because the end of the speech restarts listening.
            if (!TextUtils.isEmpty(msg)) {
                no_chat_times = 0;
                if(robot_select_index == 0 || robot_select_index == 1){
                    if(connectBluetooth()){
                        writeBluetoothData(msg);
                        startTTS(getResources().getString(R.string.start_execute) + action);
                    }else{
                        startTTS(getResources().getString(R.string.bluetooth_unconnect));
                    }
                }else{
                    startTTS(getResources().getString(R.string.start_execute) + action);
                }
                return;
            }

            // Non-empty text that is not a command goes to the chat service, and recognition stays
            // stopped until the reply has been spoken. An empty result adds to the counter; the
            // second in a row sets sleep, speaks the sleep message and posts 10 after 2000 ms to
            // show the sleep animation and listen for the wake word.
            if(!GlobalUtil.isEmpty(val)){
                no_chat_times = 0;
                stopAsr();
                requestChatQingYunKeAi(val);
                return;
            }else{
                no_chat_times += 1;
                if(no_chat_times >= no_chat_max_allow){
                    no_chat_times = 0;
                    init_flag = 1;
                    startTTS(getResources().getString(R.string.robot_servo_audio_task_sleep));
                    mHandler.removeMessages(10);
                    mHandler.sendEmptyMessageDelayed(10, 2000);
                    return;
                }
            }
        }

        // Reached when asleep without a wake word, or when awake with fewer empty results than the
        // limit; removing any pending 807 keeps only one restart queued.
        mHandler.removeMessages(807);
        mHandler.sendEmptyMessageDelayed(807, 500);

    }

    /**
     * When the snoring ends while still asleep, message 10 is posted after 2500 ms, which calls
     * this method and startAsr again; snoring and listening therefore repeat each cycle until a
     * wake word removes message 10.
     */
    private void setBotSleep(){

        Logger.d("bot sleep, init flag=" + init_flag);

        middle_img.setBackgroundResource(R.anim.phone_bot_sleep);
        aniDraw = (AnimationDrawable) middle_img.getBackground();
        aniDraw.start();

        mediaPlayer = ((RobotApplication)getApplication()).playAudioReBackObj("snoring.mp3");
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(init_flag == 1) {
                    mHandler.removeMessages(10);
                    mHandler.sendEmptyMessageDelayed(10, 2500);
                }
            }
        });
    }

    /**
     * Returns while asleep so the idle animation does not replace the current one.
     */
    private void changeAnim(){
        if(init_flag == 1) return;

        if(aniDraw != null) {
            aniDraw.stop();
        }
        middle_img.setBackgroundResource(R.anim.phone_bot_com);
        aniDraw = (AnimationDrawable) middle_img.getBackground();
        aniDraw.start();
    }

    /**
     * The text is URL-encoded as UTF-8 and sent as a query parameter. With result "0", the reply
     * has its {br} markers and stars removed, one word replaced by the wake word name, and
     * sensitive words masked with '*'. Any other result, an empty reply or a network error speaks
     * the no-response message. Callbacks do nothing once stopped or finishing, and an encoding
     * exception is only printed.
     */
    private void requestChatQingYunKeAi(String msg){
        try {
            msg = URLEncoder.encode(msg, "utf-8");
            String url = "http://api.qingyunke.com/api.php?key=free&appid=0&msg=" + msg;

            HttpConnector.getInstance().httpGet(url, new IGetListener() {

                @Override
                public void httpReqResult(String result) {
                    if(!isActivityOn) return;

                    if(!isFinishing()){
                        QingYunKeAiChatResponseData data = GsonUtil.parse(result, QingYunKeAiChatResponseData.class);
                        if(data != null && data.getResult().equals("0")){
                            String answer = data.getContent();
                            answer = answer.replaceAll("\\{br\\}", "").replaceAll("★","").replaceAll("菲菲","小致");
                            Logger.d("requestChatQingYunKeAi, answer=" + answer);

                            String new_answer = sensitivewordFilter.replaceSensitiveWord(
                                    answer,
                                    SensitivewordFilter.MIN_MATCH_TYPE, "*");

                            Logger.d("requestChatQingYunKeAi, new_answer=" + new_answer);

                            if(!GlobalUtil.isEmpty(new_answer)){
                                startTTS(new_answer);
                            }else{
                                startTTS(getResources().getString(R.string.robot_servo_audio_chat_no_resp));
                            }
                        }else{
                            startTTS(getResources().getString(R.string.robot_servo_audio_chat_no_resp));
                        }
                    }
                }

                @Override
                public void doError(Exception ex) {
                    if(!isActivityOn) return;
                    if(!isFinishing()){
                        startTTS(getResources().getString(R.string.robot_servo_audio_chat_no_resp));
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-enables startAsr and startTTS, which do nothing while this flag is false, and
        // listens again, as onStop stopped recognition.
        isActivityOn = true;
        startAsr();
        Log.i(TAG, "On onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recognition is stopped before the flag is cleared; after that, pending handler messages
        // and callbacks cannot start listening or speech until onRestart.
        stopAsr();
        isActivityOn = false;
        Log.i(TAG, "On onStop");
    }

    @Override
    protected void onDestroy() {
        // When BLE is connected, two fixed command strings are written 50 ms apart through the
        // service, the second from a new handler after teardown has begun. Then the receiver is
        // unregistered, recognition is cancelled and the synthesizer is released.
        if(ble_connected){
            writeBluetoothData("FF040414FDFF02020F0F000000000000000D0A");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeBluetoothData("FF040814FDFF02020F0F000000000000000D0A");
                    ble_connected = false;
                }
            }, 50);
        }

        unregisterReceiver(receiver);

        asr.send("asr.cancel", "{}", null, 0, 0);
        asr.unregisterListener(this);
        if (synthesizer != null) {
            synthesizer.stop();
            synthesizer.release();
            synthesizer = null;
        }
        super.onDestroy();
    }

    /**
     * Only reports the flag kept by the receiver; no connection attempt is made.
     */
    public boolean connectBluetooth(){
        if(!ble_connected){
            return false;
        }
        return true;

    }

    /**
     * Does nothing when not connected; otherwise the hex string goes to the service as an extra
     * with the write action.
     */
    public void writeBluetoothData(String msg){
        if(connectBluetooth()){
            Intent newIntent = new Intent(AsrAutoChatActivity.this, BluetoothLeServiceNew.class);
            newIntent.setAction("command.write.data");
            newIntent.putExtra("mWriteMsg", msg);
            startService(newIntent);
        }
    }

    // Maps a -100..100 speed per port to the brick's value: 128 stops, 1..99 and 157+ are the two directions
    public void writeBluetoothMPFRun(int sParA, int sParB, int sParC, int sParD){
        Logger.d("mpf sParA=" + sParA + ", sParB=" + sParB + ", sParC=" + sParC + ", sParD=" + sParD);
        // When the brick is not connected, this only starts a connection; the requested speeds are
        // dropped and not resent after connecting.
        if(!SendingCodeUtils.getInstance().isConnecting()){
            connectMpfBrick();
            return;
        }

        // Ports A and C map a positive speed to 100 minus the speed (100 gives 0, raised to 1; 50
        // gives 50) and a negative speed to its size plus 145 with a floor of 157 (-100 gives 245;
        // -5 gives 150, raised to 157). Ports B and D are mirrored, so forward (100 on each port)
        // sends 1, 245, 1, 245 and reverse sends 245, 1, 245, 1. Only the bounds 1 and 157 are
        // enforced.
        int sA, sB, sC, sD;
        if(sParA > 0){
            sA = 100 - sParA;
            if(sA == 0) sA = 1;
        }else if(sParA == 0){
            sA = 128;
        }else{
            sA = -1 * sParA;
            sA = sA+145;
            if(sA < 157) sA = 157;
        }

        if(sParB > 0){
            sB = sParB+145;
            if(sB < 157) sB = 157;
        }else if(sParB == 0){
            sB = 128;
        }else{
            sB = 100 - -1 * sParB;
            if(sB == 0) sB = 1;
        }

        if(sParC > 0){
            sC = 100 - sParC;
            if(sC == 0) sC = 1;
        }else if(sParC == 0){
            sC = 128;
        }else{
            sC = -1 * sParC;
            sC = sC+145;
            if(sC < 157) sC = 157;
        }

        if(sParD > 0){
            sD = sParD+145;
            if(sD < 157) sD = 157;
        }else if(sParD == 0){
            sD = 128;
        }else{
            sD = 100 - -1 * sParD;
            if(sD == 0) sD = 1;
        }

        SendingCodeUtils.getInstance().controlModeAll(sA, sB, sC, sD);
        Logger.d("mpf writeBluetoothMPFRun All, speedA="+sA+", speedB="+sB+", speedC="+sC+", speedD=" + sD);
    }

    /**
     * Sends 128 to all four ports, the stop value, and follows the same rule of connecting first.
     */
    public void writeBluetoothMPFStop(){
        if(!SendingCodeUtils.getInstance().isConnecting()){
            connectMpfBrick();
            return;
        }

        SendingCodeUtils.getInstance().controlModeAll(128, 128, 128, 128);
        Logger.d("mpf writeBluetoothMPFStop All");
    }

    public void connectMpfBrick(){

        // The listener is set before connectDevices so the result reaches it. On success, a sound
        // plays and the brick version is stored from byte 7 of the reply, which needs at least
        // eight bytes, or set to 0 when the data is null; a failure is only logged.
        if(!SendingCodeUtils.getInstance().isConnecting()){
            SendingCodeUtils.getInstance().setConnectListener(new ConnectListener() {

                @Override
                public void connectSuccess(byte[] data) {
                    ((RobotApplication)getApplication()).playAudio("bluetooth.mp3");
                    if(data != null){
                        ((RobotApplication)getApplication()).setMpfBrickVersion(data[7]);

                        Logger.d("mpf connect success, data[7]=" + data[7]);
                    }else{
                        ((RobotApplication)getApplication()).setMpfBrickVersion(0);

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

    /**
     * The connected-devices broadcast sets ble_connected from the state extra, which is false if
     * absent, and a connection failure clears it. This flag gates BLE writes and the commands sent
     * in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            }
        }
    };

}
