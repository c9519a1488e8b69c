/*
 * Shows a swipeable carousel of help topics for the robot model chosen in the application, and
 * opens the matching help video when the centered card is tapped. onCreate picks a background from
 * the screen's aspect ratio, builds the topic list from the model index held by RobotApplication,
 * and hands it to a DiscreteScrollView through the inner adapter. The scroll callbacks and each
 * card's click handler all read or write centerDataPos, the adapter position of the card in the
 * middle. Tapping a side card only scrolls it to the middle; tapping the middle card starts
 * WebViewComLandActivity with that topic's video address.
 */
package robot.kidsblock.fdx;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsblock.fdx.log.Logger;

/**
 * The activity is itself the scroll-state and item-change listener, so its callbacks receive the
 * adapter's ViewHolder and can recolor a card's title directly.
 */
public class UserInstructionActivity extends AppCompatActivity implements DiscreteScrollView.ScrollStateChangeListener<UserInstructionActivity.MyAdapter.ViewHolder>,
        DiscreteScrollView.OnItemChangedListener<UserInstructionActivity.MyAdapter.ViewHolder>{

    private final static String TAG = "UserInstructionActivity";
    /**
     * Model indices 8 and 9 build their video URLs from the second base below; every other listed
     * index uses this one.
     */
    private static final String APP_HELP_VIDEO_BASE_URL = "http://video-cdn.example/upgrade/kidsrobot/app_help_video/";
    private static final String APP_HELP_VIDEO_BASE_URL_2 = "http://video-mirror.example/upgrade/kidsrobot/app_help_video/";
    private DiscreteScrollView discreteScrollView;
    private List<InstructionItem> instructionItems;
    /**
     * Starts at 1, so the second topic is centered when the screen opens. Each card's click
     * handler compares its own position with this value to choose between scrolling and playing.
     */
    private int centerDataPos = 1;

    /**
     * One help topic: a string resource for the title, a drawable for the card image and the full
     * video URL handed to the player page.
     */
    class InstructionItem {

        private int title;
        private int imgResId;
        private String playUrl;

        public InstructionItem(int title, int imgResId, String playUrl) {
            this.title = title;
            this.imgResId = imgResId;
            this.playUrl = playUrl;
        }

        public int getTitle() {
            return title;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public int getImgResId() {
            return imgResId;
        }

        public void setImgResId(int imgResId) {
            this.imgResId = imgResId;
        }

        public String getPlayUrl() {
            return playUrl;
        }

        public void setPlayUrl(String playUrl) {
            this.playUrl = playUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_user_instruction);

        // Lets the layout extend into a display cutout. The notch query only logs whether one
        // exists and changes nothing on screen.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;// 屏幕宽度（像素）
        int height = dm.heightPixels;// 屏幕高度（像素）
        // Rounds height/width to two decimals with US symbols, so the decimal point parses back as
        // a float in any locale. For example, 1080/1920 = 0.5625 becomes "0.56", while 768/1024 =
        // 0.75 stays "0.75".
        String resultStr = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format((float)height/width);
        float realProption = Float.parseFloat(resultStr);
        Log.d(TAG, "height/width=" + realProption);
        // Screens at least 0.6 as tall as they are wide use the alternate background, so 0.75
        // switches it and 0.56 keeps the layout's default. A ratio of 0.596 rounds to 0.60 and
        // also switches.
        if(realProption >= 0.6) {
            findViewById(R.id.user_instruction_bg).setBackgroundResource(R.drawable.new_com_bg43);
        }

        // The model index selects how many topics are shown and which base URL is used. Each video
        // URL is base + topic prefix + index + ".mp4", so index 6 gives base +
        // "sensor_problem_6.mp4".
        int robot_select_index = ((RobotApplication)getApplication()).getRobot_select_index();
        if(robot_select_index == 1 || robot_select_index == 6 || robot_select_index == 7) {
            // Uses double-brace initialization, an anonymous ArrayList subclass whose initializer
            // adds the items. It can read robot_select_index because that local variable is never
            // reassigned.
            instructionItems = new ArrayList<InstructionItem>(){{
                add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "app_use_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "cbrick_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "program_problem_" + robot_select_index + ".mp4"));
                // Index 1 skips the remote-control topic and gets six cards, while indices 6 and 7
                // get seven.
                if(robot_select_index != 1) {
                    add(new InstructionItem(R.string.new_scroll_com_remote_control_problem, R.drawable.new_com_scroll_item_img,
                            APP_HELP_VIDEO_BASE_URL + "remote_control_problem_" + robot_select_index + ".mp4"));
                }
                add(new InstructionItem(R.string.new_scroll_com_item_sensor_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "sensor_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_tracking_car_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "tracking_car_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "other_problem_" + robot_select_index + ".mp4"));
            }};
        } else if(robot_select_index == 0 || robot_select_index == 2) {
            instructionItems = new ArrayList<InstructionItem>(){{
                add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "app_use_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "cbrick_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "program_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_sensor_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "sensor_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "other_problem_" + robot_select_index + ".mp4"));
            }};
        } else if(robot_select_index == 8 || robot_select_index == 9) {
            // Only three topics here, all taken from the second base URL.
            instructionItems = new ArrayList<InstructionItem>(){{
                add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL_2 + "app_use_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL_2 + "cbrick_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL_2 + "program_problem_" + robot_select_index + ".mp4"));
            }};
        } else if(robot_select_index == 3 || robot_select_index == 4) {
            instructionItems = new ArrayList<InstructionItem>(){{
                add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "app_use_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "cbrick_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "program_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_remote_control_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "remote_control_problem_" + robot_select_index + ".mp4"));
                add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                        APP_HELP_VIDEO_BASE_URL + "other_problem_" + robot_select_index + ".mp4"));
            }};
        }

        Log.i(TAG , "onCreate, instructionItems size="+ instructionItems.size());

        discreteScrollView = findViewById(R.id.discrete_scrollView);
        discreteScrollView.setSlideOnFling(true);
        discreteScrollView.setAdapter(new MyAdapter(instructionItems));
        discreteScrollView.addOnItemChangedListener(this);
        discreteScrollView.addScrollStateChangeListener(this);
        // Every branch above adds at least three topics, so position 1 exists whenever one of them
        // ran.
        discreteScrollView.scrollToPosition(centerDataPos);
        discreteScrollView.setItemTransitionTimeMillis(150);
        // The middle card is drawn at full size, and cards shrink toward 70% as they move away
        // from it.
        discreteScrollView.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.7f)
                .build());

        ImageButton exit_btn = findViewById(R.id.exit_btn);
        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication)getApplication()).playAudio("click.mp3");
                finish();
            }
        });

    }

    /**
     * When a drag begins, the card that was centered turns its title white; onCurrentItemChanged
     * highlights the new middle card once the scroll settles.
     */
    @Override
    public void onScrollStart(@NonNull UserInstructionActivity.MyAdapter.ViewHolder currentDataHolder, int currentDataPosition) {
        Logger.d(TAG, "onScrollStart, position=" + currentDataPosition);
        currentDataHolder.textView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Nothing to do at scroll end or while scrolling. Highlighting and centerDataPos are handled
     * by onScrollStart and onCurrentItemChanged alone.
     */
    @Override
    public void onScrollEnd(@NonNull UserInstructionActivity.MyAdapter.ViewHolder currentDataHolder, int currentDataPosition) {

    }

    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable UserInstructionActivity.MyAdapter.ViewHolder currentHolder, @Nullable UserInstructionActivity.MyAdapter.ViewHolder newHolder) {

    }

    /**
     * A null holder is skipped, which leaves both the highlight and centerDataPos unchanged.
     */
    @Override
    public void onCurrentItemChanged(@Nullable UserInstructionActivity.MyAdapter.ViewHolder viewHolder, int adapterPosition) {
        if(viewHolder != null) {
            Logger.d(TAG, "onCurrentItemChanged, position="+ adapterPosition);
            viewHolder.textView.setTextColor(getResources().getColor(R.color.use_and_help_text_select));
            centerDataPos= adapterPosition;
        }
    }

    /**
     * Binds each topic's title and image into the item layout. It also keeps the RecyclerView it
     * is attached to, so a tapped card can scroll itself to the middle.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<InstructionItem> data;
        private RecyclerView parentRecycler;

        public MyAdapter(List<InstructionItem> data) {
            this.data = data;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // parentRecycler is set here when the adapter is attached to the scroll view, before
            // any card can be clicked.
            parentRecycler = recyclerView;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_instruction_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UserInstructionActivity.MyAdapter.ViewHolder holder, int position) {
            holder.textView.setText(data.get(position).getTitle());
            holder.imageView.setImageResource(data.get(position).getImgResId());
        }

        /**
         * The count comes straight from the list built in onCreate: three to seven topics
         * depending on the model index.
         */
        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private ImageView imageView;
            private TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.item_image);
                textView = itemView.findViewById(R.id.item_name);
                // Only the inner container view reacts to taps, not the whole item view.
                itemView.findViewById(R.id.container).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {

                ((RobotApplication)getApplication()).playAudio("click.mp3");
                // For example, with centerDataPos at 1, tapping card 3 records 3 and scrolls to
                // it; tapping card 3 again opens its video.
                if(centerDataPos == getAdapterPosition()) {
                    Log.i(TAG, "item click, position=getAdapterPosition()=" + getAdapterPosition() + ", open video");
                    Intent videoIntent = new Intent(UserInstructionActivity.this, WebViewComLandActivity.class);
                    videoIntent.putExtra("isUsingH5Video", true);
                    // Loads the bundled HTML player page with the topic's full video URL appended
                    // as the playUrl query value. The URL is read through centerDataPos, which
                    // equals this card's position in this branch.
                    videoIntent.putExtra("loadUrl", "file:///android_asset/txbot/h5_player.htm" + "?playUrl=" + data.get(centerDataPos).getPlayUrl());
                    startActivity(videoIntent);
                } else {
                    Log.i(TAG, "item click, position=" + getAdapterPosition());
                    // Recorded before the smooth scroll finishes, so a second tap on the same card
                    // during the animation already plays its video.
                    centerDataPos = getAdapterPosition();
                    parentRecycler.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }
    }

    /**
     * The lifecycle hooks below only call the superclass and log; no state is saved or released
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "On onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
