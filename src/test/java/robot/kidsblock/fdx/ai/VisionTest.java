/*
 * Checks the AI hub and its gesture and emotion screens. The editor cases load a page in the
 * screen's WebView and call its webviewJS bridge directly, as the page would. The camera cases
 * connect an MpfBrick through MpfTest.tapIcon, clear what connecting sent, start the camera screen
 * with permissions granted, then feed single-colour frames through CameraPeer and read both the
 * result label and the motor frames the brick received.
 */
package robot.kidsblock.fdx.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.string;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import robot.kidsblock.fdx.AIActivity;
import robot.kidsblock.fdx.Harness;
import robot.kidsblock.fdx.MainActivity;
import robot.kidsblock.fdx.MpfTest;
import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotTest;
import robot.kidsblock.fdx.utils.GlobalUtil;
import standin.MpfBrick;

@RunWith(RobolectricTestRunner.class)
public class VisionTest extends RobotTest {
    /**
     * Colours as 0xRRGGBB for CameraPeer.showColour; the cases expect RED to read as Thumb_up,
     * BLUE as Ok, GREEN as reverse on both screens (sad on the emotion one) and GREY as nothing
     * seen.
     */
    private static final int RED = 0xE02020, GREEN = 0x20D020, BLUE = 0x2020E0, GREY = 0x808080;

    private static AIActivity openAi(MainActivity main) {
        Harness.tile(main, R.string.model_ai).performClick();
        return Harness.startNext(AIActivity.class);
    }

