/*
 * Checks voice control and voice chat against a connected MpfBrick. Speech in and out goes through
 * EventManagerFactory and MySyntherizer: a case injects recognised words or error codes with say
 * and failWith, and hear waits for the next utterance the app speaks and returns it. The motor
 * frames the brick received are then compared with the FORWARD, REVERSE and STOP patterns.
 */
package robot.kidsblock.fdx.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.string;

import android.Manifest;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.speech.EventManagerFactory;
import com.baidu.tts.control.MySyntherizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import robot.kidsblock.fdx.Harness;
import robot.kidsblock.fdx.MpfTest;
import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotTest;
import robot.kidsblock.fdx.utils.HttpConnector;
import robot.kidsblock.fdx.utils.IGetListener;
import standin.MpfBrick;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends RobotTest {
    /**
     * The same frames the gesture screen sends for forward, reverse and stop; the (byte) casts
     * give the signed values -31 and -128.
     */
    private static final int[] FORWARD = {20, (byte) 225, 20, (byte) 225};
    private static final int[] REVERSE = {(byte) 225, 20, (byte) 225, 20};
    private static final int[] STOP = {(byte) 128, (byte) 128, (byte) 128, (byte) 128};
    private MpfBrick brick;

    @Before
    public void setUp() throws Exception {
        // Both keep what was said and spoken in static state, so it is cleared before each case.
        EventManagerFactory.clear();
        MySyntherizer.clearSpoken();
        brick = new MpfBrick(1);
        MpfTest.tapIcon(Harness.main(9), brick);
        // Frames sent while connecting are dropped, so the indexes below count from the first
        // frame the screen itself sends.
        brick.clearReceived();
    }

    private static String lastSpoken() {
        List<String> spoken = MySyntherizer.spokenTexts();
        return spoken.isEmpty() ? null : spoken.get(spoken.size() - 1);
    }

    /** The child says something; waits until the app has answered aloud. */
    private static String hear(String words) {
        // Counting first means only an utterance made after the words were injected ends the wait.
        int before = MySyntherizer.spokenTexts().size();
        EventManagerFactory.say(words);
        Harness.waitUntil(() -> MySyntherizer.spokenTexts().size() > before);
        return lastSpoken();
    }

    private static AsrControlActivity voiceControl() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AsrControlActivity voice = Robolectric.buildActivity(AsrControlActivity.class).setup().get();
        Harness.idleFor(0);
        return voice;
    }

    @Test
    public void voiceControlWelcomesThenDrivesTheBrickByWord() {
        voiceControl();
        assertEquals(string(R.string.robot_audio_welcome, string(R.string.app_name)), lastSpoken());
        // The capitalised Forward is answered as forward, in lower case.
        assertEquals(string(R.string.start_execute) + "forward", hear("Forward"));
        assertEquals(string(R.string.start_execute) + "reverse", hear("reverse"));
        assertEquals(string(R.string.start_execute) + "正转", hear("正转"));
        assertEquals(string(R.string.start_execute) + "stop", hear("stop"));
        List<int[]> frames = brick.motorFrames();
        // Seven frames: a stop comes before any word, and indexes 1, 3, 5 and 6 hold the frames
        // for forward, reverse, 正转 (the same as forward) and stop.
        assertEquals(7, frames.size());
        assertArrayEquals(STOP, frames.get(0));
        assertArrayEquals(FORWARD, frames.get(1));
        assertArrayEquals(STOP, frames.get(2));
        assertArrayEquals(REVERSE, frames.get(3));
        assertArrayEquals(FORWARD, frames.get(5));
        assertArrayEquals(STOP, frames.get(6));
    }

    @Test
    public void unknownWordAndNetworkErrorAreToldAndListeningGoesOn() {
        voiceControl();
        assertEquals(string(R.string.recognizing_no_code_find), hear("dance"));
        assertEquals(string(R.string.recognizing_no_code_find), Harness.lastToast());
        // Error code 2 is expected to be told as the no-network message; the stop heard afterwards
        // shows recognition keeps going.
        EventManagerFactory.failWith(2);
        Harness.idleFor(100);
        assertEquals(string(R.string.recognizing_no_network), Harness.lastToast());
        assertEquals(string(R.string.start_execute) + "stop", hear("stop"));
    }

    @Test
    public void aSavedActionNameBecomesAWordForItsSlot() {
        AsrControlActivity voice = voiceControl();
        voice.findViewById(R.id.motor_forward).performClick();
        WebView web = voice.findViewById(R.id.webview);
        // The forward button opens the editor for page type 0, action index 0, the slot the save
        // below writes.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("robot_index=9&page_type=0&action_index=0"));
        AsrControlActivity.JavaScriptInterface bridge = (AsrControlActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("webviewJS");
        // The saved code -80&-80&-80&-80 is the one the gesture screen pairs with reverse, so
        // saying zoom must send the REVERSE frame even though the slot is the forward button's.
        bridge.saveAIActionCode("9", "0", "0", "-80&-80&-80&-80", "zoom");
        Harness.idleFor(0);
        assertEquals("zoom", ((TextView) voice.findViewById(R.id.motor_forward)).getText().toString());
        assertEquals(string(R.string.start_execute) + "zoom", hear("zoom"));
        List<int[]> frames = brick.motorFrames();
        assertArrayEquals(REVERSE, frames.get(frames.size() - 1));
    }

    /** The chat screen, once the answer to its opening request has been spoken or dropped. */
    private static ActivityController<AsrAutoChatActivity> chat() {
        ActivityController<AsrAutoChatActivity> chat = Robolectric.buildActivity(AsrAutoChatActivity.class).setup();
        boolean[] answered = {false};
        // The connector answers in order, so this request's answer comes after the opening one.
        HttpConnector.getInstance().httpGet("http://api.qingyunke.com/api.php?msg=", new IGetListener() {
            @Override
            public void httpReqResult(String result) {
                answered[0] = true;
            }

            @Override
            public void doError(Exception e) {
                answered[0] = true;
            }
        });
        Harness.waitUntil(() -> answered[0]);
        // Returns the controller, not the activity, so callers can also drive its lifecycle.
        return chat;
    }

    @Test
    public void chatAnswersMasksAndDrives() {
        chat();
        // The reply must mask the six letters of stupid with six asterisks.
        assertEquals("You said: you are ******", hear("you are stupid"));
        assertEquals(string(R.string.start_execute) + "正转", hear("正转"));
        // In chat, 正转 must send 1 and (byte) 245 (-11), not the FORWARD frame of voice control.
        assertArrayEquals(new int[]{1, (byte) 245, 1, (byte) 245}, brick.motorFrames().get(0));
    }

    @Test
    public void chatListensAgainWhenTheChildComesBack() {
        ActivityController<AsrAutoChatActivity> chat = chat();
        // Pausing, stopping, restarting and resuming must leave recognition running, so a word is
        // still answered afterwards.
        chat.pause().stop();
        chat.restart().resume();
        assertEquals(string(R.string.start_execute) + "正转", hear("正转"));
    }

    @Test
    public void chatSleepsAfterTwoSilentTurnsAndListensAgainWhenTheSnoringEnds() {
        AsrAutoChatActivity chat = chat().get();
        // Error code 3 twice, 600 ms apart, is what this case counts as two silent turns.
        EventManagerFactory.failWith(3);
        Harness.idleFor(600);
        EventManagerFactory.failWith(3);
        Harness.waitUntil(() -> string(R.string.robot_servo_audio_task_sleep).equals(lastSpoken()));
        Harness.idleFor(2000);
        // getCreatedFromResId tells which resource the middle image's background was built from;
        // it must be the sleep animation.
        assertEquals(R.anim.phone_bot_sleep, shadowOf(chat.findViewById(R.id.middle_img).getBackground()).getCreatedFromResId());
        // Asleep and listening; a network error is told and ends this listening.
        EventManagerFactory.failWith(2);
        EventManagerFactory.say("小智");
        Harness.idleFor(1000);
        assertEquals(string(R.string.recognizing_no_network), lastSpoken());
        // The two-second snore ends; 2.5 s later the sleep starts over and listens: the word wakes it.
        Harness.waitUntil(() -> string(R.string.robot_servo_audio_task_awake).equals(lastSpoken()));
    }
}
