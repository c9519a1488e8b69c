/*
 * Shows the about-us screen with its feedback, agreement and privacy links and, when the host
 * settings activity reports debug status, a developer console that sends typed commands to the
 * Bluetooth LE service and prints the data it broadcasts back. onAttach registers a receiver and
 * asks the service for the connected-device state, and the replies keep ble_connected current.
 * Both send buttons go through connectBluetooth, which lets a send proceed only while connected;
 * otherwise it schedules a handler message that opens the device connection screen. Commands reach
 * the service as startService intents, and the receiver stays registered from onAttach until
 * onDetach.
 */
package robot.kidsblock.fdx.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;

import robot.kidsblock.fdx.BluetoothLeServiceNew;
import robot.kidsblock.fdx.DeviceMainBLEActivity;
import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.SettingsActivity;
import robot.kidsblock.fdx.WebViewComLandActivity;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

public class AboutUsFragment extends Fragment {
    private final static String TAG = "AboutUsFragment";
    /**
     * Set in onAttach and used by every listener, the receiver's sends and the handler; the cast
     * throws ClassCastException if the host is not a SettingsActivity.
     */
    private SettingsActivity mAct = null;

    private TextView send_btn;

    private TextView send_btn2;
    private TextView show_tips;
    private EditText input_code;
    private ScrollView scroll_area;

    private TextView show_console;
    private RelativeLayout user_agreement_layout;
    private RelativeLayout dev_layout;
    private BlueSendHandler mHandler;
    /**
     * Acts as the gate for console output: the receiver prints only when this is at least 3, it is
     * set to 3 only when debug status is on, and onDetach resets it to 0.
     */
    private int openDevCount = 0;
    /**
     * Starts false, so sends are blocked until a connected-devices broadcast reports true; a
     * connection-failed broadcast sets it back to false.
     */
    private boolean ble_connected = false;

    @Override
    public void onAttach(Activity activity) {
        mAct = (SettingsActivity) activity;
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");

        IntentFilter filter = new IntentFilter();
        filter.addAction(DEV_MODEL);
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");

        // Asks the service for the current connection state so that the receiver can fill in
        // ble_connected without waiting for a later change.
        Intent bleIntent = new Intent(mAct, BluetoothLeServiceNew.class);
        bleIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        mAct.startService(bleIntent);
        mAct.registerReceiver(receiver, filter);

    }

