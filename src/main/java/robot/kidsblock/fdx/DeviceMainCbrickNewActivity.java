/*
 * Reuses the whole BLE device screen flow and changes only the discovery screen it opens.
 */
package robot.kidsblock.fdx;

import android.app.Activity;

/**
 * The device screen of the new CBrick (robot 7), which searches with its own discovery screen.
 */
public class DeviceMainCbrickNewActivity extends DeviceMainBLEActivity {
    @Override
    protected Class<? extends Activity> getDiscoveryActivity() {
        return DeviceDiscoveryCbrickNewActivity.class;
    }
}
