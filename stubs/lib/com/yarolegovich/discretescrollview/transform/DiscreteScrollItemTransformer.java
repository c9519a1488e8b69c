package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Stand-in for the carousel library: changes an item by its
 * distance from the centre, in item widths (0 is centred, -1 and 1 its neighbours).
 */
public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
