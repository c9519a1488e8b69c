/*
 * Static shortcuts to android.util.Log at debug and info level. The one-argument debug form uses
 * the fixed app tag; the others take the caller's tag.
 */
package robot.kidsblock.fdx.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log; the one-argument form logs under the app's tag.
 */
public class Logger {
    private static final String TAG = "KidsRobot";

    public Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
