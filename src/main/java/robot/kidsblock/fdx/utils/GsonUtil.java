/*
 * Shares one Gson instance, which is thread-safe, for writing objects as JSON text and reading
 * them back.
 */
package robot.kidsblock.fdx.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static String format(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns null when the text is not JSON of that shape.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            // Gson's syntax errors extend JsonParseException, so they give null here. Other
            // exceptions still reach the caller.
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
