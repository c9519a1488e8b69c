package robot.kidsblock.fdx;

/**
 * The Run and Programmer screens of robots 6 and 7: the MPF screen, with codes written through BluetoothLeServiceNew.
 */
public class WebViewCbrickNewActivity extends WebViewMpfActivity {
}
