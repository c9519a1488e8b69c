/*
 * Shows the courses held by the application in a horizontally snapping carousel and opens the
 * centered course's video in a web view. onCreate reads the display language and the last centered
 * position from shared preferences, takes the course list from the application, and registers this
 * activity as the carousel's item-changed and scroll-state listener. centerDataPos is the shared
 * state: the item-changed callback and the card click handler write it, the click handler compares
 * against it to choose between scrolling and opening the video, and onStop saves it so the next
 * launch restores the same card.
 */
package robot.kidsblock.fdx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import robot.kidsblock.fdx.entity.Course;
import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

public class CourseListActivity extends AppCompatActivity implements DiscreteScrollView.ScrollStateChangeListener<CourseListActivity.MyAdapter.ViewHolder>,
        DiscreteScrollView.OnItemChangedListener<CourseListActivity.MyAdapter.ViewHolder> {
    private static final String TAG = "CourseListActivity";

    private DiscreteScrollView discreteScrollView;
    /**
     * Index of the card currently at the center; defaults to 1 when no "open_course_data_pos"
     * preference has been stored yet.
     */
    private int centerDataPos = 1;

    /**
     * Only the exact value "zh" makes the adapter show Chinese names; any other value, including a
     * device-locale fallback such as "en", shows English names.
     */
    private String kids_robot_language = "zh";

    private List<Course> courseList = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_course_list);
        
        NotchScreenManager.getInstance().setDisplayInNotch(this);
		NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                	
                }
            }
        });
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		// Height divided by width is rounded to two decimals with US symbols so that parseFloat
		// always sees a dot separator; for example, 1080 by 1920 gives 0.5625, which is formatted
		// as "0.56".
		float new_ratio = Float.parseFloat(decimalFormat.format(height / (float) width));
		Log.d(TAG, "height/width=" + new_ratio);
		// A 1536 by 2048 screen gives 0.75 and gets the alternate background, while 0.56 keeps the
		// background from the layout.
		if (new_ratio >= 0.6) {
			findViewById(R.id.user_instruction_bg).setBackgroundResource(R.drawable.new_com_bg43);
		}
		
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                CourseListActivity.this.finish();
            }
        });

        // When no preference is stored, the device locale's language code is used.
        kids_robot_language = GlobalUtil.getStringSharedPreferences(CourseListActivity.this, "kids_robot_language", Locale.getDefault().getLanguage());
        centerDataPos = GlobalUtil.getIntSharedPreferences(getApplication(), "open_course_data_pos", 1);

        courseList = ((RobotApplication)getApplication()).getCourseList();
        Log.i(TAG, "onCreate, courseList size=" + (courseList == null ? 0 : courseList.size()));
        // With a null or empty list the carousel is never set up and discreteScrollView stays
        // null; only the toast is shown.
        if (courseList != null && courseList.size() != 0) {
            discreteScrollView = findViewById(R.id.discrete_scrollView);
            discreteScrollView.setSlideOnFling(true);

            discreteScrollView.setAdapter(new MyAdapter(courseList));

            discreteScrollView.addOnItemChangedListener(this);
            discreteScrollView.addScrollStateChangeListener(this);
            // Restores the saved center before the transition time and scale transformer are
            // applied.
            discreteScrollView.scrollToPosition(centerDataPos);
            discreteScrollView.setItemTransitionTimeMillis(150);
            // The centered card is drawn at full size and its neighbours shrink to as little as
            // 70%.
            discreteScrollView.setItemTransformer(new ScaleTransformer.Builder().setMaxScale(1.0F).setMinScale(0.7F).build());

        } else {
            Toast.makeText(this, getResources().getString(R.string.model_3d_url_unfound), Toast.LENGTH_LONG).show();
        }

    }
    
    protected void onRestart(){
    	super.onRestart();
    }
    
    protected void onStop(){
    	super.onStop();
    	// Saved on every stop, so reopening the screen centers the same course.
    	GlobalUtil.setIntSharedPreferences(getApplication(), "open_course_data_pos", centerDataPos);

        Log.i(TAG, "On onStop");
    }

    protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy");
	}

    public void onScroll(float scrollPosition, int currentPosition, int newPosition, CourseListActivity.MyAdapter.ViewHolder currentHolder, CourseListActivity.MyAdapter.ViewHolder newCurrent) {
    }

    /**
     * Fires when a card settles at the center: its title gets the highlight color and its position
     * becomes centerDataPos.
     */
    public void onCurrentItemChanged(CourseListActivity.MyAdapter.ViewHolder holder, int position) {
        if(holder != null) {
            Logger.d(TAG, "onCurrentItemChanged, position=" + position);
            holder.textView.setTextColor(getResources().getColor(R.color.use_and_help_text_select));
            centerDataPos = position;
        }
    }

    /**
     * When a scroll starts, the current center's title reverts to white, so only a settled center
     * card keeps the highlight.
     */
    public void onScrollStart(CourseListActivity.MyAdapter.ViewHolder holder, int position) {
        Logger.d(TAG, "onScrollStart, position=" + position);
        holder.textView.setTextColor(getResources().getColor(R.color.white));
    }

    public void onScrollEnd(CourseListActivity.MyAdapter.ViewHolder holder, int position) {
    }

    /**
     * Binds Course entries to carousel cards and keeps the attached RecyclerView so a card click
     * can scroll it.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<Course> data;
        private RecyclerView parentRecycler;

        public MyAdapter(List<Course> data) {
            this.data = data;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // ViewHolder.onClick needs this reference to smooth-scroll a side card to the center.
            parentRecycler = recyclerView;
        }

        public CourseListActivity.MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_instruction_item, parent, false));
        }

        public void onBindViewHolder(CourseListActivity.MyAdapter.ViewHolder holder, int position) {
            if (kids_robot_language.equals("zh")) {
                holder.textView.setText(data.get(position).getName());
            } else {
                holder.textView.setText(data.get(position).getNameEng());
            }

            // Every card shows the same image; only the title differs between courses.
            holder.imageView.setImageResource(R.drawable.new_com_scroll_item_img);
        }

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
                // Long titles stay on one line and are cut with an ellipsis.
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setPadding(20, 0, 20, 0);
                itemView.findViewById(R.id.container).setOnClickListener(this);
            }

            public void onClick(View view) {
                ((RobotApplication)getApplication()).playAudio("click.mp3");
                // A tap on the centered card opens its video; a tap on any other card only brings
                // that card to the center.
                if (centerDataPos == getAdapterPosition()) {        //Click中间板块，播放视频
                    Log.i(TAG, "item click, position=getAdapterPosition()=" + getAdapterPosition() + ", open video");
                    Intent intent = new Intent(CourseListActivity.this, WebViewComLandActivity.class);
                    intent.putExtra("isUsingH5Video", true);
                    // The course URL is appended as the playUrl query value of the bundled player
                    // page.
                    intent.putExtra("loadUrl", "file:///android_asset/txbot/h5_player.htm?playUrl=" + data.get(centerDataPos).getUrl());
                    CourseListActivity.this.startActivity(intent);
                } else {
                    Log.i(TAG, "item click, position=" + getAdapterPosition());
                    // Set before the scroll starts, so a second tap on this card during the
                    // animation already opens its video; onCurrentItemChanged sets it again once
                    // the card settles.
                    centerDataPos = getAdapterPosition();
                    parentRecycler.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }
    }
}
