package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the carousel library: a horizontal
 * RecyclerView that snaps one item to its centre, reports the centred item and the start and end
 * of scrolls, and lets a transformer change items by their distance from the centre.
 */
public class DiscreteScrollView extends RecyclerView {
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final List<ScrollStateChangeListener> scrollStateChangeListeners = new ArrayList<>();
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private boolean slideOnFling = true;
    private int transitionTimeMillis = 150;
    private int currentPosition = NO_POSITION;
    private boolean reported = false;
    private int pendingPosition = NO_POSITION;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal only, and attrs are not read for orientation; the library uses its own layout
        // manager and takes orientation from dsv_orientation or setOrientation.
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView view, State state, int position) {
                LinearSmoothScroller scroller = new LinearSmoothScroller(view.getContext()) {
                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        return transitionTimeMillis;
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        };
        setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(this);
        // The first and last items get half the free width beside them, so that they can be centred.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull State state) {
                int position = parent.getChildAdapterPosition(view);
                int width = view.getLayoutParams().width > 0 ? view.getLayoutParams().width : view.getMeasuredWidth();
                int edge = Math.max((layoutManager.getWidth() - width) / 2, 0);
                outRect.left = position == 0 ? edge : 0;
                outRect.right = position == state.getItemCount() - 1 ? edge : 0;
            }
        });
        addOnScrollListener(new OnScrollListener() {
            private int lastState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // onScroll is never called here; the library calls it throughout a scroll with the
                // progress between the current and the next item.
                if (lastState == SCROLL_STATE_IDLE && newState != SCROLL_STATE_IDLE) {
                    ViewHolder holder = findViewHolderForAdapterPosition(currentPosition);
                    for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                        if (holder != null) {
                            listener.onScrollStart(holder, currentPosition);
                        }
                    }
                } else if (newState == SCROLL_STATE_IDLE) {
                    int position = centredPosition();
                    ViewHolder holder = findViewHolderForAdapterPosition(position);
                    for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                        if (holder != null) {
                            listener.onScrollEnd(holder, position);
                        }
                    }
                    notifyCurrentItem(position, true);
                }
                lastState = newState;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                transformItems();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View target = pendingPosition == NO_POSITION ? null : layoutManager.findViewByPosition(pendingPosition);
        if (target != null) {
            pendingPosition = NO_POSITION;
            int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, target);
            if (distance != null && distance[0] != 0) {
                scrollBy(distance[0], 0);
            }
        }
        transformItems();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            notifyCurrentItem(centredPosition(), false);
        }
    }

    private int centredPosition() {
        View centred = snapHelper.findSnapView(layoutManager);
        return centred == null ? NO_POSITION : getChildAdapterPosition(centred);
    }

    /**
     * Reports the centred item with its holder: at the end of every scroll, and after a layout
     * when it is new.
     */
    private void notifyCurrentItem(int position, boolean scrollEnded) {
        ViewHolder holder = position == NO_POSITION ? null : findViewHolderForAdapterPosition(position);
        if (holder == null || (!scrollEnded && position == currentPosition && reported)) {
            return;
        }
        currentPosition = position;
        reported = true;
        for (OnItemChangedListener listener : onItemChangedListeners) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    private void transformItems() {
        if (itemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCentre = (child.getLeft() + child.getRight()) / 2f;
            float width = Math.max(child.getWidth(), 1);
            itemTransformer.transformItem(child, (childCentre - centre) / width);
        }
    }

    /**
     * Centres the item once the items have their size.
     */
    @Override
    public void scrollToPosition(int position) {
        currentPosition = position;
        reported = false;
        pendingPosition = position;
        layoutManager.scrollToPosition(position);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (!slideOnFling && currentPosition != NO_POSITION && getAdapter() != null) {
            int next = Math.max(0, Math.min(getAdapter().getItemCount() - 1, currentPosition + Integer.signum(velocityX)));
            smoothScrollToPosition(next);
            return true;
        }
        return super.fling(velocityX, velocityY);
    }

    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
    }

    public void setItemTransitionTimeMillis(int millis) {
        transitionTimeMillis = millis;
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        transformItems();
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateChangeListeners.add(listener);
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@NonNull T currentItemHolder, int adapterPosition);

        void onScrollEnd(@NonNull T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
