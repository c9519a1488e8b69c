/*
 * A settings screen whose one content area shows one fragment at a time. onCreate puts About us
 * there on a fresh start. Each tab click plays the click sound and replaces the shown fragment
 * with a newly built one. getDebugStatus reads the application's developer flag.
 */
package robot.kidsblock.fdx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.smarx.notchlib.NotchScreenManager;

import robot.kidsblock.fdx.fragment.AboutUsFragment;
import robot.kidsblock.fdx.fragment.CheckUpdateFragment;
import robot.kidsblock.fdx.fragment.DevelopModelFragment;

/**
 * The settings tile's screen: an exit button and the tabs About us, Check update and Developer
 * mode, each showing its fragment.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.exit_btn).setOnClickListener(this);
        findViewById(R.id.tab_about).setOnClickListener(this);
        findViewById(R.id.tab_update).setOnClickListener(this);
        findViewById(R.id.tab_develop).setOnClickListener(this);
        // On recreation the fragment manager restores the shown fragment by itself; adding About
        // us again would replace the tab the user had open.
        if (savedInstanceState == null) {
            show(new AboutUsFragment());
        }
    }

    /**
     * True while developer mode is on.
     */
    public boolean getDebugStatus() {
        return ((RobotApplication) getApplication()).isDevOpen();
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment is shown. commit is applied later on the main thread,
        // not before this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        int id = v.getId();
        if (id == R.id.exit_btn) {
            finish();
        } else if (id == R.id.tab_about) {
            show(new AboutUsFragment());
        } else if (id == R.id.tab_update) {
            show(new CheckUpdateFragment());
        } else if (id == R.id.tab_develop) {
            show(new DevelopModelFragment());
        }
    }
}
