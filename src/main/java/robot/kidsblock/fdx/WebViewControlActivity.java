package robot.kidsblock.fdx;

/**
 * The Run, Programmer and servo screens of robots 0, 1 and 2: the MPF screen, with codes written through BluetoothLeServiceNew.
 */
public class WebViewControlActivity extends WebViewMpfActivity {
}
