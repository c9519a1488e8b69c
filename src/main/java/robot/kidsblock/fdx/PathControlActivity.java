package robot.kidsblock.fdx;

/**
 * The Path tile of robot 0; it opens on the programming page: the MPF screen, with codes written through BluetoothLeServiceNew.
 */
public class PathControlActivity extends WebViewMpfActivity {
}
