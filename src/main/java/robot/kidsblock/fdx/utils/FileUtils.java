/*
 * Gives the absolute path of a named folder under the app's private files directory. The folder is
 * not created here.
 */
package robot.kidsblock.fdx.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    /**
     * A folder of that name in the app's private files, which the FileProvider shares.
     */
    public static String getFilePath(Context context, String dir) {
        return new File(context.getFilesDir(), dir).getAbsolutePath();
    }
}
