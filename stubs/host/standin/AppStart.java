package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robot.kidsblock.fdx.IndexActivity;
import robot.kidsblock.fdx.floatingview.MpfFloatWindowService;

/**
 * The start: the app as Android would run it, under Robolectric, with the stand-ins up (the
 * loopback servers, an MPF brick of version 2 and a CBrick in range, Bluetooth and location on,
 * the speaker, the camera, microphone and storage permissions given). It brings up the launcher activity,
 * then each activity the app starts, runs the services it starts or binds, taps the views named
 * by id in -Dtaps (comma separated, in order; "android:button1" names a dialog's button) and,
 * for each screen, prints its activity and visible texts and saves target/screen-N.png. The
 * overlay settings page answers with -Doverlay=allow (the default) or deny.
 *     mvn test -Dtest=AppStart -Dtaps=btnConfirm
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land")
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services(app);
    private Activity current;
    private int screen = 0;
    private String lastToast;

    @Test
    public void start() throws Exception {
        LoopbackServer server = new LoopbackServer().start();
        MpfBrick brick = new MpfBrick(2);
        CBrick cbrick = new CBrick("CBrick_01", "20:16:05:11:00:01");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        services.bindable(MpfFloatWindowService.class);
        Speaker.install(app);
        try {
            current = Robolectric.buildActivity(IndexActivity.class).setup().get();
            settle(brick, cbrick);
            show();
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.trim().isEmpty()) {
                    continue;
                }
                View view = find(tap.trim());
                if (view == null) {
                    System.out.println("-- no visible view with id " + tap.trim());
                    continue;
                }
                System.out.println("-- tap " + tap.trim());
                view.performClick();
                settle(brick, cbrick);
                show();
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the app's background work, its timers and the peers answer, then follows started activities. */
    private void settle(BlePeer... peers) throws InterruptedException {
        // Each settle idles the main looper for thirty rounds of 200 ms, so work scheduled more
        // than about six seconds ahead stays pending until the next tap, unlike a device, whose
        // clock keeps running.
        for (int i = 0; i < 30; i++) {
            for (BlePeer peer : peers) {
                peer.advertise();
            }
            services.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
            }
            ShadowActivity.IntentForResult request = shadowOf(current).peekNextStartedActivityForResult();
            if (request != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.intent.getAction())) {
                shadowOf(current).getNextStartedActivityForResult();
                boolean allow = !"deny".equals(System.getProperty("overlay"));
                System.out.println("-- overlay settings: " + (allow ? "allowed" : "denied"));
                ShadowSettings.setCanDrawOverlays(allow);
                shadowOf(current).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            // Moves back only when an activity lies below; a finished activity with nothing under
            // it stays current, where Android would close the task.
            if (current.isFinishing() && !stack.isEmpty()) {
                back();
            }
        }
    }

    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

    /** Returns to the activity below a finished one, with its result if it was asked for one. */
    private void back() {
        show();
        Activity finished = current;
        current = stack.pop();
        ShadowActivity.IntentForResult request = requests.remove(finished);
        if (request != null) {
            shadowOf(current).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // Intents for other packages or without an explicit component are only printed, whereas
        // Android would resolve them and start the matching activity of another app or the system.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("-- the app asks the system for: " + intent);
            return;
        }
        show();
        ShadowActivity.IntentForResult request = shadowOf(current).getNextStartedActivityForResult();
        Activity caller = current;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
            if (!caller.isFinishing()) {
                stack.push(caller);
            }
            if (request != null && request.requestCode >= 0) {
                requests.put(current, request);
            }
            // Only the newest activity is reported as the running task and the app as the sole
            // foreground process, whereas a device lists every task and process.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = intent.getComponent();
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = app.getPackageName();
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            ActivityManager am = app.getSystemService(ActivityManager.class);
            shadowOf(am).setTasks(Collections.singletonList(task));
            shadowOf(am).setProcesses(Collections.singletonList(process));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(current.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private View find(String idName) {
        int id = idName.startsWith("android:")
                ? app.getResources().getIdentifier(idName.substring(8), "id", "android")
                : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            out.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void show() {
        screen++;
        System.out.println("== screen " + screen + ": " + current.getClass().getName()
                + (current.isFinishing() ? " (finishing)" : ""));
        List<View> roots = roots();
        for (View root : roots) {
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            System.out.println("   " + (root == roots.get(0) ? "screen" : "dialog") + " texts: " + texts);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   toast: " + toast);
            lastToast = toast;
        }
        save(roots, new File("target/screen-" + screen + ".png"));
    }

    private static void save(List<View> roots, File file) {
        View main = roots.get(0);
        if (main.getWidth() == 0 || main.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        main.draw(canvas);
        // Dialogs are drawn centred over a dimmed screen whatever their window gravity or
        // position, where a device might place them elsewhere.
        for (View root : roots.subList(1, roots.size())) {
            canvas.save();
            canvas.translate((main.getWidth() - root.getWidth()) / 2f, (main.getHeight() - root.getHeight()) / 2f);
            canvas.drawARGB(96, 0, 0, 0);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("   saved " + file);
        } catch (Exception e) {
            System.out.println("   no picture: " + e);
        }
    }
}
