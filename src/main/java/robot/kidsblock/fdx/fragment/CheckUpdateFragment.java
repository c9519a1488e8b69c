/*
 * Shows the app's version and, when known, the main board version, and starts an upgrade check
 * when the button is tapped. All values are read once in onViewCreated; the main board version
 * comes from the application object and the app version from the package manager's record for this
 * package.
 */
package robot.kidsblock.fdx.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import robot.kidsblock.fdx.R;
import robot.kidsblock.fdx.RobotApplication;
import robot.kidsblock.fdx.SettingsActivity;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.upgrade.UpgradeUtil;
import robot.kidsblock.fdx.utils.GlobalUtil;

public class CheckUpdateFragment extends Fragment {
    private final static String TAG = "CheckUpdateFragment";
    private SettingsActivity mAct = null;

    @Override
    public void onAttach(Activity activity) {
        mAct = (SettingsActivity) activity;
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_update, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onViewCreated");

        TextView app_version = view.findViewById(R.id.app_version);
        TextView main_board_version = view.findViewById(R.id.main_board_version);

        // An empty main board version means none is known, and the line is hidden.
        String main_board_version_code = ((RobotApplication) mAct.getApplication()).getMainBoardVersion();
        if (!GlobalUtil.isEmpty(main_board_version_code)) {
            main_board_version.setVisibility(View.VISIBLE);
            main_board_version.setText(String.format(getResources().getString(R.string.main_board_version), main_board_version_code));
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift.
            main_board_version.setVisibility(View.INVISIBLE);
        }

        PackageManager manager = mAct.getPackageManager();
        PackageInfo info;
        try {
            // Flag 0 requests only the basic package info, which is enough to read versionName.
            info = manager.getPackageInfo(mAct.getPackageName(), 0);
            app_version.setText(String.format(getResources().getString(R.string.app_version), info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.btn_check_update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((RobotApplication) mAct.getApplication()).playAudio("click.mp3");

                // A fresh UpgradeUtil is built on each tap, so every press starts its own check.
                new UpgradeUtil(mAct, true).checkUpgrade();
            }
        });

    }

}
