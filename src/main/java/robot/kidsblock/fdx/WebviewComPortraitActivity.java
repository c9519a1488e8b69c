/*
 * Reuses the landscape web screen's setup and, only when the intent asks for it, shows the exit
 * button and makes it play the click sound and close the screen.
 */
package robot.kidsblock.fdx;

import android.os.Bundle;
import android.view.View;

/**
 * The portrait web page (the 3D model); "show_small_back" 1 shows a small back button.
 */
public class WebviewComPortraitActivity extends WebViewComLandActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so the button is left untouched.
        if (getIntent().getIntExtra("show_small_back", 0) == 1) {
            View back = findViewById(R.id.exit_btn);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    finish();
                }
            });
        }
    }
}