    @Test
    public void aiTileOpensTheHubAndEachEntryItsScreen() {
        AIActivity hub = openAi(Harness.main(9));
        int[] entries = {R.id.ai_emotion, R.id.ai_gesture, R.id.ai_voice, R.id.ai_chat};
        Class<?>[] screens = {AIEmotionActivity.class, AIGestureActivity.class, AsrControlActivity.class, AsrAutoChatActivity.class};
        // getNextStartedActivity consumes each intent, so every pass checks only its own entry's
        // screen.
        for (int i = 0; i < 4; i++) {
            hub.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void editorSavesAGestureActionThatStartHandsToTheCamera() {
        app().setRobot_select_index(9);
        AIGestureActivity gesture = Robolectric.buildActivity(AIGestureActivity.class).setup().get();
        gesture.findViewById(R.id.instr_muzhi).performClick();
        assertEquals(View.VISIBLE, gesture.findViewById(R.id.webview_layout).getVisibility());
        WebView web = gesture.findViewById(R.id.webview);
        // The URL carries robot index 9, page type 1 and action index 0, the same three values the
        // bridge call below saves under.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("custom_motor_action_ai.htm?darkstyle=0&lang=en&robot_index=9&page_type=1&action_index=0"));
        AIGestureActivity.JavaScriptInterface bridge = (AIGestureActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("webviewJS");
        // Arguments are robot index, page type, action index, the &-joined code and its name; the
        // key suffix _9_1_0 in the checks below comes from the first three.
        bridge.saveAIActionCode("9", "1", "0", "50&50&50&50", "Dash");
        Harness.idleFor(0);
        assertEquals(string(R.string.ai_gesture_muzhi, "Dash"), ((TextView) gesture.findViewById(R.id.instr_muzhi)).getText().toString());
        // The code is read back through the bridge's own userPro_Get and the name straight from
        // shared preferences, so both stores are checked.
        assertEquals("50&50&50&50", bridge.userPro_Get("aiActionCode_9_1_0"));
        assertEquals("Dash", GlobalUtil.getStringSharedPreferences(app(), "aiActionName_9_1_0", ""));

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gesture.findViewById(R.id.start_btn).performClick();
        Intent camera = shadowOf(app()).getNextStartedActivity();
        assertEquals(AIGestureCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera gets three slots joined by !: the saved code first, then -80&-80&-80&-80 and
        // 0&0&0&0, which the names line pairs with reverse and stop.
        assertEquals("50&50&50&50!-80&-80&-80&-80!0&0&0&0", camera.getStringExtra("actionCodeStr"));
        assertEquals("Dash!" + string(R.string.reverse) + "!" + string(R.string.stop), camera.getStringExtra("actionNameStr"));
    }

    /** A page's request for the camera; says whether it was granted (true), denied (false) or left. */
    private static Boolean askForCamera(WebView web, String origin) {
        // A one-element array so the anonymous request can record the answer; it stays null if the
        // client neither grants nor denies during the call.
        Boolean[] answer = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = true;
            }

            @Override
            public void deny() {
                answer[0] = false;
            }
        });
        return answer[0];
    }

    @Test
    public void emotionEditorGivesTheCameraToItsOwnPageOnlyAndKeepsFilePagesToThemselves() {
        app().setRobot_select_index(9);
        AIEmotionActivity emotion = Robolectric.buildActivity(AIEmotionActivity.class).setup().get();
        emotion.findViewById(R.id.instr_ok).performClick();
        WebView web = emotion.findViewById(R.id.webview);
        // Only the local file origin gets the camera; any other origin is denied, and file pages
        // are barred from reading other files or any other origin.
        assertEquals(Boolean.TRUE, askForCamera(web, "file:///"));
        assertEquals(Boolean.FALSE, askForCamera(web, "http://other.example/"));
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    private static <T extends AICameraActivity> T startCamera(Class<? extends Activity> screen, Class<T> cameraType) {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(screen).setup().get().findViewById(R.id.start_btn).performClick();
        return Harness.startNext(cameraType);
    }

    private static void show(AICameraActivity camera, int colour) {
        Harness.idleFor(1000);
        CameraPeer.showColour(camera, colour);
        Harness.waitUntil(() -> !((TextView) camera.findViewById(R.id.result_text)).getText().toString().equals("?"));
    }

    /** Shows a frame and waits for the screen's answer to it. */
    private static String answer(AICameraActivity camera, int colour) {
        TextView result = camera.findViewById(R.id.result_text);
        // Resetting the label to ? first means the wait in show ends only on a fresh answer, even
        // when that answer repeats the previous one.
        result.setText("?");
        show(camera, colour);
        return result.getText().toString();
    }

    @Test
    public void gesturesDriveTheBrickForwardReverseAndStop() {
        MpfBrick brick = new MpfBrick(1);
        MpfTest.tapIcon(Harness.main(9), brick);
        // Drops what the connection itself sent, so motorFrames below holds only frames caused by
        // the camera.
        brick.clearReceived();
        AIGestureCameraActivity camera = startCamera(AIGestureActivity.class, AIGestureCameraActivity.class);
        assertEquals("Thumb_up: " + string(R.string.forward), answer(camera, RED));
        // The GREEN answer is not checked, but its frame is: it must be the second of the three,
        // the reverse pattern.
        answer(camera, GREEN);
        assertEquals("Ok: " + string(R.string.stop), answer(camera, BLUE));
        List<int[]> frames = brick.motorFrames();
        assertEquals(3, frames.size());
        // (byte) 225 and (byte) 128 are -31 and -128 as ints, so these arrays match only frames
        // whose bytes are read as signed.
        assertArrayEquals(new int[]{20, (byte) 225, 20, (byte) 225}, frames.get(0));
        assertArrayEquals(new int[]{(byte) 225, 20, (byte) 225, 20}, frames.get(1));
        assertArrayEquals(new int[]{(byte) 128, (byte) 128, (byte) 128, (byte) 128}, frames.get(2));
    }

    @Test
    public void emotionsDriveTheBrickAndNothingSeenSendsNothing() {
        MpfBrick brick = new MpfBrick(1);
        MpfTest.tapIcon(Harness.main(9), brick);
        brick.clearReceived();
        AIEmotionCameraActivity camera = startCamera(AIEmotionActivity.class, AIEmotionCameraActivity.class);
        assertEquals(string(R.string.ai_nothing_seen), answer(camera, GREY));
        assertTrue(brick.motorFrames().isEmpty());
        assertEquals("sad: " + string(R.string.reverse), answer(camera, GREEN));
        assertArrayEquals(new int[]{(byte) 225, 20, (byte) 225, 20}, brick.motorFrames().get(0));
    }

    @Test
    public void refusedCameraPermissionToasts() {
        app().setRobot_select_index(9);
        // Camera permission is not granted here; with this preference at 1 the start press must
        // only toast and start no activity.
        GlobalUtil.setIntSharedPreferences(app(), "check_permission_camera", 1);
        Robolectric.buildActivity(AIGestureActivity.class).setup().get().findViewById(R.id.start_btn).performClick();
        assertEquals(string(R.string.permission_is_less_in), Harness.lastToast());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }
}
