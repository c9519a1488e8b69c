/*
 * A menu screen for the AI tile: every button goes through the one onClick, which first plays the
 * click sound and then either closes this screen or starts one of four AI screens. Nothing is
 * passed to the started screens and no state is kept, so coming back from one of them shows this
 * menu unchanged.
 */
package robot.kidsblock.fdx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.smarx.notchlib.NotchScreenManager;

import robot.kidsblock.fdx.ai.AIEmotionActivity;
import robot.kidsblock.fdx.ai.AIGestureActivity;
import robot.kidsblock.fdx.ai.AsrAutoChatActivity;
import robot.kidsblock.fdx.ai.AsrControlActivity;

/**
 * The AI tile's screen: an exit button and the emotion, gesture, voice control and voice chat
 * entries.
 */
public class AIActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the notch helper to lay the window out into the display cutout; as in the settings
        // screen, this runs before setContentView.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_ai);
        findViewById(R.id.exit_btn).setOnClickListener(this);
        findViewById(R.id.ai_emotion).setOnClickListener(this);
        findViewById(R.id.ai_gesture).setOnClickListener(this);
        findViewById(R.id.ai_voice).setOnClickListener(this);
        findViewById(R.id.ai_chat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // Buttons are told apart by view id; an id not listed here still plays the click sound and
        // does nothing else.
        int id = v.getId();
        if (id == R.id.exit_btn) {
            finish();
        } else if (id == R.id.ai_emotion) {
            startActivity(new Intent(this, AIEmotionActivity.class));
        } else if (id == R.id.ai_gesture) {
            startActivity(new Intent(this, AIGestureActivity.class));
        } else if (id == R.id.ai_voice) {
            startActivity(new Intent(this, AsrControlActivity.class));
        } else if (id == R.id.ai_chat) {
            startActivity(new Intent(this, AsrAutoChatActivity.class));
        }
    }
}
