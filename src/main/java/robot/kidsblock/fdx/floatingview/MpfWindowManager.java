package robot.kidsblock.fdx.floatingview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * Manages the floating small window.
 */
public class MpfWindowManager {

    /**
     * The variable window used to add or detach the floating window of the small window.
     */
    private static MpfFloatWindowSmallView smallWindow;

    /**
     * The global variable lp is used to record the layout parameters of the floating window of the small window.
     */
    private static LayoutParams smallWindowParams;

    /**
     * Cached from the first caller's application context and reused afterwards.
     */
    private static WindowManager mWindowManager;

    /**
     * Returns the cached WindowManager, creating it on first use.
     */
    private static WindowManager getWindowManager(Context context) {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * Create a small window and add it to the screen,
     * positioned at the right edge, a third of the way down the screen.
     */
    public static void createSmallWindow(Activity activity) {
        WindowManager windowManager = getWindowManager(activity.getApplicationContext());
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // At most one small window exists, so a call while it is showing does nothing.
        if (smallWindow == null) {
            smallWindow = new MpfFloatWindowSmallView(activity);
            // The params are made once and kept across remove and create. Since dragging moves
            // lp.x/lp.y, a reopened window appears where it was last left.
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                // From Android 8.0 overlays must use TYPE_APPLICATION_OVERLAY, and both types need
                // the overlay permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    smallWindowParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
                } else {
                    smallWindowParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // Key input stays with the windows behind, and touches outside this window pass
                // through to them.
                smallWindowParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Valid only because the view constructor above has just set these sizes.
                smallWindowParams.width = MpfFloatWindowSmallView.viewWidth;
                smallWindowParams.height = MpfFloatWindowSmallView.viewHeight;
                // x starts at the full display width and y at a third of its height: a
                // 1920-pixel-high display gives y=640.
                smallWindowParams.x = screenWidth;
                smallWindowParams.y = screenHeight / 3;
            }
            smallWindow.setParams(smallWindowParams);
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }

    /**
     * Removes the small window from the screen.
     */
    public static void removeSmallWindow(Activity activity) {
        if (smallWindow != null) {
            WindowManager windowManager = getWindowManager(activity.getApplicationContext());
            // Clearing smallWindow makes isWindowShowing false and lets the next create build a
            // new view.
            windowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    /**
     * Whether the small window is showing, judged by smallWindow not being null.
     */
    public static boolean isWindowShowing() {
        return smallWindow != null;
    }

}
