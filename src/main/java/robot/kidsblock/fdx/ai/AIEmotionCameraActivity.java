/*
 * Emotion variant of the camera screen. It posts the frame as JSON asking for the emotion field,
 * takes the first detected face and uses its emotion type as the label, which EMOTIONS maps to
 * actions 0 to 2.
 */
package robot.kidsblock.fdx.ai;

import org.json.JSONObject;

/**
 * Emotion camera: happy runs action 0, sad action 1, neutral action 2.
 */
public class AIEmotionCameraActivity extends AICameraActivity {
    /**
     * The order sets the action index.
     */
    static final String[] EMOTIONS = {"happy", "sad", "neutral"};

    @Override
    protected String recognitionUrl(String token) {
        return "http://aip.baidubce.com/rest/2.0/face/v3/detect?access_token=" + token;
    }

    @Override
    protected String requestBody(String base64Image) throws Exception {
        JSONObject body = new JSONObject();
        body.put("image", base64Image);
        body.put("image_type", "BASE64");
        body.put("face_field", "emotion");
        return body.toString();
    }

    @Override
    protected String requestContentType() {
        return "application/json";
    }

    /**
     * The first face the service found, or null.
     */
    protected static JSONObject firstFace(JSONObject answer) {
        // A missing error_code counts as -1, so a face is returned only when the answer reports 0
        // and lists at least one face; other screens reuse this.
        JSONObject result = answer.optJSONObject("result");
        if (answer.optInt("error_code", -1) != 0 || result == null || result.optJSONArray("face_list") == null
                || result.optJSONArray("face_list").length() == 0) {
            return null;
        }
        return result.optJSONArray("face_list").optJSONObject(0);
    }

    @Override
    protected String label(JSONObject answer) {
        JSONObject face = firstFace(answer);
        JSONObject emotion = face == null ? null : face.optJSONObject("emotion");
        // The null default means a face without an emotion type gives no label rather than an
        // empty string.
        return emotion == null ? null : emotion.optString("type", null);
    }

    @Override
    protected String[] actionLabels() {
        return EMOTIONS;
    }
}
