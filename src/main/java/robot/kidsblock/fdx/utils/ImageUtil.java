/*
 * Draws a row of page-indicator dots as plain Views with oval GradientDrawable backgrounds.
 */
package robot.kidsblock.fdx.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class ImageUtil {
    /**
     * Fills the container with one round dot a page, the current page's dot in selectedColor.
     */
    public static void DrawPageIndicator(LinearLayout container, int pageIndex, int sumPage,
                                         int regularColor, int selectedColor) {
        // Clearing the container first means each call redraws the whole row rather than appending
        // to it.
        container.removeAllViews();
        // Each dot is 8 dp with 4 dp on every side, so dot centres sit 16 dp apart.
        int size = GlobalUtil.dp2px(container.getContext(), 8f);
        int margin = GlobalUtil.dp2px(container.getContext(), 4f);
        // A sumPage of zero or less leaves the container empty. A pageIndex outside 0..sumPage-1
        // marks no dot as selected.
        for (int i = 0; i < sumPage; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == pageIndex ? selectedColor : regularColor);
            View view = new View(container.getContext());
            view.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            container.addView(view, params);
        }
    }
}