    @Override
    public void onDetach() {
        openDevCount = 0;
        // Pairs with the registration in onAttach, so the receiver only runs while the fragment is
        // attached.
        mAct.unregisterReceiver(receiver);
        Logger.d(TAG, "onDetach");
        super.onDetach();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container,
                false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onViewCreated");

        // A new handler is made on each view creation; it holds the fragment only weakly.
        mHandler = new BlueSendHandler(this);

        scroll_area = view.findViewById(R.id.scroll_area);
        input_code = view.findViewById(R.id.input_code);
        user_agreement_layout = view.findViewById(R.id.user_agreement_layout);
        dev_layout = view.findViewById(R.id.dev_layout);

        send_btn = view.findViewById(R.id.send_btn);
        send_btn2 = view.findViewById(R.id.send_btn2);

        show_tips = view.findViewById(R.id.show_tips);
        show_console = view.findViewById(R.id.show_console);

        show_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        send_btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When not connected, connectBluetooth has already scheduled the connection
                // screen, so the click sends nothing.
                if (connectBluetooth()) {
                    String stmp = input_code.getText().toString().trim();

                    // Blank or whitespace-only input is rejected with a toast before any parsing.
                    if (stmp == null || stmp.equals("")) {
                        Toast.makeText(mAct, R.string.input_code_invalidate, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    String mWriteMsg;
                    try {
                        // Decode the input as pairs of hex digits into characters
                        StringBuilder output = new StringBuilder(stmp.length() / 2);
                        // Each two-character pair is read as one base-16 value, so "4142" gives 65
                        // and 66, which is "AB"; an odd length makes charAt(i + 1) throw on the
                        // last character, and a non-hex digit throws NumberFormatException, and
                        // the catch below handles both.
                        for (int i = 0; i < stmp.length(); i += 2) {
                            String str = "" + stmp.charAt(i) + stmp.charAt(i + 1);
                            output.append((char) Integer.parseInt(str, 16));
                        }
                        mWriteMsg = output.toString();
                    } catch (Exception e) {
                        Toast.makeText(mAct, R.string.input_code_invalidate, Toast.LENGTH_SHORT)
                                .show();
                        input_code.setText("");
                        return;
                    }

                    writeBluetoothData(mWriteMsg);
                }
            }
        });

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectBluetooth()) {
                    String stmp = input_code.getText().toString().trim();

                    if (stmp == null || stmp.equals("")) {
                        Toast.makeText(mAct, R.string.input_code_invalidate, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // Unlike send_btn2, this button sends the trimmed text exactly as typed,
                    // without hex parsing.
                    writeBluetoothData(stmp);
                }
            }
        });

        // In debug status the tips and agreement rows are hidden, the developer layout is shown,
        // and openDevCount is raised to 3 so that incoming data is printed.
        if (mAct.getDebugStatus()) {
            show_tips.setVisibility(View.GONE);
            user_agreement_layout.setVisibility(View.GONE);
            dev_layout.setVisibility(View.VISIBLE);
            openDevCount = 3;
        }

        // Read once here and captured by the three link listeners; it falls back to the system
        // language and is passed to each page as its lang query parameter.
        String language = GlobalUtil.getStringSharedPreferences(mAct, "kids_robot_language", Locale.getDefault().getLanguage());

        TextView user_fankui = view.findViewById(R.id.user_fankui);
        TextView user_agreement = view.findViewById(R.id.user_agreement);
        TextView privacy_policy = view.findViewById(R.id.privacy_policy);

        user_fankui.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RobotApplication) mAct.getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(mAct, WebViewComLandActivity.class);

                intent.putExtra("loadUrl", "file:///android_asset/txbot/user_fankui_xdf.htm?lang=" + language);
                mAct.startActivity(intent);

            }
        });

        user_agreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RobotApplication) mAct.getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(mAct, WebViewComLandActivity.class);

                intent.putExtra("loadUrl", "file:///android_asset/txbot/user_agreement_xdf.htm?lang=" + language);
                mAct.startActivity(intent);
            }
        });

        privacy_policy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((RobotApplication) mAct.getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(mAct, WebViewComLandActivity.class);

                intent.putExtra("loadUrl", "file:///android_asset/txbot/privacy_policy_xdf.htm?lang=" + language);
                mAct.startActivity(intent);
            }
        });


    }

    private final static String DEV_MODEL = "com.example.bluetooth.le.ACTION_DATA_DEV";

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }else if (DEV_MODEL.equals(action)) {
                // Incoming data is dropped unless developer mode was enabled for this view.
                if (openDevCount < 3) {
                    return;
                }

                String mWriteMsg = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                // A missing extra is null and appears in the console as the text "null".
                show_console.append(mWriteMsg + "\n");
                // The scroll is posted so that it runs after the appended text has been laid out,
                // which lets fullScroll reach the real bottom.
                scroll_area.post(new Runnable() {
                    public void run() {
                        scroll_area.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

            } else if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                // A missing state extra counts as disconnected.
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);

            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            }
        }

    };

    public boolean connectBluetooth() {
        if (!ble_connected) {
            // Removing any pending message first means several blocked taps within 10 ms open the
            // connection screen only once.
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2, 10);
            return false;
        }

        return true;
    }

    public void writeBluetoothData(String mWriteMsg) {
        // The write is handed to the service without waiting; nothing here confirms that it was
        // delivered.
        Intent cIntent = new Intent(mAct, BluetoothLeServiceNew.class);
        cIntent.setAction("command.write.data");
        cIntent.putExtra("mWriteMsg", mWriteMsg);
        mAct.startService(cIntent);
    }

    private static class BlueSendHandler extends Handler {
        /**
         * The weak reference keeps a queued message from holding the fragment in memory.
         */
        private final WeakReference<AboutUsFragment> mTarget;

        BlueSendHandler(AboutUsFragment target) {
            mTarget = new WeakReference<AboutUsFragment>(target);
        }

        @Override
        public void handleMessage(Message msg) {

            Activity act = mTarget.get().mAct;

            // 2 重连
            if (act != null && !act.isFinishing() && msg.what == 2) {
                // Message 2 opens the device connection screen, but only while the host activity
                // exists and is not finishing.
                Intent intent = new Intent(act, DeviceMainBLEActivity.class);
                act.startActivity(intent);
            }
        }

    }

}
