/*
 * Drives the settings screen under Robolectric: which fragment each tab shows, the developer-mode
 * switch kept in shared preferences, the About links opened in the stored language, and the update
 * check. Update cases first put a local XML feed into the application's upgrade entity through
 * loadUpgradeInfo, then open the Check Update tab with checkUpdateTab and read the dialogs, toasts
 * and started intents. RobotTest gives each case a fresh device, so settings written in one case
 * do not reach the next.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.string;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

import robot.kidsblock.fdx.fragment.AboutUsFragment;
import robot.kidsblock.fdx.fragment.CheckUpdateFragment;
import robot.kidsblock.fdx.fragment.DevelopModelFragment;
import robot.kidsblock.fdx.upgrade.UpgradeResultXMLParser;
import robot.kidsblock.fdx.utils.GlobalUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends RobotTest {

    /**
     * Fragment transactions commit later on the main thread, so the lookup waits for
     * Harness.idleFor(0); without it a tab click would still find the previous tab's fragment.
     */
    private static Fragment shown(SettingsActivity settings) {
        Harness.idleFor(0);
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_content);
    }

    /**
     * Package-private so other tests can reach settings the way a user does: click the main
     * screen's settings tile and take the SettingsActivity that click started.
     */
    static SettingsActivity openSettings(MainActivity main) {
        Harness.tile(main, R.string.model_settings).performClick();
        return Harness.startNext(SettingsActivity.class);
    }

    private static void loadUpgradeInfo(String md5) throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the project root.
        String xml = new String(Files.readAllBytes(new File("stubs/data/kidsrobot.xml").toPath()), "UTF-8");
        if (md5 != null) {
            // The greedy .* stays on one line, so it spans from the first <md5> to the last </md5>
            // on that line; md5 is a replacement string, so a $ or backslash in it would be read
            // specially.
            xml = xml.replaceAll("<md5>.*</md5>", "<md5>" + md5 + "</md5>");
        }
        // Parsing the edited text, not building an object, lets each case change the feed with a
        // string edit and still go through UpgradeResultXMLParser.
        app().setUpgradeEntity(new UpgradeResultXMLParser().parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    @Test
    public void settingsTileShowsEachTabsFragment() {
        SettingsActivity settings = openSettings(Harness.main(9));
        assertTrue(shown(settings) instanceof AboutUsFragment);
        settings.findViewById(R.id.tab_update).performClick();
        assertTrue(shown(settings) instanceof CheckUpdateFragment);
        settings.findViewById(R.id.tab_develop).performClick();
        assertTrue(shown(settings) instanceof DevelopModelFragment);
        settings.findViewById(R.id.tab_about).performClick();
        assertTrue(shown(settings) instanceof AboutUsFragment);
        settings.findViewById(R.id.exit_btn).performClick();
        assertTrue(settings.isFinishing());
    }

    private static SettingsActivity checkUpdateTab() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tab_update).performClick();
        Harness.idleFor(0);
        return settings;
    }

    @Test
    public void checkUpdateDownloadsChecksAndInstallsANewerVersion() throws Exception {
        loadUpgradeInfo(null);
        // Brick version 2 is what the main-board label must show; the feed stays unedited here, so
        // the download is expected to pass its check.
        app().setMpfBrickVersion(2);
        SettingsActivity settings = checkUpdateTab();
        assertEquals(string(R.string.app_version, "1.0"), ((TextView) settings.findViewById(R.id.app_version)).getText().toString());
        assertEquals(string(R.string.main_board_version, "2"), ((TextView) settings.findViewById(R.id.main_board_version)).getText().toString());
        settings.findViewById(R.id.btn_check_update).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.new_version) + "2.0", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        dialog.findViewById(R.id.btnConfirm).performClick();
        Harness.waitUntil(() -> !dialog.isShowing());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tvRate)).getText().toString());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must carry a content: URI rather than a file path, and the APK must
        // be left under the app's files directory as upgrade/kidsrobot-2.0.apk.
        assertEquals("content", install.getData().getScheme());
        assertTrue(new File(app().getFilesDir(), "upgrade/kidsrobot-2.0.apk").isFile());
    }

    @Test
    public void downloadWithAWrongMd5ToastsAndInstallsNothing() throws Exception {
        // loadUpgradeInfo puts this value in the feed's md5 element in place of the one the file
        // holds.
        loadUpgradeInfo("00000000000000000000000000000000");
        SettingsActivity settings = checkUpdateTab();
        settings.findViewById(R.id.btn_check_update).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnConfirm).performClick();
        Harness.waitUntil(() -> !dialog.isShowing());
        assertEquals(string(R.string.upgrade_md5_fail), Harness.lastToast());
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void checkUpdateWithTheSameVersionSaysUpToDate() throws Exception {
        loadUpgradeInfo(null);
        // With the feed's version code at 1 the case expects the up-to-date path: a toast and no
        // dialog.
        app().getUpgradeEntity().setVersionCode("1");
        SettingsActivity settings = checkUpdateTab();
        // No brick version is set in this case, and the main-board label is expected hidden.
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.main_board_version).getVisibility());
        settings.findViewById(R.id.btn_check_update).performClick();
        assertEquals(string(R.string.upgrade_latest), Harness.lastToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void developerModeSwitchesTheAboutTabBetweenLinksAndConsole() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.idleFor(0);
        assertEquals(View.GONE, settings.findViewById(R.id.dev_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.user_agreement_layout).getVisibility());
        settings.findViewById(R.id.tab_develop).performClick();
        Harness.idleFor(0);
        settings.findViewById(R.id.develop_model_btn).performClick();
        // Each read uses the opposite default (0 here, 1 below), so a key that was never written
        // fails the check.
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "develop_model_control", 0));
        assertTrue(settings.getDebugStatus());
        settings.findViewById(R.id.tab_about).performClick();
        Harness.idleFor(0);
        // Returning to About must show the developer console and hide the agreement links while
        // the mode is on.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.dev_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.user_agreement_layout).getVisibility());

        settings.findViewById(R.id.tab_develop).performClick();
        Harness.idleFor(0);
        settings.findViewById(R.id.develop_model_btn).performClick();
        assertEquals(0, GlobalUtil.getIntSharedPreferences(app(), "develop_model_control", 1));
        assertFalse(settings.getDebugStatus());
    }

    @Test
    public void aboutUsOpensFeedbackAgreementAndPrivacyInTheLanguage() {
        GlobalUtil.setStringSharedPreferences(app(), "kids_robot_language", "zh");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.idleFor(0);
        int[] links = {R.id.user_fankui, R.id.user_agreement, R.id.privacy_policy};
        String[] pages = {"user_fankui_xdf.htm", "user_agreement_xdf.htm", "privacy_policy_xdf.htm"};
        for (int i = 0; i < 3; i++) {
            settings.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent its own click started.
            Intent intent = shadowOf(app()).getNextStartedActivity();
            assertEquals(WebViewComLandActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("file:///android_asset/txbot/" + pages[i] + "?lang=zh", intent.getStringExtra("loadUrl"));
        }
    }

    @Test
    public void mainsStartCheckShowsTheUpdateDialog() throws Exception {
        loadUpgradeInfo(null);
        // Overlay drawing is allowed and the first-guide flag for index 9 set before setup, as the
        // case expects MainActivity's own start-up check to show the update dialog with the feed's
        // text.
        ShadowSettings.setCanDrawOverlays(true);
        app().setRobot_select_index(9);
        GlobalUtil.setIntSharedPreferences(app(), "first_guide_9_flag", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Smoother remote control and two new courses.",
                ((TextView) dialog.findViewById(R.id.tvUpdateContent)).getText().toString());
    }
}
