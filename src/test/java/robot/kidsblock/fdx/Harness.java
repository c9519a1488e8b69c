/*
 * Drives Robolectric tests of the app by advancing the main looper in virtual time while
 * background work and the Services object get real time to answer. It also sets up the device
 * state, preferences and activities that tests start from. waitUntil and idleFor both call
 * services().deliver() before each advance of the looper, so work handed to started services runs
 * on every step. The Services object is kept in a static field and rebuilt whenever the
 * application instance changes, so each test gets one tied to its own application. The remaining
 * helpers find views, send touch events, and read toasts and strings.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import robot.kidsblock.fdx.floatingview.MpfFloatWindowService;
import robot.kidsblock.fdx.utils.GlobalUtil;
import standin.LoopbackServer;
import standin.Services;
import standin.Speaker;

/**
 * Test helpers: the main looper driven until background work has answered.
 */
public final class Harness {
    private Harness() {
    }

    /**
     * Cached together with servicesApp; both are static and so outlive a single test, which is why
     * services() checks the application as well as null.
     */
    private static Services services;

    public static RobotApplication app() {
        return (RobotApplication) RuntimeEnvironment.getApplication();
    }

    /** The services the app started in this test, run as the system would. */
    public static Services services() {
        // Robolectric gives each test a fresh application, so a Services built for an earlier one
        // is replaced rather than reused.
        if (services == null || servicesApp != app()) {
            services = new Services(app());
            servicesApp = app();
        }
        return services;
    }

    private static Application servicesApp;

    /** Runs the main looper, letting time pass, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, while the looper below moves in virtual time, 50 ms per
        // pass, so the virtual clock can run well past 10 s before the real limit fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            services().deliver();
            // Each pass delivers pending service work, then advances virtual time by 50 ms so
            // delayed messages fire, then sleeps 10 ms of real time so other threads can post
            // their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A condition already true on entry skips the loop; this final idle runs whatever is
        // already due, such as callbacks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, a frame at a time, as animations need. */
    public static void idleFor(long millis) {
        services().deliver();
        // Time advances in 20 ms frames and the last frame is shortened, so idleFor(50) advances
        // 20, 20 and then 10 ms. idleFor(0) skips the loop and only delivers and runs what is
        // already due, without moving the clock.
        for (long passed = 0; passed < millis; passed += 20) {
            services().deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis - passed)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, brought up from its intent. */
    public static <T extends Activity> T startNext(Class<T> type) {
        // Popping the intent means each started activity is taken once; the class check reports
        // the component that was actually started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), type.getName().equals(intent.getComponent().getClassName()));
        // The activity is built from the app's own intent, so any extras the app put there are
        // seen during setup.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Location on, Bluetooth LE present, the app in front with MainActivity on top, its float
     * service bindable, the speaker playing its sounds, and the servers up.
     */
    public static LoopbackServer environment() throws IOException {
        // Bluetooth LE is reported present and location enabled on the shadowed system services.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);
        // A task list with MainActivity on top, and this package as the foreground process, make
        // the app look in front to any code that asks ActivityManager.
        ActivityManager am = app().getSystemService(ActivityManager.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        // Lets binding to the float window service succeed through Services.
        services().bindable(MpfFloatWindowService.class);
        Speaker.install(app());
        return new LoopbackServer().start();
    }

    /** MainActivity for a robot whose guide was seen and whose overlay question was answered no. */
    public static ActivityController<MainActivity> mainController(int robot) {
        // These must be written before buildActivity, because setup() runs the activity's
        // start-up, where HomeTest shows the guide and overlay question appear; for robot 9 the
        // key is first_guide_9_flag.
        app().setRobot_select_index(robot);
        GlobalUtil.setIntSharedPreferences(app(), "first_guide_" + robot + "_flag", 1);
        // A value of 1 is what a refused overlay request stores, so MainActivity asks no overlay
        // question.
        GlobalUtil.setIntSharedPreferences(app(), "check_permission_flag", 1);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Same as mainController but returns only the activity, for tests that need no later lifecycle
     * steps.
     */
    public static MainActivity main(int robot) {
        return mainController(robot).get();
    }

    /** A view of a window the app added to the window manager, such as a float window, or null. */
    public static View windowView(int id) {
        // Searches every view the shadow window manager holds, in its order, and returns the first
        // match.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews()) {
            View view = window.findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Sends a touch event at screen position (x, y) to a view. */
    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta state; x and y go into the event
        // unchanged.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags a float window by its view 50 px right and 30 px down; returns how far it moved. */
    public static int[] drag(View view) {
        WindowManager.LayoutParams before = new WindowManager.LayoutParams();
        // A copy is needed because the float window can change the root view's LayoutParams object
        // in place; reading that same object before and after would show no movement.
        before.copyFrom((WindowManager.LayoutParams) view.getRootView().getLayoutParams());
        // Down at (10, 10), then move and up at (60, 40): a window that follows the finger moves
        // by 60 − 10 = 50 and 40 − 10 = 30.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 40);
        touch(view, MotionEvent.ACTION_UP, 60, 40);
        WindowManager.LayoutParams after = (WindowManager.LayoutParams) view.getRootView().getLayoutParams();
        return new int[]{after.x - before.x, after.y - before.y};
    }

    /** The tile of MainActivity's first page whose label is that string. */
    public static View tile(MainActivity main, int label) {
        // The first child of the vertical pager is the first page; slots model_layout0 to
        // model_layout5 are looked up by resource name.
        ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.vertical_viewpager)).getChildAt(0);
        for (int i = 0; i < 6; i++) {
            View slot = page.findViewById(main.getResources().getIdentifier("model_layout" + i, "id", main.getPackageName()));
            // Hidden slots are skipped, and the label id is boxed as an Integer, so a match needs
            // the slot's tag to hold that same string resource id.
            if (slot.getVisibility() == View.VISIBLE && slot.getTag().equals(label)) {
                return slot;
            }
        }
        // The failure message shows the label's text rather than its number.
        throw new AssertionError("no tile " + main.getString(label));
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Formats the resource with args in the application's configuration, for comparing with the
     * text the app shows.
     */
    public static String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
