/*
 * Robolectric tests of driving robots from the WebView tile screens. A test taps a tile on
 * MainActivity, opens the WebView screen it starts, and calls the page's JavaScript bridge
 * directly, as the page would. For robot 9 the MpfBrick records the motor frames it receives.
 * Robot 7's screen instead writes text to a CBrick through BluetoothLeServiceNew. Further tests
 * check that an action with no brick starts a scan, and how a version 2 brick's frame is formed.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import robot.kidsblock.fdx.blueutils.SendingCodeUtils;
import standin.CBrick;
import standin.MpfBrick;

@RunWith(RobolectricTestRunner.class)
public class ControlTest extends RobotTest {
    /**
     * The frames hold byte values as signed ints: (byte) 225 is -31 and (byte) 128 is -128.
     */
    private static final int[] FORWARD = {20, (byte) 225, 20, (byte) 225};
    private static final int[] REVERSE = {(byte) 225, 20, (byte) 225, 20};
    private static final int[] STOP = {(byte) 128, (byte) 128, (byte) 128, (byte) 128};

    /** Taps the tile of that label on MainActivity and brings up the screen it starts. */
    static <T extends WebViewMpfActivity> T openTile(MainActivity main, int label, Class<T> type) {
        Harness.tile(main, label).performClick();
        return Harness.startNext(type);
    }

    /** The page's bridge, called as the page calls it. */
    static WebViewMpfActivity.ActionJavaScriptInterface bridge(WebViewMpfActivity screen) {
        WebView web = screen.findViewById(R.id.webview);
        return (WebViewMpfActivity.ActionJavaScriptInterface) shadowOf(web).getJavascriptInterface("webviewJS");
    }

    private static String page(WebViewMpfActivity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void connect(MainActivity main, MpfBrick brick) {
        MpfTest.tapIcon(main, brick);
        // Clearing what the brick received while connecting means only frames from the action
        // under test are counted.
        brick.clearReceived();
    }

    @Test
    public void runTileDrivesAVersion1BrickForwardReverseAndStop() {
        MpfBrick brick = new MpfBrick(1);
        MainActivity main = Harness.main(9);
        connect(main, brick);
        WebViewMpfActivity run = openTile(main, R.string.model_run, WebViewMpfActivity.class);
        assertTrue(page(run).startsWith("file:///android_asset/txbot/remote_control.htm?"));
        // Actions 0, 1 and 2 produce forward, reverse and stop, one frame each.
        for (int action = 0; action < 3; action++) {
            bridge(run).runAction(action);
        }
        Harness.idleFor(0);
        List<int[]> frames = brick.motorFrames();
        assertEquals(3, frames.size());
        assertArrayEquals(FORWARD, frames.get(0));
        assertArrayEquals(REVERSE, frames.get(1));
        assertArrayEquals(STOP, frames.get(2));
    }

    @Test
    public void programmerTileRunsAProgrammeInOrderThenStops() {
        MpfBrick brick = new MpfBrick(1);
        MainActivity main = Harness.main(9);
        connect(main, brick);
        WebViewMpfActivity programmer = openTile(main, R.string.model_programmer, WebViewMpfActivity.class);
        assertTrue(page(programmer).startsWith("file:///android_asset/txbot/programming.htm?"));
        bridge(programmer).runAction(0);
        // The 1000 ms idles give each step of the programme time to send before the next one
        // starts.
        Harness.idleFor(1000);
        bridge(programmer).runAction(1);
        Harness.idleFor(1000);
        bridge(programmer).runAction(2);
        Harness.idleFor(0);
        List<int[]> frames = brick.motorFrames();
        assertArrayEquals(FORWARD, frames.get(0));
        assertArrayEquals(REVERSE, frames.get(1));
        assertArrayEquals(STOP, frames.get(2));
    }

    @Test
    public void actionWithNoBrickStartsAConnectionAndSendsNothing() {
        MpfBrick brick = new MpfBrick(1);
        WebViewMpfActivity run = openTile(Harness.main(9), R.string.model_run, WebViewMpfActivity.class);
        bridge(run).runAction(0);
        Harness.idleFor(0);
        // With no brick connected, an action starts an LE scan rather than sending anything.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        brick.advertise();
        // The advertisement leads to a connection attempt. Still no frame is sent, and the brick's
        // version 1 is recorded in the application.
        Harness.waitUntil(() -> SendingCodeUtils.getInstance().isConnecting());
        assertTrue(brick.motorFrames().isEmpty());
        assertEquals(1, app().getMpfBrickVersion());
    }

    @Test
    public void version2BrickTakesDsSpeedOnAAndEveryValueNegated() {
        MpfBrick brick = new MpfBrick(2);
        MainActivity main = Harness.main(9);
        connect(main, brick);
        // sendMpfCode is called statically with the code text, without going through a tile.
        WebViewMpfActivity.sendMpfCode(main, "50&0&-30&80");
        // In a byte, -175 wraps to 81 and -225 to 31, which is what the frame holds.
        assertArrayEquals(new int[]{-20, -128, (byte) -175, (byte) -225}, brick.motorFrames().get(0));
    }

    @Test
    public void otherRobotsScreensWriteTheirCodesThroughTheBleService() {
        CBrick brick = new CBrick("qunyu_7", "20:16:05:11:00:07");
        MainActivity main = Harness.main(7);
        app().startService(new Intent(app(), BluetoothLeServiceNew.class).setAction(BluetoothLeServiceNew.ACTION_CONNECT)
                .putExtra(BluetoothLeServiceNew.EXTRA_DEVICE_ADDRESS, brick.getAddress()));
        Harness.waitUntil(brick::isConnected);
        WebViewMpfActivity run = openTile(main, R.string.model_run, WebViewCbrickNewActivity.class);
        // For robot 7 the run action writes the text code through the BLE service instead of a
        // motor frame.
        bridge(run).runAction(0);
        Harness.idleFor(0);
        assertEquals(List.of("80&80&2"), brick.receivedText());
    }
}
