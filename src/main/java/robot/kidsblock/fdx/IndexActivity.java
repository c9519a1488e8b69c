/*
 * Start-up screen. It records the screen's short and long sides in dp and a 4:3 flag on the
 * application object, then asks once for user-agreement consent. After that it fetches upgrade
 * data and the course list in turn before opening MainActivity. The two network tasks run on the
 * application's shared executor and are chained: VersionUpTask's onPostExecute always starts
 * CourseDataTask, and CourseDataTask's onPostExecute schedules the move to MainActivity one second
 * later. A failed fetch leaves the matching application field unset but never stops the chain.
 */
package robot.kidsblock.fdx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import robot.kidsblock.fdx.entity.Course;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.upgrade.CourseResultXMLParser;
import robot.kidsblock.fdx.upgrade.UpgradeEntity;
import robot.kidsblock.fdx.upgrade.UpgradeResultXMLParser;
import robot.kidsblock.fdx.upgrade.UserAgreementDialog;
import robot.kidsblock.fdx.utils.GlobalUtil;

/**
 * 加载界面
 */
public class IndexActivity extends Activity {
    private static final String TAG = "IndexActivity";

    /**
     * Locations of the upgrade and course XML documents, each handed to its task as the single
     * execute parameter.
     */
    private String upgradeUri = "http://updates.example//upgrade/kidsrobot/kidsrobot.xml";
    private String courseUri = "http://updates.example//upgrade/kidsrobot/course.xml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** once in notch screen, call this method to set display state  */
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_index);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float density = dm.density;
        int densityDpi = dm.densityDpi;


        // Pixels become dp by dividing by density, e.g. 1920 px at density 3.0 gives 640 dp; the
        // int cast drops any fraction.
        int screenWidthDP = (int) (screenWidth/density);
        int screenHeightDP = (int) (screenHeight/density);

        Logger.d(TAG, "width="+screenWidth+", height="+screenHeight);
        Logger.d(TAG, "screenWidthDP="+screenWidthDP+", screenHeightDP="+screenHeightDP+", densityDpi="+densityDpi);
        // The shorter side is stored as the small width and the longer as the big width, so the
        // values do not depend on orientation.
        if(screenWidthDP>screenHeightDP) {
            ((RobotApplication) getApplication()).setSmallWidth(screenHeightDP);
            ((RobotApplication) getApplication()).setBigWidth(screenWidthDP);
        }else{
            ((RobotApplication) getApplication()).setSmallWidth(screenWidthDP);
            ((RobotApplication) getApplication()).setBigWidth(screenHeightDP);
        }
        // US symbols keep the decimal separator a dot, which Float.parseFloat accepts on devices
        // with any locale.
        DecimalFormat decimalFormat=new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足2位,会以0补足.
        // Height over width rounded to two places: 1536 high by 2048 wide gives 0.75 and picks the
        // 4:3 background, while 1080 by 1920 gives 0.5625, formatted as 0.56, and does not.
        float ratio= Float.parseFloat(decimalFormat.format(screenHeight / (float)screenWidth));//format 返回的是字符串
        Log.d(TAG,"height/width="+ratio);
        if(ratio>=0.6){
            ((RobotApplication) getApplication()).setScreenwl43(true);
            findViewById(R.id.index_bg).setBackgroundResource(R.drawable.init43);
        }else{
            ((RobotApplication) getApplication()).setScreenwl43(false);
        }

        //判断使用者是否同意协议
        if(GlobalUtil.getIntSharedPreferences(getApplication(), "robot_user_agreement",0)==0){
            // Shown only while the stored flag is 0; accepting stores 1 so later launches go
            // straight to openMainPage, while declining closes the screen and stores nothing.
            final UserAgreementDialog dialog = new UserAgreementDialog(IndexActivity.this,R.style.FullDialogTheme);
            dialog.show();
            dialog.setBtnListener(new UserAgreementDialog.BtnListener() {
                @Override
                public void okClick() {
                    dialog.dismiss();
                    GlobalUtil.setIntSharedPreferences(getApplication(),
                            "robot_user_agreement", 1);
                    openMainPage();
                }

                @Override
                public void cancelClick() {
                    dialog.dismiss();
                    finish();
                }
            });
        }else{
            openMainPage();
        }

    }

    /**
     * Starts the logo animation and the network chain; it runs only after consent, so no request
     * is made before the agreement is accepted.
     */
    private void openMainPage(){
        //logo动画
        ImageView img = findViewById(R.id.anim_img);
        img.setBackgroundResource(R.anim.index_logo_bg_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) img.getBackground();
        animationDrawable.start();
        new VersionUpTask(this).executeOnExecutor(((RobotApplication) getApplication()).getExecutorComm(), upgradeUri);
    }

    /**
     * 版本更新异步请求
     */
    private class VersionUpTask extends AsyncTask<String, Void, UpgradeEntity> {
        /**
         * Connection state lives on the task object, and each task instance is executed once.
         */
        HttpURLConnection urlConnection = null;
        URL url = null;
        private WeakReference<Activity> mActivity;

        public VersionUpTask(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the parsed UpgradeEntity, or null when any exception is thrown, including a
         * timeout after the 4 s connect or read limit.
         */
        @Override
        protected UpgradeEntity doInBackground(String... params) {
            UpgradeEntity result = null;
            try {
                Logger.d(TAG, "VersionUpTask doInBackground");
                url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                //设置连接网络超时为4秒
                urlConnection.setConnectTimeout(4000);
                //设置读取超时为4秒
                urlConnection.setReadTimeout(4000);
                UpgradeResultXMLParser latestVersionXMLParser = new UpgradeResultXMLParser();
                if (null != urlConnection && null != urlConnection.getInputStream()) {
                    result = latestVersionXMLParser.parse(urlConnection.getInputStream());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(UpgradeEntity result) {
            Logger.d(TAG, "VersionUpTask onPostExecute");
            // The result is stored only while the activity is still alive and not finishing; a
            // null result only logs.
            if (result != null && mActivity.get() != null
                    && !mActivity.get().isFinishing()) {
                Logger.d(TAG, "UpgradeEntity result = " + result.toString());
                ((RobotApplication) mActivity.get().getApplication()).setUpgradeEntity(result);
            } else {
                Logger.d(TAG, "UpgradeEntity result exception");
            }
            // Started in every case, so loading the course list never depends on the upgrade check
            // succeeding.
            new CourseDataTask(IndexActivity.this).executeOnExecutor(((RobotApplication) getApplication()).getExecutorComm(), courseUri);
        }
    }

    /**
     * 课程数据异步请求
     */
    private class CourseDataTask extends AsyncTask<String, Void, List<Course>> {
        HttpURLConnection urlConnection = null;
        URL url = null;
        private WeakReference<Activity> mActivity;

        public CourseDataTask(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same fetch pattern as VersionUpTask, but getAll turns the stream into a list of Course,
         * and null means the fetch or parse failed.
         */
        @Override
        protected List<Course> doInBackground(String... params) {
            List<Course> result = null;
            try {
                Logger.d(TAG, "CourseDataTask doInBackground");
                url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                //设置连接网络超时为4秒
                urlConnection.setConnectTimeout(4000);
                //设置读取超时为4秒
                urlConnection.setReadTimeout(4000);
                CourseResultXMLParser courseXMLParser = new CourseResultXMLParser();
                if (null != urlConnection && null != urlConnection.getInputStream()) {
                    result = courseXMLParser.getAll(urlConnection.getInputStream());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                urlConnection.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Course> result) {
            Logger.d(TAG, "CourseDataTask onPostExecute");
            if (result != null && mActivity.get() != null
                    && !mActivity.get().isFinishing()) {
                Logger.d(TAG, "CourseEntity result = " + result.toString());
                ((RobotApplication) mActivity.get().getApplication()).setCourseList(result);
            } else {
                Logger.d(TAG, "CourseEntity result exception");
            }
            // Waits one more second, then sets the robot selection index to 9 and opens
            // MainActivity; the isFinishing check skips this if the screen closed during the
            // delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    ((RobotApplication) getApplication()).setRobot_select_index(9);
                    startActivity(new Intent(IndexActivity.this, MainActivity.class));
                    finish();
                }
            }, 1000);
        }
    }
}
