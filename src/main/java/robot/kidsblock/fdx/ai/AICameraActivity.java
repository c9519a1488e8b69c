/*
 * Runs a throttled camera-to-robot loop. onResume starts the preview, and onPreviewFrame picks at
 * most one frame a second while no request is pending. A single background thread turns that frame
 * into a base64 BMP, fetches an access token once and posts the picture to the subclass's
 * recognition URL. The JSON answer comes back on the UI thread, where the subclass's label and
 * actionLabels turn it into action 0, 1 or 2; the action is shown in the result text and sent to
 * the robot. Subclasses supply only the URL, body, content type and label parsing, while busy and
 * lastFrameTime are the shared state that gates frames.
 */
package robot.kidsblock.fdx.ai;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.WebViewMpfActivity;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.Constants;
import robot.kidsblock.fdx.utils.HttpConnector;

/**
 * A camera screen that sends preview frames, as base64 BMP pictures, to the recognition service
 * and turns what it sees into one of three actions. The extras are those AIEmotionActivity and
 * AIGestureActivity send: "actionCodeStr" and "actionNameStr" joined with "!", or "speed" for
 * robot 0. One frame is in flight at a time.
 */
public abstract class AICameraActivity extends AppCompatActivity implements Camera.PreviewCallback {
    private static final String TAG = "AICameraActivity";
    private static final String TOKEN_URL = "http://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials";
    /**
     * Minimum gap in milliseconds between two frames sent for recognition, measured on the uptime
     * clock so wall-clock changes don't affect it.
     */
    private static final long FRAME_INTERVAL = 1000;

    /**
     * Open only between onResume and onPause, and null otherwise.
     */
    Camera camera;
    private SurfaceHolder holder;
    private TextView result_text;
    /**
     * One worker thread, so recognitions and the cached token fetch never run in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Fetched on the first recognition and reused for every later request of this screen.
     */
    private String accessToken;
    /**
     * Set on the UI thread when a frame is handed to the worker, and cleared by the worker when it
     * ends, whether it succeeded or not; it is volatile because those are two threads.
     */
    private volatile boolean busy = false;
    private long lastFrameTime = 0;
    protected int robot_select_index;
    /**
     * Width of the last frame sent, kept so subclasses can place what the service found within the
     * picture.
     */
    protected int frameWidth;
    /**
     * Robot codes by action index, from the "actionCodeStr" extra; the array is empty when the
     * extra is missing.
     */
    private String[] actionCodes;
    private String[] actionNames;
    private int speed;

    /**
     * The service's address for a frame, with the access token.
     */
    protected abstract String recognitionUrl(String token);

    /**
     * The request body carrying the base64 picture, and its content type.
     */
    protected abstract String requestBody(String base64Image) throws Exception;

    protected abstract String requestContentType();

    /**
     * What the service saw, as the label of an action, or null.
     */
    protected abstract String label(JSONObject answer);

    /**
     * The labels of actions 0, 1 and 2.
     */
    protected abstract String[] actionLabels();

