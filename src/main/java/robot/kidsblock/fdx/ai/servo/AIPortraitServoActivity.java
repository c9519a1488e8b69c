/*
 * Face-following variant. It reuses the emotion request and firstFace but labels the face by the
 * horizontal position of its centre, and it sends a turn or stop code whatever robot is chosen and
 * ignores the speed extra.
 */
package robot.kidsblock.fdx.ai.servo;

import org.json.JSONObject;

import robot.kidsblock.fdx.ai.AIEmotionCameraActivity;
import robot.kidsblock.fdx.utils.Constants;

/**
 * The servo robot's (robot 2) AI screen: it follows a face, turning left or right while the face
 * is in the left or right third of the picture and stopping while it is in the middle.
 */
public class AIPortraitServoActivity extends AIEmotionCameraActivity {
    private static final String[] FOLLOW_CODES = {Constants.code_left, Constants.code_right, Constants.code_stop_bus2};
    private static final String[] PLACES = {"left", "right", "middle"};

    @Override
    protected String label(JSONObject answer) {
        JSONObject face = firstFace(answer);
        if (face == null || face.optJSONObject("location") == null) {
            return null;
        }
        JSONObject location = face.optJSONObject("location");
        // E.g. frameWidth 640 gives thirds at about 213 and 427; a face at left 100 with width 80
        // has its centre at 140, so it is "left".
        double center = location.optDouble("left") + location.optDouble("width") / 2;
        double third = frameWidth / 3.0;
        return center < third ? PLACES[0] : center > 2 * third ? PLACES[1] : PLACES[2];
    }

    @Override
    protected String[] actionLabels() {
        return PLACES;
    }

    @Override
    protected void sendAction(int action) {
        // Replaces the parent's per-robot choice; PLACES and FOLLOW_CODES share one order.
        sendCode(FOLLOW_CODES[action]);
    }
}
