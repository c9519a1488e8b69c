/*
 * Robolectric tests of CBrick devices across the app's Bluetooth screens. The helpers search from
 * a device screen, choose the first result, and wait for the connection, or connect directly
 * through BluetoothLeServiceNew. The tests cover sending text and hex from the settings console,
 * the name a second search shows, which brick robot 7 connects, the power window of
 * FloatWindowService, and shutting the service. Each CBrick advertises under a name and address,
 * records the text it receives, and can send text back.
 */
package robot.kidsblock.fdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static robot.kidsblock.fdx.Harness.app;
import static robot.kidsblock.fdx.Harness.string;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import robot.kidsblock.fdx.floatingview.FloatWindowService;
import robot.kidsblock.fdx.utils.GlobalUtil;
import standin.CBrick;

@RunWith(RobolectricTestRunner.class)
public class CbrickTest extends RobotTest {

    /**
     * Builds a fresh row view from the adapter for that position and reads the text of the view
     * with that id.
     */
    private static String itemText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Searches from the device screen, picks the first device found and connects it. */
    private static <T extends Activity> ListView searchAndChoose(DeviceMainBLEActivity deviceMain, Class<T> discovery, CBrick brick) {
        deviceMain.findViewById(R.id.search_btn).performClick();
        // The search button starts discovery for a result. The request is captured so the
        // discovery screen can be built from the same intent and its answer fed back.
        ShadowActivity.IntentForResult request = shadowOf(deviceMain).getNextStartedActivityForResult();
        T search = Robolectric.buildActivity(discovery, request.intent).setup().get();
        assertTrue(((TextView) search.findViewById(R.id.scan_tips)).getText().length() > 0);
        // Scan results come on a Bluetooth thread.
        Thread scan = new Thread(brick::advertise);
        scan.start();
        try {
            // Joining makes sure the advertisement has been reported before the main looper runs
            // the scan results.
            scan.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Harness.idleFor(0);
        // Once a result arrives, the scanning tips are hidden.
        assertEquals(View.GONE, search.findViewById(R.id.scan_tips).getVisibility());
        ListView list = search.findViewById(R.id.list_discovery);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(search.isFinishing());
        // The discovery screen's result intent is delivered to the device screen by hand, and that
        // delivery starts the connection.
        shadowOf(deviceMain).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        Harness.waitUntil(brick::isConnected);
        // Idling after the connection runs the UI updates it posted, such as the state text.
        Harness.idleFor(0);
        return list;
    }

    private static SettingsActivity console() {
        // These three settings put SettingsActivity into the state that the console tests use.
        GlobalUtil.setIntSharedPreferences(app(), "develop_model_control", 1);
        app().setDevOpen(true);
        app().setRobot_select_index(9);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Harness.idleFor(0);
        return settings;
    }

    private static void send(SettingsActivity settings, String text, int button) {
        ((TextView) settings.findViewById(R.id.input_code)).setText(text);
        settings.findViewById(button).performClick();
        // The 20 ms idle lets the work posted by the send run.
        Harness.idleFor(20);
    }

    @Test
    public void consoleConnectsAChosenCbrickThenSendsTextAndHexAndShowsWhatItSays() {
        CBrick brick = new CBrick("CBrick_01", "20:16:05:11:00:01");
        SettingsActivity settings = console();
        // Sending while nothing is connected opens DeviceMainBLEActivity, which is started next.
        send(settings, "80&80&2", R.id.send_btn);
        DeviceMainBLEActivity deviceMain = Harness.startNext(DeviceMainBLEActivity.class);
        assertEquals(string(R.string.not_connected), ((TextView) deviceMain.findViewById(R.id.device_state)).getText().toString());
        ListView list = searchAndChoose(deviceMain, DeviceDiscoveryBLEActivity.class, brick);
        assertEquals("CBrick_01", itemText(list, 0, R.id.device_name));
        assertEquals("MAC: 20:16:05:11:00:01", itemText(list, 0, R.id.device_address));
        assertEquals(string(R.string.connected_to, "CBrick_01"), ((TextView) deviceMain.findViewById(R.id.device_state)).getText().toString());

        send(settings, "80&80&2", R.id.send_btn);
        // The second button sends hex: 0x48 and 0x69 are the bytes of "Hi".
        send(settings, "4869", R.id.send_btn2);
        // Only the two sends made after the connection reach the brick. The first one, sent before
        // connecting, is absent.
        assertEquals(java.util.List.of("80&80&2", "Hi"), brick.receivedText());
        brick.send("T:25");
        Harness.idleFor(0);
        // Text from the brick is appended to the console with a trailing newline.
        assertEquals("T:25\n", ((TextView) settings.findViewById(R.id.show_console)).getText().toString());

        // Empty text and the non-hex "4G" are both rejected with the same toast, and nothing more
        // reaches the brick.
        send(settings, "", R.id.send_btn);
        assertEquals(string(R.string.input_code_invalidate), Harness.lastToast());
        send(settings, "4G", R.id.send_btn2);
        assertEquals(string(R.string.input_code_invalidate), Harness.lastToast());
        assertEquals(2, brick.receivedText().size());
    }

    @Test
    public void secondSearchShowsTheSavedNickname() {
        CBrick brick = new CBrick("CBrick_01", "20:16:05:11:00:01");
        app().setRobot_select_index(9);
        searchAndChoose(Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get(), DeviceDiscoveryBLEActivity.class, brick);
        // Renaming the device after the first connection shows that the list keeps the name saved
        // at that connection.
        shadowOf(brick.device()).setName("CBrick_renamed");
        DeviceMainBLEActivity again = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get();
        again.findViewById(R.id.search_btn).performClick();
        DeviceDiscoveryBLEActivity search = Robolectric.buildActivity(DeviceDiscoveryBLEActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        // Unlike in searchAndChoose, this advertisement is made on the test thread.
        brick.advertise();
        Harness.idleFor(0);
        assertEquals("CBrick_01", itemText(search.findViewById(R.id.list_discovery), 0, R.id.device_name));
    }

    @Test
    public void robot7FindsAQunyuBrickAndConnectsIt() {
        CBrick other = new CBrick("CBrick_02", "20:16:05:11:00:02");
        CBrick brick = new CBrick("qunyu_7", "20:16:05:11:00:07");
        // Robot index 7 opens the Cbrick-new device and discovery screens.
        Harness.main(7).findViewById(R.id.btn_bluethooth).performClick();
        DeviceMainCbrickNewActivity deviceMain = Harness.startNext(DeviceMainCbrickNewActivity.class);
        other.advertise();
        ListView list = searchAndChoose(deviceMain, DeviceDiscoveryCbrickNewActivity.class, brick);
        // Two bricks advertise, yet the list holds one row, and only the chosen brick ends up
        // connected.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(brick.isConnected());
        assertFalse(other.isConnected());
    }

    private static CBrick connectedBrick(String name) {
        CBrick brick = new CBrick(name, "20:16:05:11:00:01");
        // Connects by sending ACTION_CONNECT with the address straight to the service, skipping
        // the search screens.
        app().startService(new Intent(app(), BluetoothLeServiceNew.class).setAction(BluetoothLeServiceNew.ACTION_CONNECT)
                .putExtra(BluetoothLeServiceNew.EXTRA_DEVICE_ADDRESS, brick.getAddress()));
        Harness.waitUntil(brick::isConnected);
        return brick;
    }

    @Test
    public void robot1sPowerWindowShowsTheBricksPowerWhileTheAppIsInFront() {
        org.robolectric.android.controller.ActivityController<MainActivity> main = Harness.mainController(1);
        app().startService(new Intent(app(), FloatWindowService.class));
        Harness.idleFor(0);
        assertTrue(app().isFloatServiceOpen());
        CBrick brick = connectedBrick("CBrick_01");
        // A power report from the brick goes through the service's broadcast to the window's first
        // row.
        brick.send("POWER:00,0,V1,400");
        Harness.idleFor(0);
        assertEquals("71%", ((TextView) Harness.windowView(R.id.percent0)).getText().toString());
        // Tapped, then dragged: the window follows the finger.
        View window = Harness.windowView(R.id.small_window_layout);
        Harness.touch(window, MotionEvent.ACTION_DOWN, 10, 10);
        Harness.touch(window, MotionEvent.ACTION_UP, 10, 10);
        // After a tap, a drag moves the window, and the helper returns its new position.
        assertArrayEquals(new int[]{50, 30}, Harness.drag(window));
        // Stopping MainActivity brings the count of started activities to zero, so the window is
        // removed and its views can no longer be found.
        main.pause().stop();
        assertEquals(null, Harness.windowView(R.id.percent0));
    }

    @Test
    public void shutServiceLeavesTheDeviceDisconnected() {
        CBrick brick = connectedBrick("CBrick_01");
        // ACTION_SHUT sent to the running service leaves the brick disconnected.
        app().startService(new Intent(app(), BluetoothLeServiceNew.class).setAction(BluetoothLeServiceNew.ACTION_SHUT));
        Harness.idleFor(0);
        assertFalse(brick.isConnected());
    }
}