    /**
     * The action (0, 1 or 2) of a label, or -1.
     */
    protected int actionIndex(String label) {
        // Matching is exact and case-sensitive, so a label that differs only in case gives -1;
        // with duplicates, the first position wins.
        return Arrays.asList(actionLabels()).indexOf(label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ai_camera);
        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        String codes = getIntent().getStringExtra("actionCodeStr");
        String names = getIntent().getStringExtra("actionNameStr");
        // A limit of -1 keeps trailing empty entries, so "a!b!" gives three codes with the last
        // one empty, and the indexes still line up with actions.
        actionCodes = codes == null ? new String[0] : codes.split("!", -1);
        actionNames = names == null ? new String[0] : names.split("!", -1);
        speed = getIntent().getIntExtra("speed", 200);
        result_text = findViewById(R.id.result_text);
        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is opened here and released in onPause, so it is held only while the
            // screen is visible; a failure is only logged and leaves no preview.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Logger.d(TAG, "camera: " + e);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame reaches
            // onPreviewFrame through a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a request in flight; if its result still arrives, the isFinishing
        // check drops it.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        long now = SystemClock.uptimeMillis();
        // Frames are skipped while a request is pending or before FRAME_INTERVAL has passed; e.g.
        // with the last frame taken at 5000 ms, a frame at 5800 is skipped, and one at 6000 is
        // sent if the worker is idle.
        if (busy || now - lastFrameTime < FRAME_INTERVAL) {
            return;
        }
        // The size is read for each frame, so the NV21 bytes are decoded with the dimensions the
        // camera reports at that moment.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        frameWidth = width;
        // Both are set before the task is queued, so the next preview frame on this thread is
        // already rejected.
        busy = true;
        lastFrameTime = now;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject answer = recognise(Base64.encodeToString(
                            bmpFromNv21(data, width, height), Base64.NO_WRAP));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The answer can arrive after the user has left; isFinishing keeps it
                            // from updating views or sending codes then.
                            if (!isFinishing()) {
                                onRecognised(answer);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed token fetch, request or parse is only logged; that frame is lost,
                    // and the next one after the interval is tried.
                    Logger.d(TAG, "recognition failed: " + e);
                } finally {
                    busy = false;
                }
            }
        });
    }

    /**
     * An answer with no label, or with a label outside actionLabels, shows the nothing-seen text
     * and sends nothing; otherwise the label and the action's name from "actionNameStr" are shown
     * and the action is sent.
     */
    protected void onRecognised(JSONObject answer) {
        String label = label(answer);
        int action = label == null ? -1 : actionIndex(label);
        if (action < 0) {
            result_text.setText(R.string.ai_nothing_seen);
            return;
        }
        // If there are fewer names than actions, an empty name is shown instead of failing.
        String name = action < actionNames.length ? actionNames[action] : "";
        result_text.setText(getString(R.string.ai_seen_action, label, name));
        sendAction(action);
    }

    /**
     * Sends an action the way the control screens do; robot 0 moves at the chosen speed.
     */
    protected void sendAction(int action) {
        // Robot 0 ignores the passed codes and builds its own from speed; e.g. speed 200 gives
        // "C8", so action 0 sends "FF011302C8C8" and action 2 sends the fixed "FF010900".
        if (robot_select_index == 0) {
            // Only the low byte of speed is used, written as two upper-case hex digits, so 300
            // becomes "2C".
            String hexSpeed = String.format("%02X", speed & 0xFF);
            String[] codes = {"FF011302" + hexSpeed + hexSpeed, "FF011202" + hexSpeed + hexSpeed, "FF010900"};
            WebViewMpfActivity.sendServiceCode(this, codes[action]);
        } else if (action < actionCodes.length) {
            sendCode(actionCodes[action]);
        }
    }

    /**
     * Subclasses that override sendAction reuse this to send a single code through
     * WebViewMpfActivity.sendRobotCode.
     */
    protected void sendCode(String code) {
        WebViewMpfActivity.sendRobotCode(this, code);
    }

    private JSONObject recognise(String base64Image) throws Exception {
        // The token is fetched with the key and secret from Constants; a failure throws before it
        // is assigned, so it stays null and the next frame tries again.
        if (accessToken == null) {
            String url = TOKEN_URL + "&client_id=" + Constants.baiduAppKey + "&client_secret=" + Constants.baiduSecretKey;
            accessToken = new JSONObject(request(url, null, null)).getString("access_token");
        }
        return new JSONObject(request(recognitionUrl(accessToken), requestBody(base64Image), requestContentType()));
    }

    /**
     * UTF-8 form encoding, needed because base64 text holds '+', '/' and '=' characters.
     */
    static String urlEncode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * A null body makes a GET; otherwise the body is POSTed as UTF-8 with the given content type.
     * Connecting times out after 5 seconds and reading after 8, and the connection is closed
     * whether reading succeeded or threw.
     */
    private static String request(String url, String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            return HttpConnector.readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A 24-bit BMP picture of an NV21 preview frame.
     */
    static byte[] bmpFromNv21(byte[] nv21, int width, int height) {
        // Rows are padded to a multiple of 4 bytes; e.g. width 641 needs 1923 bytes of pixels,
        // rounded up to 1924, while width 640 needs no padding (1920).
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        // The 54 bytes are the 14-byte file header plus the 40-byte info header, and the pixel
        // rows follow them.
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        // Header fields are little-endian: file size at 2, pixel offset at 10, info header size at
        // 14, width and height at 18 and 22, one plane at 26, 24 bits per pixel at 28 and pixel
        // data size at 34; the rest stay zero.
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // A BMP with positive height stores the bottom row first, so camera row 0 is written
            // as the last row in the buffer.
            int row = 54 + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xFF) - 16;
                // NV21 puts the full-size Y plane first and then one interleaved V,U pair for each
                // 2x2 block; e.g. x=5, y=3 reads the pair at frameSize + width + 4.
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // Fixed-point conversion with factors scaled by 1024, which clamp undoes by
                // shifting right by 10; the bytes are written blue, green, red, as 24-bit BMP
                // expects.
                int c = 1192 * Math.max(luma, 0);
                bmp[row + x * 3] = clamp(c + 2066 * u);
                bmp[row + x * 3 + 1] = clamp(c - 833 * v - 400 * u);
                bmp[row + x * 3 + 2] = clamp(c + 1634 * v);
            }
        }
        return bmp;
    }

    private static byte clamp(int value) {
        // E.g. 300000 >> 10 is 292, which is clamped to 255; negative sums give 0.
        return (byte) Math.min(Math.max(value >> 10, 0), 255);
    }

    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Least significant byte first.
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
