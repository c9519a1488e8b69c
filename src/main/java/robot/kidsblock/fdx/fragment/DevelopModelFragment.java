/*
 * Provides a switch for developer mode that is stored in shared preferences and mirrored into the
 * application object. onViewCreated loads the stored value and applies it, and each tap flips it
 * and applies it again. setState is the single place that updates the button look, the tip text,
 * the application flag and the stored preference together.
 */
package robot.kidsblock.fdx.fragment;

import android.app.Activity;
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
import robot.kidsblock.fdx.utils.GlobalUtil;

public class DevelopModelFragment extends Fragment {
    private final static String TAG = "DevelopModelFragment";
    private SettingsActivity mAct = null;
    private TextView develop_model_btn;
    private TextView develop_model_btn_tips;
    /**
     * Only the value 1 means on; any other stored value is shown and treated as off.
     */
    private int develop_model_control = 0;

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
        View view = inflater.inflate(R.layout.fragment_develop_model_manage,
                container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onViewCreated");

        develop_model_btn = view.findViewById(R.id.develop_model_btn);
        develop_model_btn_tips = view
                .findViewById(R.id.develop_model_btn_tips);

        // Defaults to 0 (off) when no preference is stored yet.
        develop_model_control = GlobalUtil.getIntSharedPreferences(
                mAct.getApplication(), "develop_model_control", 0);

        // Applying the loaded state also pushes it into the application and writes it back, so the
        // application flag matches storage as soon as the view exists.
        setState();

        develop_model_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Flips between 1 and 0; an unexpected stored value such as 5 becomes 1 on the
                // first tap.
                develop_model_control = develop_model_control == 1 ? 0 : 1;
                ((RobotApplication) mAct.getApplication())
                        .playAudio("click.mp3");
                setState();

            }
        });

    }

    /**
     * Keeps the view, the application's developer flag and the stored preference in step; it needs
     * develop_model_btn and develop_model_btn_tips to be bound first.
     */
    private void setState() {

        if (develop_model_control == 1) {
            develop_model_btn
                    .setBackgroundResource(R.drawable.toggle_button_open);
            develop_model_btn_tips.setText(R.string.btn_open);
            ((RobotApplication) mAct.getApplication()).setDevOpen(true);
        } else {
            develop_model_btn
                    .setBackgroundResource(R.drawable.toggle_button_close);
            develop_model_btn_tips.setText(R.string.btn_close);
            ((RobotApplication) mAct.getApplication()).setDevOpen(false);
        }
        // Writes the raw value, so a loaded value other than 0 or 1 is written back unchanged
        // until the first tap.
        GlobalUtil.setIntSharedPreferences(mAct.getApplication(),
                "develop_model_control", develop_model_control);
    }

}
