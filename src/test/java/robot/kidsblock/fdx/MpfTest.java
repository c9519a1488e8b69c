/*
 * Tests the Bluetooth brick link started from MainActivity: tapping the icon begins a connection,
 * an MpfBrick advertises and connects, and the tips text and icon backgrounds follow each state.
 * The connection is read from SendingCodeUtils.getInstance(), and tests use Harness.waitUntil on
 * its isConnecting flag while the brick answers. Other tests cover a dropped link, no brick in
 * range, the float window's tap and drag, disconnecting when MainActivity is destroyed, and the
 * values in a motor command frame.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.string;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import robot.kidsblock.fdx.floatingview.MpfFloatWindowService;
import robot.kidsblock.fdx.floatingview.MpfWindowManager;
import standin.MpfBrick;

@RunWith(RobolectricTestRunner.class)
public class MpfTest extends RobotTest {

    private static int background(View view) {
        // Returns the drawable resource id that the view's current background was created from, as
        // the shadow recorded it, which tells which icon is shown.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Taps the Bluetooth icon of MainActivity and lets the brick, if any, answer. */
    public static void tapIcon(MainActivity main, MpfBrick brick) {
        main.findViewById(R.id.btn_bluethooth).performClick();
        // idleFor(0) runs work posted by the click; with a null brick nothing more happens,
        // otherwise the brick advertises and the wait lasts until a connection is marked.
        Harness.idleFor(0);
        if (brick != null) {
            brick.advertise();
            Harness.waitUntil(() -> SendingCodeUtils.getInstance().isConnecting());
        }
    }

    @Test
    public void iconConnectsABrickAndShowsItsVersion() {
        // The brick is built with 2, the version the assertions below expect the app to read back
        // as 2 and "2".
        MpfBrick brick = new MpfBrick(2);
        MainActivity main = Harness.main(9);
        main.findViewById(R.id.btn_bluethooth).performClick();
        TextView tips = main.findViewById(R.id.mpf_tips_content);
        assertEquals(string(R.string.mpf_connect_tips_text), tips.getText().toString());
        brick.advertise();
        Harness.waitUntil(() -> SendingCodeUtils.getInstance().isConnecting());
        assertEquals(string(R.string.mpf_connect_tips_success), tips.getText().toString());
        assertEquals(R.drawable.ok, background(main.findViewById(R.id.light_loading)));
        assertEquals(R.drawable.little_niudun, background(main.findViewById(R.id.btn_bluethooth)));
        assertEquals(2, app().getMpfBrickVersion());
        assertEquals("2", app().getMainBoardVersion());
        // Two seconds after success, the tips layout is hidden.
        Harness.idleFor(2000);
        assertEquals(View.GONE, main.findViewById(R.id.mpf_tips_layout).getVisibility());
    }

    @Test
    public void aBrickThatDroppedTheLinkConnectsOnTheNextTap() {
        MpfBrick brick = new MpfBrick(1);
        MainActivity main = Harness.main(9);
        tapIcon(main, brick);
        brick.drop();
        // Three seconds after the drop, the app is no longer connecting.
        Harness.idleFor(3000);
        assertFalse(SendingCodeUtils.getInstance().isConnecting());
        // Setting the icon back to z1 makes the later assertion prove that the reconnect set the
        // icon again, instead of finding the old background left over.
        main.findViewById(R.id.btn_bluethooth).setBackgroundResource(R.drawable.z1);
        tapIcon(main, brick);
        assertEquals(string(R.string.mpf_connect_tips_success), ((TextView) main.findViewById(R.id.mpf_tips_content)).getText().toString());
        assertEquals(R.drawable.little_niudun, background(main.findViewById(R.id.btn_bluethooth)));
    }

    @Test
    public void iconWithNoBrickInRangeFailsAndHidesTheTips() {
        // The adapter is on but no brick advertises, so the attempt can only fail; 10 s of looper
        // time lets it give up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Harness.main(9);
        main.findViewById(R.id.btn_bluethooth).performClick();
        Harness.idleFor(10000);
        assertEquals(string(R.string.mpf_connect_tips_fail), ((TextView) main.findViewById(R.id.mpf_tips_content)).getText().toString());
        assertFalse(SendingCodeUtils.getInstance().isConnecting());
        // The failure text stays up for a while, and one more second hides the tips layout.
        Harness.idleFor(1000);
        assertEquals(View.GONE, main.findViewById(R.id.mpf_tips_layout).getVisibility());
    }

    @Test
    public void floatWindowShowsInFrontAndItsTapReconnectsAndUpdatesTheIcon() {
        MpfBrick brick = new MpfBrick(2);
        MainActivity main = Harness.main(9);
        tapIcon(main, brick);
        // The service is created directly rather than bound, then told which MainActivity to
        // update; its window appears later, hence the wait.
        MpfFloatWindowService service = Robolectric.buildService(MpfFloatWindowService.class).create().get();
        service.setMainActivity(main);
        Harness.waitUntil(MpfWindowManager::isWindowShowing);
        View touch = Harness.windowView(R.id.mpf_small_window_layout);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point with no move between them make a tap, which resets the
        // brick once.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, brick.resets());
        main.findViewById(R.id.btn_bluethooth).setBackgroundResource(R.drawable.z1);
        brick.advertise();
        Harness.waitUntil(() -> SendingCodeUtils.getInstance().isConnecting());
        // The drag reuses the same view after the tap, moving the finger from (10, 10) to (60,
        // 40).
        assertEquals(R.drawable.little_niudun, background(main.findViewById(R.id.btn_bluethooth)));
        // After the tap the window follows the finger when it is dragged.
        assertArrayEquals(new int[]{50, 30}, Harness.drag(touch));
        // onDestroy is called directly, so the service's teardown runs before the test ends.
        service.onDestroy();
    }

    @Test
    public void leavingMainResetsAndDisconnectsTheBrick() {
        MpfBrick brick = new MpfBrick(1);
        ActivityController<MainActivity> controller = Harness.mainController(9);
        tapIcon(controller.get(), brick);
        assertTrue(brick.isConnected());
        // The activity is taken through pause, stop and destroy in order; 200 ms later the brick
        // must have been reset once and disconnected.
        controller.pause().stop().destroy();
        Harness.idleFor(200);
        assertEquals(1, brick.resets());
        assertFalse(brick.isConnected());
        assertFalse(SendingCodeUtils.getInstance().isConnecting());
    }

    @Test
    public void motorFramesCarryTheValuesGiven() {
        MpfBrick brick = new MpfBrick(1);
        tapIcon(Harness.main(9), brick);
        // Frames sent while connecting are cleared, so only the motor command is counted.
        brick.clearReceived();
        SendingCodeUtils.getInstance().controlModeAll(20, 225, -20, 128);
        List<int[]> frames = brick.motorFrames();
        assertEquals(1, frames.size());
        // Each value arrives as a signed byte: 225 becomes (byte) 225 = -31 and 128 becomes -128,
        // while 20 and -20 stay as they are.
        assertArrayEquals(new int[]{20, (byte) 225, -20, (byte) 128}, frames.get(0));
    }
}
