package robot.kidsblock.fdx;

/**
 * The Python tile's screen; it opens on the programming page: the MPF screen, with codes written through BluetoothLeServiceNew.
 */
public class WebViewPythonEditorActivity extends WebViewMpfActivity {
}
