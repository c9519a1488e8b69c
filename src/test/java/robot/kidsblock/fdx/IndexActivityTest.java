package robot.kidsblock.fdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.waitUntil;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void agreeStoresConsentAndOpensMainWithTheServersInfo() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnConfirm).performClick();
        waitUntil(index::isFinishing);
        assertEquals(1, app().getSharedPreferences("kids_robot", 0).getInt("robot_user_agreement", 0));
        assertEquals(9, app().getRobot_select_index());
        assertEquals("2", app().getUpgradeEntity().getVersionCode());
        assertEquals(3, app().getCourseList().size());
        assertNotNull(Harness.startNext(MainActivity.class));
    }
}
