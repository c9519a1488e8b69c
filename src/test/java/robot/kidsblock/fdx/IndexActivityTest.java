/*
 * Tests IndexActivity, the start screen. On a first start it shows an agreement dialog. Once
 * consent is given, or already stored in the robot_user_agreement preference, it loads upgrade
 * data and the course list from the server, then finishes and starts MainActivity. waitUntil
 * drives the main looper while that loading runs. The server field comes from RobotTest, and one
 * test stops the server to check that MainActivity still opens without its data. Tests write the
 * consent preference beforehand to skip the dialog.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import robot.kidsblock.fdx.utils.GlobalUtil;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest extends RobotTest {

    private static Dialog agreementDialog() {
        // The dialog is read from Robolectric's record of the latest dialog and must still be
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeStoresConsentAndOpensMainWithTheServersInfo() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        agreementDialog().findViewById(R.id.btnConfirm).performClick();
        // The checks below rely on the upgrade data and course list having been stored by the time
        // IndexActivity finishes.
        waitUntil(index::isFinishing);
        assertEquals(1, GlobalUtil.getIntSharedPreferences(app(), "robot_user_agreement", 0));
        // Index 9 is what the app selects without any test setting it.
        assertEquals(9, app().getRobot_select_index());
        assertEquals("2", app().getUpgradeEntity().getVersionCode());
        assertEquals("2.0", app().getUpgradeEntity().getVersionName());
        assertEquals("http://updates.example/upgrade/kidsrobot/model3d/lab9.html",
                app().getUpgradeEntity().getModelXiaoNiuDunShiYanShiUrl());
        assertEquals(3, app().getCourseList().size());
        assertEquals("Drive forward", app().getCourseList().get(1).getNameEng());
        // MainActivity must be the next activity started.
        Harness.startNext(MainActivity.class);
    }

    @Test
    public void cancelClosesTheAppAndStoresNothing() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        agreementDialog().findViewById(R.id.btnCancel).performClick();
        // Cancel finishes at once, without any looper time, and writes no consent.
        assertTrue(index.isFinishing());
        assertEquals(0, GlobalUtil.getIntSharedPreferences(app(), "robot_user_agreement", 0));
        // Two seconds of looper time show that no delayed start of MainActivity follows.
        Harness.idleFor(2000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void laterStartShowsNoDialog() {
        GlobalUtil.setIntSharedPreferences(app(), "robot_user_agreement", 1);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // With consent already stored no dialog is ever created, so the record of the latest
        // dialog stays null.
        assertNull(ShadowDialog.getLatestDialog());
        waitUntil(index::isFinishing);
        Harness.startNext(MainActivity.class);
    }

    @Test
    public void backOnTheLoadingScreenOpensNoMainScreen() {
        GlobalUtil.setIntSharedPreferences(app(), "robot_user_agreement", 1);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // Waiting for a non-empty course list puts the back press after the loaded data has
        // arrived.
        waitUntil(() -> !app().getCourseList().isEmpty());
        index.onBackPressed();
        Harness.idleFor(2000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheAgreementAndPrivacyPagesInTheLanguage() {
        GlobalUtil.setStringSharedPreferences(app(), "kids_robot_language", "en");
        Robolectric.buildActivity(IndexActivity.class).setup();
        TextView text = agreementDialog().findViewById(R.id.tvContent1);
        // The consent text must hold exactly two clickable spans, matched in order to the
        // agreement and privacy pages.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] pages = {"user_agreement_xdf.htm", "privacy_policy_xdf.htm"};
        Spanned shown = (Spanned) text.getText();
        for (int i = 0; i < 2; i++) {
            int start = shown.getSpanStart(links[i]), end = shown.getSpanEnd(links[i]);
            // Each span must cover only letters and have a non-letter on both sides, so a link is
            // exactly one whole word of the shown text.
            assertTrue(shown.subSequence(start, end).toString().matches("\\p{L}+")
                    && !Character.isLetter(shown.charAt(start - 1)) && !Character.isLetter(shown.charAt(end)));
            // Clicking a span opens its asset page in WebViewComLandActivity, with the chosen
            // language passed as lang, here en.
            links[i].onClick(text);
            Intent intent = shadowOf(app()).getNextStartedActivity();
            assertEquals(WebViewComLandActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("file:///android_asset/txbot/" + pages[i] + "?lang=en", intent.getStringExtra("loadUrl"));
        }
    }

    @Test
    public void mainOpensWithoutTheServer() {
        // With the server stopped, loading yields no upgrade data and no courses, yet
        // IndexActivity still finishes and opens MainActivity.
        server.stop();
        GlobalUtil.setIntSharedPreferences(app(), "robot_user_agreement", 1);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        waitUntil(index::isFinishing);
        assertNull(app().getUpgradeEntity());
        assertTrue(app().getCourseList().isEmpty());
        Harness.startNext(MainActivity.class);
    }
}
