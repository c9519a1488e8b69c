package robot.kidsblock.fdx.view;

import android.support.v4.view.PagerAdapter;

/**
 * The adapter of a VerticalViewPager; PagerAdapter already holds its whole API.
 */
public abstract class VerticalPagerAdapter extends PagerAdapter {
}
