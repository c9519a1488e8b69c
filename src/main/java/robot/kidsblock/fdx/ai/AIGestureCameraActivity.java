/*
 * Gesture variant. It posts the frame as a URL-encoded form field and takes, from the returned
 * list of detected classes, the first one that is one of the three gestures.
 */
package robot.kidsblock.fdx.ai;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gesture camera: a thumb up runs action 0, a fist action 1, OK action 2.
 */
public class AIGestureCameraActivity extends AICameraActivity {
    static final String[] GESTURES = {"Thumb_up", "Fist", "Ok"};

    @Override
    protected String recognitionUrl(String token) {
        return "http://aip.baidubce.com/rest/2.0/image-classify/v1/gesture?access_token=" + token;
    }

    @Override
    protected String requestBody(String base64Image) throws Exception {
        return "image=" + urlEncode(base64Image);
    }

    @Override
    protected String requestContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    protected String label(JSONObject answer) {
        JSONArray result = answer.optJSONArray("result");
        if (result == null) {
            return null;
        }
        // Results are scanned in the service's order and other class names are skipped, so an
        // unlisted class earlier in the list doesn't hide a matching gesture.
        for (int i = 0; i < result.length(); i++) {
            String name = result.optJSONObject(i).optString("classname");
            if (actionIndex(name) >= 0) {
                return name;
            }
        }
        return null;
    }

    @Override
    protected String[] actionLabels() {
        return GESTURES;
    }
}
