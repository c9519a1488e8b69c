/*
 * Small static helpers: a null-or-empty test, a location check, dp-to-pixel conversion, and int
 * and string preference access. All preferences go through the single private preferences file.
 */
package robot.kidsblock.fdx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

/**
 * Shared helpers. Every preference of the app lives in one preferences file.
 */
public class GlobalUtil {
    private static final String PREFERENCES = "kids_robot";

    public static boolean isEmpty(String str) {
        // Only null and "" count as empty. A string of spaces does not.
        return str == null || str.length() == 0;
    }

    /**
     * A BLE scan finds nothing while location is off, so either provider being on counts.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location off.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: 3 dp at density 1.5
        // gives 4.5, plus 0.5 is 5.0, so 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static int getIntSharedPreferences(Context context, String key, int defValue) {
        return preferences(context).getInt(key, defValue);
    }

    public static void setIntSharedPreferences(Context context, String key, int value) {
        // apply writes to disk in the background. A later get in the same process already sees the
        // new value.
        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringSharedPreferences(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void setStringSharedPreferences(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
