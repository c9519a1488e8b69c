/*
 * A bound service that every 5 seconds shows or hides the floating window through
 * MpfWindowManager. The window is shown only when this app's process is in the foreground and the
 * top activity is not on an exclusion list. A single-thread scheduler posts message 1 to a handler
 * created in onCreate, so the check and any window change run on that handler's thread. The window
 * view is built from the activity passed to setMainActivity, so a bound client must call it before
 * a check tries to open the window. onCreate and onDestroy set and clear a flag on
 * RobotApplication.
 */
package robot.kidsblock.fdx.floatingview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.log.Logger;

public class MpfFloatWindowService extends Service {

    private static final String TAG = "MpfFloatWindowService";

    private MpfFloatWindowServiceHandler mHandler;

    private Activity activity;
    private ScheduledExecutorService pool;

    /**
     * Static, and holding the service only through a weak reference, so queued messages do not
     * keep the service alive; a message that arrives after the service is collected is ignored.
     */
    private static class MpfFloatWindowServiceHandler extends Handler {
        private final WeakReference<MpfFloatWindowService> mTarget;

        MpfFloatWindowServiceHandler(MpfFloatWindowService target) {
            mTarget = new WeakReference<MpfFloatWindowService>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final MpfFloatWindowService service = mTarget.get();
            if (service == null) return;
            switch (msg.what) {
                case 1:
                    if (!service.isTopActivity()) {
                        service.closeFloatingWindow();
                    } else {
                        service.openFloatingWindow();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public class MyBinder extends Binder {
        public MpfFloatWindowService getService() {
            return MpfFloatWindowService.this;
        }
    }

    /**
     * A client that binds gets this binder and calls getService to reach setMainActivity and the
     * open and close methods.
     */
    private MyBinder binder = new MyBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "MpfFloatWindowService onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG, "MpfFloatWindowService onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.i(TAG, "MpfFloatWindowService onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    public void setMainActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Show the floating window if it is not already showing
     */
    public void openFloatingWindow() {
        if (!MpfWindowManager.isWindowShowing()) {
            MpfWindowManager.createSmallWindow(activity);
        }
    }

    /**
     * Turn off floating window
     */
    public void closeFloatingWindow() {
        if (MpfWindowManager.isWindowShowing()) {
            MpfWindowManager.removeSmallWindow(activity);
        }
    }

    /*
     * Determine whether Activity is at the top of the stack and whether it is in the ignore list
     */
    private boolean isTopActivity() {
        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // An empty process list counts as not in the foreground.
        if (appProcesses.size() == 0) return false;  // not in the front stage

        // getRunningTasks(1) returns at most the most recent task; its top activity's short class
        // name begins with "." when the class is in the app package, which matches the form of the
        // list entries.
        ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
        String shortClassName = info.topActivity.getShortClassName(); //Class name (not including package name)
        Logger.i(TAG, "top activity name=" + shortClassName);
        if (unDisplayActivityList.contains(shortClassName)) { // top of the stack in the list
            return false;
        }

        // True only if a foreground process has the same name as this app's package.
        for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { // the process is in the foreground
                if (process.processName.equals(getApplicationContext().getPackageName())) { // belong to the same application
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Filled in onCreate; the first poll is posted with a 100 ms delay.
     */
    private List<String> unDisplayActivityList = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "MpfFloatWindowService onCreate");

        mHandler = new MpfFloatWindowServiceHandler(this);

        ((RobotApplication) getApplication()).setMpfFloatServiceOpen(true);

        if (pool != null) {
            try {
                pool.shutdown();
            } catch (Exception e) {
                pool.shutdownNow();
            }
        }
        pool = Executors.newScheduledThreadPool(1);
        pool.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Removing any pending message 1 before posting keeps at most one check queued;
                // the task runs at once and then every 5000 ms.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 100);
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);

        // Built as an anonymous ArrayList subclass whose initializer block adds each excluded
        // activity.
        unDisplayActivityList = new ArrayList<String>() {
            {
                add(".ai.AIImageClassifyActivity");
                add(".ai.AIBodySegActivity");
                add(".ai.AsrAutoChatActivity");
                add(".WebviewComPortraitActivity");
                add(".WebviewComLandActivity");
                add(".SelectRobotActivity");
                add(".UserInstructionActivity");
                add(".CourseListActivity");
                add(".WebViewComLandActivity");
            }
        };
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "MpfFloatWindowService onDestroy");

        ((RobotApplication) getApplication()).setMpfFloatServiceOpen(false);
        // Drops a queued check before closing the window and stopping the scheduler.
        mHandler.removeMessages(1);
        closeFloatingWindow();
        if (pool != null) {
            try {
                pool.shutdown();
            } catch (Exception e) {
                pool.shutdownNow();
            }
        }
        super.onDestroy();
    }
}
