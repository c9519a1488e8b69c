/*
 * Holds process-wide state that screens read through getApplication(): the selected robot index,
 * widths and flags set by screens, update and course data, the MPF brick version, the wireless
 * sensor map, and a shared database helper and executor. Most fields live only in memory and start
 * at their defaults in each process. devOpen is read from preferences once in onCreate, and the
 * robot index is written to preferences each time it is set. playAudio and playAudioReBackObj play
 * the short asset sounds the screens use for clicks and connections.
 */
package robot.kidsblock.fdx;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import robot.kidsblock.fdx.db.DatabaseHelper;
import robot.kidsblock.fdx.entity.Course;
import robot.kidsblock.fdx.entity.Wireless;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.upgrade.UpgradeEntity;
import robot.kidsblock.fdx.utils.GlobalUtil;

/**
 * App-wide state: the selected robot, screen sizes, what the update server told, the connected
 * brick's version and the float services' flags.
 */
public class RobotApplication extends Application {
    private static final String TAG = "RobotApplication";

    private int robot_select_index = 0;
    private int smallWidth;
    private int bigWidth;
    private boolean screenwl43;
    private UpgradeEntity upgradeEntity;
    private List<Course> courseList = new ArrayList<>();
    /**
     * 0 means no brick version is known; setMpfBrickVersion keeps mainBoardVersion in step with
     * this field.
     */
    private int mpfBrickVersion = 0;
    private String mainBoardVersion = "";
    private boolean devOpen;
    private boolean mpfFloatServiceOpen;
    private boolean floatServiceOpen;
    /**
     * Keyed "address,sensorId" and written on the main thread by BluetoothLeServiceNew; a repeated
     * key replaces the earlier sensor.
     */
    private final Map<String, Wireless> wirelessSensorDeviceMap = new HashMap<>();
    /**
     * Two worker threads shared by everyone who calls getExecutorComm; further tasks wait in the
     * queue.
     */
    private final ExecutorService executorComm = Executors.newFixedThreadPool(2);
    private DatabaseHelper databaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only a stored value of 1 turns developer mode on. setDevOpen changes the flag for this
        // process without writing it back.
        devOpen = GlobalUtil.getIntSharedPreferences(this, "develop_model_control", 0) == 1;
        databaseHelper = new DatabaseHelper(this);
    }

    public int getRobot_select_index() {
        return robot_select_index;
    }

    /**
     * Also stored, for the screens that read the preference "robot_select_index".
     */
    public void setRobot_select_index(int robot_select_index) {
        this.robot_select_index = robot_select_index;
        // Written on every call, so the preference follows the in-memory index. The field itself
        // is never read back from it at start-up and always begins at 0.
        GlobalUtil.setIntSharedPreferences(this, "robot_select_index", robot_select_index);
    }

    public int getSmallWidth() {
        return smallWidth;
    }

    public void setSmallWidth(int smallWidth) {
        this.smallWidth = smallWidth;
    }

    public void setBigWidth(int bigWidth) {
        this.bigWidth = bigWidth;
    }

    public boolean isScreenwl43() {
        return screenwl43;
    }

    public void setScreenwl43(boolean screenwl43) {
        this.screenwl43 = screenwl43;
    }

    public UpgradeEntity getUpgradeEntity() {
        return upgradeEntity;
    }

    public void setUpgradeEntity(UpgradeEntity upgradeEntity) {
        this.upgradeEntity = upgradeEntity;
    }

    public List<Course> getCourseList() {
        return courseList;
    }

    public void setCourseList(List<Course> courseList) {
        this.courseList = courseList;
    }

    public int getMpfBrickVersion() {
        return mpfBrickVersion;
    }

    /**
     * A connected brick's version is also the main board version the settings show.
     */
    public void setMpfBrickVersion(int mpfBrickVersion) {
        this.mpfBrickVersion = mpfBrickVersion;
        // Example: version 3 gives "3", while 0 gives "", so no main board version is shown until
        // a brick has reported one.
        mainBoardVersion = mpfBrickVersion == 0 ? "" : String.valueOf(mpfBrickVersion);
    }

    public String getMainBoardVersion() {
        return mainBoardVersion;
    }

    public boolean isDevOpen() {
        return devOpen;
    }

    public void setDevOpen(boolean devOpen) {
        this.devOpen = devOpen;
    }

    public boolean isMpfFloatServiceOpen() {
        return mpfFloatServiceOpen;
    }

    public void setMpfFloatServiceOpen(boolean mpfFloatServiceOpen) {
        this.mpfFloatServiceOpen = mpfFloatServiceOpen;
    }

    public boolean isFloatServiceOpen() {
        return floatServiceOpen;
    }

    public void setFloatServiceOpen(boolean floatServiceOpen) {
        this.floatServiceOpen = floatServiceOpen;
    }

    public Map<String, Wireless> getWirelessSensorDeviceMap() {
        return wirelessSensorDeviceMap;
    }

    public ExecutorService getExecutorComm() {
        return executorComm;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public String getCurrentLanguage() {
        // Uses the device language code, such as "en", until a language has been stored under
        // "kids_robot_language".
        return GlobalUtil.getStringSharedPreferences(this, "kids_robot_language", Locale.getDefault().getLanguage());
    }

    /**
     * Plays assets/audio/&lt;name&gt; and releases the player when playback ends or fails.
     */
    public void playAudio(String name) {
        MediaPlayer player = playAudioReBackObj(name);
        // If playAudioReBackObj could not start the asset, the listeners would never be called, so
        // the player is released here instead.
        if (!player.isPlaying()) {
            player.release();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                return true;
            }
        });
    }

    /**
     * Plays assets/audio/&lt;name&gt;; a missing or broken file only logs.
     */
    public MediaPlayer playAudioReBackObj(String name) {
        // A new player is made on every call; the caller owns it and must release it, as playAudio
        // does.
        final MediaPlayer player = new MediaPlayer();
        // try-with-resources closes the asset descriptor once prepare and start have run or
        // failed.
        try (AssetFileDescriptor fd = getAssets().openFd("audio/" + name)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.d(TAG, "playAudio " + name + ": " + e);
        }
        return player;
    }
}
