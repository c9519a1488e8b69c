/*
 * Exercises MainActivity's home screen for robot 9 on a landscape screen of 800 by 450 dp. It
 * covers the tile grid, the first-run guide and the overlay-permission request, the 3D model and
 * course tiles, the help carousel, and the double back press. Tests set the robot index and
 * preferences before building the activity, because its setup decides at once whether to show the
 * guide or the overlay question. When a test needs upgrade data, it parses a local XML file into
 * the application. The carousel screens are idled before their holders are read, so the
 * RecyclerView has been laid out.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.string;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsblock.fdx.entity.Course;
import robot.kidsblock.fdx.upgrade.UpgradeResultXMLParser;
import robot.kidsblock.fdx.utils.GlobalUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class HomeTest extends RobotTest {

    private static void loadUpgradeInfo() throws Exception {
        // The path is resolved against the directory the tests run in, and the parsed entity
        // replaces any upgrade data already on the application.
        app().setUpgradeEntity(new UpgradeResultXMLParser().parse(new java.io.FileInputStream("stubs/data/kidsrobot.xml")));
    }

    @Test
    public void robot9ShowsSixTilesOnOnePageWithoutDots() {
        MainActivity main = Harness.main(9);
        // Only the first pager child is read; six labels on it and no pagination dots together
        // mean that robot 9 has a single page.
        ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.vertical_viewpager)).getChildAt(0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            labels.add(((TextView) page.findViewById(main.getResources().getIdentifier("model" + i, "id", main.getPackageName()))).getText().toString());
        }
        assertEquals(List.of("Run", "Programmer", "AI", "3D model", "Course", "Settings"), labels);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.pageination_container)).getChildCount());
    }

    @Test
    public void guideThenOverlayGrantChecksUpgradeAndBindsTheFloatWindow() throws Exception {
        // Upgrade data goes in first so that the overlay grant below has an update to offer; no
        // preferences are set, so MainActivity starts with the guide.
        loadUpgradeInfo();
        app().setRobot_select_index(9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide_bg).getVisibility());
        main.findViewById(R.id.guide_btn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.guide_bg).getVisibility());
        // Closing the guide stores the flag for this robot, which is what later starts check to
        // skip the guide.
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "first_guide_9_flag", 0));

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.permission_for_alert), shadowOf(ask).getMessage().toString());
        // The positive button leads to the system overlay settings, started for a result;
        // idleFor(0) runs anything the click posted before the intent is read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleFor(0);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        // Granting overlays and returning RESULT_OK must both show the update dialog and bind a
        // service; the check is only that some connection exists.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertNotNull(update.findViewById(R.id.tvUpdateContent));
        assertFalse(shadowOf(app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void refusedOverlayIsStoredAndLaterOnlyToasts() {
        // The guide is marked seen but check_permission_flag is not set, so the overlay question
        // is the first dialog.
        app().setRobot_select_index(9);
        GlobalUtil.setIntSharedPreferences(app(), "first_guide_9_flag", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleFor(0);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // With no overlay grant set, RESULT_CANCELED stores check_permission_flag as 1 and toasts.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "check_permission_flag", 0));
        assertEquals(string(R.string.permission_is_less), Harness.lastToast());

        // Clearing the dialog record means the null check below proves the second activity showed
        // no dialog, rather than finding the first one again.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.permission_is_less), Harness.lastToast());
    }

    @Test
    public void modelTileOpensRobot9sModelOrToasts() throws Exception {
        MainActivity main = Harness.main(9);
        // With no upgrade data there is no model address, so the tile only toasts.
        Harness.tile(main, R.string.model_3d).performClick();
        assertEquals(string(R.string.model_3d_url_unfound), Harness.lastToast());

        loadUpgradeInfo();
        // After the data is loaded, the same tile opens the portrait web page with robot 9's model
        // address in the loadUrl extra.
        Harness.tile(main, R.string.model_3d).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebviewComPortraitActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://updates.example/upgrade/kidsrobot/model3d/lab9.html", intent.getStringExtra("loadUrl"));
        // The page is built from the app's own intent to check that it shows its exit button.
        WebviewComPortraitActivity page = Robolectric.buildActivity(WebviewComPortraitActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.exit_btn).getVisibility());
    }

    private static RecyclerView.ViewHolder holder(Activity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers idle the looper first.
        RecyclerView carousel = activity.findViewById(R.id.discrete_scrollView);
        return carousel.findViewHolderForAdapterPosition(position);
    }

    private static String name(Activity activity, int position) {
        return ((TextView) holder(activity, position).itemView.findViewById(R.id.item_name)).getText().toString();
    }

    @Test
    public void courseTileListsCoursesCentresATappedCardAndPlaysTheCentredOne() {
        MainActivity main = Harness.main(9);
        // An empty course list gives the same toast as a missing model address.
        Harness.tile(main, R.string.model_course).performClick();
        assertEquals(string(R.string.model_3d_url_unfound), Harness.lastToast());

        List<Course> courses = new ArrayList<>();
        for (String n : new String[]{"One", "Two", "Three"}) {
            Course course = new Course();
            course.setName("课" + n);
            course.setNameEng(n);
            course.setUrl("http://video-cdn.example/" + n + ".mp4");
            courses.add(course);
        }
        app().setCourseList(courses);
        // With the language set to en the cards show nameEng, so position 1 reads Two rather than
        // the name given by setName.
        GlobalUtil.setStringSharedPreferences(app(), "kids_robot_language", "en");
        Harness.tile(main, R.string.model_course).performClick();
        CourseListActivity list = Harness.startNext(CourseListActivity.class);
        // 500 ms lets the carousel lay out and settle before its holders are read.
        Harness.idleFor(500);
        assertEquals("Two", name(list, 1));

        // Card 0 is not the centred one, so the first tap only brings it to the centre and colours
        // its name; no activity starts.
        holder(list, 0).itemView.findViewById(R.id.container).performClick();
        Harness.idleFor(1000);
        int selected = app().getResources().getColor(R.color.use_and_help_text_select);
        assertEquals(selected, ((TextView) holder(list, 0).itemView.findViewById(R.id.item_name)).getCurrentTextColor());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Once card 0 is centred, a second tap plays it: the asset player page gets that course's
        // URL as playUrl, with isUsingH5Video set to true.
        holder(list, 0).itemView.findViewById(R.id.container).performClick();
        Intent video = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewComLandActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("file:///android_asset/txbot/h5_player.htm?playUrl=http://video-cdn.example/One.mp4",
                video.getStringExtra("loadUrl"));
        assertTrue(video.getBooleanExtra("isUsingH5Video", false));
    }

    @Test
    public void helpShowsRobot9sThreeTopicsAndPlaysTheCentredOne() {
        MainActivity main = Harness.main(9);
        main.findViewById(R.id.btn_select_help).performClick();
        UserInstructionActivity help = Harness.startNext(UserInstructionActivity.class);
        Harness.idleFor(500);
        RecyclerView carousel = help.findViewById(R.id.discrete_scrollView);
        // Robot 9 has three help topics.
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals(string(R.string.new_scroll_com_item_cbrick_problem), name(help, 1));
        // One tap plays position 1 because it is the centred card when the carousel opens; the
        // video address ends in the robot number, 9.
        holder(help, 1).itemView.findViewById(R.id.container).performClick();
        Intent video = shadowOf(app()).getNextStartedActivity();
        assertEquals("file:///android_asset/txbot/h5_player.htm?playUrl="
                + "http://video-mirror.example/upgrade/kidsrobot/app_help_video/cbrick_problem_9.mp4", video.getStringExtra("loadUrl"));
    }

    @Test
    public void helpAndCoursesOpenWhereNumbersTakeADecimalComma() {
        // The default locale is global to the JVM, so the finally block restores it for later
        // tests.
        Locale before = Locale.getDefault();
        // Germany formats numbers with a decimal comma; the test checks only that both screens
        // open and that the course screen, with no courses, toasts.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity main = Harness.main(9);
            main.findViewById(R.id.btn_select_help).performClick();
            Harness.startNext(UserInstructionActivity.class);
            Robolectric.buildActivity(CourseListActivity.class).setup();
            assertEquals(string(R.string.model_3d_url_unfound), Harness.lastToast());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void backOnceToastsAndTwiceWithinTwoSecondsCloses() {
        MainActivity main = Harness.main(9);
        // The first back press only toasts; a second one right after, inside the two-second
        // window, finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(string(R.string.exit_tips), Harness.lastToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * JUnit's assertNull is not among this file's static imports, so this helper delegates to it.
     */
    private static void assertNull(Object value) {
        org.junit.Assert.assertNull(value);
    }
}
