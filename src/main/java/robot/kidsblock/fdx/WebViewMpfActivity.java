/*
 * Turns page requests into robot commands for the selected robot. getPageUrl builds the asset URL
 * from page_type, the stored language and the robot index. The page calls runAction, which moves
 * to the UI thread and looks up the code in ROBOT_ACTION_CODES by robot and action. sendRobotCode
 * then either converts four speeds into port values for the MPF brick through SendingCodeUtils, or
 * passes the code unchanged to BluetoothLeServiceNew. The back key is handed to the page instead
 * of closing the screen.
 */
package robot.kidsblock.fdx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import robot.kidsblock.fdx.blueutils.ConnectListener;
import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.Constants;

/**
 * The Run and Programmer screens of the MPF robots. page_type 198, 199, 999 and 1001 show the
 * remote control page, any other the programming page. Besides the AI screens' bridge methods,
 * the page calls webviewJS.runAction(0, 1 or 2): forward, reverse or stop with the robot's
 * default codes. An MPF code is four signed speeds joined by '&'.
 */
public class WebViewMpfActivity extends WebViewComLandActivity {
    private static final String TAG = "WebViewMpfActivity";

    /**
     * Forward, reverse and stop codes, one row per robot index; rows 0 and 2 come from Constants.
     */
    static final String[][] ROBOT_ACTION_CODES = {
            {Constants.code_forward, Constants.code_back, Constants.code_stop_motor_ab},
            {"FF010702E0E0", "FF010802E0E0", "FF010900"},
            {Constants.code_bothHandForward, Constants.code_bothHandBack, Constants.code_stop_bus2},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"234B5C5C24", "234C5C5C24", "2348303024"},
            {"80&80&2", "-80&-80&2", "0&0&2"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
            {"80&80&80&80", "-80&-80&-80&-80", "0&0&0&0"},
    };

    @Override
    protected String getPageUrl() {
        int pageType = getIntent().getIntExtra("page_type", 0);
        String page = pageType == 198 || pageType == 199 || pageType == 999 || pageType == 1001
                ? "remote_control.htm" : "programming.htm";
        String lang = ((RobotApplication) getApplication()).getCurrentLanguage();
        // Example: page_type 198, language "en" and robot 3 load remote_control.htm with the query
        // lang=en&robot_index=3&page_type=198. A missing page_type reads as 0 and opens
        // programming.htm.
        return "file:///android_asset/txbot/" + page + "?lang=" + lang + "&robot_index="
                + ((RobotApplication) getApplication()).getRobot_select_index() + "&page_type=" + pageType;
    }

    @Override
    protected Object createJavaScriptInterface() {
        return new ActionJavaScriptInterface();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; the page's onBackAction decides, and it can close the
        // screen through closeWebPage.
        runJavaScript("onBackAction();");
    }

    void sendAction(int action) {
        int robot = ((RobotApplication) getApplication()).getRobot_select_index();
        Logger.d(TAG, "robot " + robot + " action " + action);
        sendCode(ROBOT_ACTION_CODES[robot][action]);
    }

    protected void sendCode(String code) {
        // A hook for subclasses; by default the code goes out over the link of the selected robot.
        sendRobotCode(this, code);
    }

    /**
     * Sends a code to the robot selected: robots 3, 4, 5, 8 and 9 have the MPF brick, the others
     * take the code as it stands through BluetoothLeServiceNew.
     */
    public static void sendRobotCode(Activity activity, String code) {
        int r = ((RobotApplication) activity.getApplication()).getRobot_select_index();
        // The index is read at send time, so a code goes out over the link of the robot selected
        // now.
        if (r == 3 || r == 4 || r == 5 || r == 8 || r == 9) {
            sendMpfCode(activity, code);
        } else {
            sendServiceCode(activity, code);
        }
    }

    /**
     * Sends "a&b&c&d" to the MPF brick. With no brick connected it starts a connection, as the
     * voice screen does, and sends nothing.
     */
    public static void sendMpfCode(Activity activity, String code) {
        String[] items = code.split("&");
        // Anything other than four fields is dropped silently. For example, row 7's "0&0&2" would
        // never reach a brick here, but robot 7 takes the service path.
        if (items.length != 4) {
            return;
        }
        final RobotApplication app = (RobotApplication) activity.getApplication();
        SendingCodeUtils link = SendingCodeUtils.getInstance();
        // When isConnecting() is false, this call only starts a connection and the code is lost;
        // codes sent after connectSuccess go through.
        if (!link.isConnecting()) {
            link.init(app);
            link.setConnectListener(new ConnectListener() {
                @Override
                public void connectSuccess(byte[] data) {
                    app.playAudio("bluetooth.mp3");
                    // Byte 7 of the connect reply is stored as the brick version, which selects
                    // the port mapping below; a null reply stores 0.
                    app.setMpfBrickVersion(data != null ? data[7] : 0);
                }

                @Override
                public void connectFail() {
                    Logger.d(TAG, "mpf connect fail");
                }
            });
            link.connectDevices();
            return;
        }
        // Each field must be a decimal integer such as "-80"; otherwise parseInt throws
        // NumberFormatException to the caller.
        int[] speeds = mpfPortValues(Integer.parseInt(items[0]), Integer.parseInt(items[1]),
                Integer.parseInt(items[2]), Integer.parseInt(items[3]), app.getMpfBrickVersion());
        link.controlModeAll(speeds[0], speeds[1], speeds[2], speeds[3]);
    }

    /**
     * The mapping of AsrControlActivity.writeBluetoothMPFRun from signed speeds to the brick's
     * port values: A and C give 100 - s forward, 128 at 0 and 145 - s (at least 157) backward;
     * B and D the mirror. A version-2 brick takes D's speed on A and every value negated.
     */
    static int[] mpfPortValues(int a, int b, int c, int d, int version) {
        // Example, "80&80&80&80": version 1 gives {20, 225, 20, 225}. Version 2 copies d onto a
        // and negates every value, giving {-20, -225, -20, -225}.
        if (version == 2) {
            a = d;
        }
        int[] values = {portValue(a, false), portValue(b, true), portValue(c, false), portValue(d, true)};
        if (version == 2) {
            for (int i = 0; i < values.length; i++) {
                values[i] = -values[i];
            }
        }
        return values;
    }

    private static int portValue(int speed, boolean mirrored) {
        if (speed == 0) {
            return 128;
        }
        // True for a positive speed on A or C and for a negative speed on B or D, which use the
        // low range; the other direction uses the high range.
        if ((speed > 0) != mirrored) {
            int value = 100 - Math.abs(speed);
            // |speed| 100 would give 0 and is moved to 1. Above 100 the result turns negative,
            // e.g. 120 gives -20.
            return value == 0 ? 1 : value;
        }
        // Example: -80 on A gives 225; -5 gives 150, which is raised to 157.
        return Math.max(145 + Math.abs(speed), 157);
    }

    /**
     * Writes a code as it stands through BluetoothLeServiceNew, the link of the other robots.
     */
    public static void sendServiceCode(Context context, String code) {
        Intent intent = new Intent(context, BluetoothLeServiceNew.class);
        // The service writes only while it reports connected; otherwise it drops the code.
        intent.setAction(BluetoothLeServiceNew.ACTION_WRITE);
        intent.putExtra("mWriteMsg", code);
        context.startService(intent);
    }

    class ActionJavaScriptInterface extends JavaScriptInterface {
        @JavascriptInterface
        public void runAction(final int action) {
            // runAction arrives on the bridge thread, so sendAction runs on the UI thread and
            // drives the service and SendingCodeUtils from there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendAction(action);
                }
            });
        }
    }
}
