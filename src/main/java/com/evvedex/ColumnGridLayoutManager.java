package com.evvedex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, raises the span count so column width stays near what the
 * requested count would give across the full screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept locally for calculateSpanCount. The computed count goes only to the base class, so
        // this keeps the requested count and every recalculation starts from it.
        this.spanCount = spanCount;
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // Width is 0 before the first layout, so a one-shot listener redoes the calculation once
        // the view has been measured.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWidthListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context)) {
            // Tries spanCount through spanCount + 8. The count only grows, so columns only get
            // narrower.
            final int attempts = 9;
            final int containerWidth = recyclerView.getWidth();
            final int screenWidth = DisplayUtils.getScreenWidth(context);
            // Example: screen 1200, span 3 gives a target of 400. With a container of 1600, span 3
            // gives 533, span 4 gives 400 (disparity 0), and span 5 gives 320, which is worse, so
            // the result is 4.
            final int columnWidthTarget = screenWidth / spanCount;
            int prevDisparity = Integer.MAX_VALUE;
            int lowestDisparity = Integer.MAX_VALUE;
            int closestSpanCount = spanCount;

            // Increase span count until column width is closest to target, up to a maximum number of attempts
            for (int j = 0; j < attempts; j++) {
                final int candidateSpanCount = spanCount + j;
                final int columnWidth = containerWidth / candidateSpanCount;
                final int disparity = Math.abs(columnWidth - columnWidthTarget);

                if (disparity < lowestDisparity) {
                    // Keep track of closest span to target column width
                    lowestDisparity = disparity;
                    closestSpanCount = candidateSpanCount;
                } else if (disparity > prevDisparity) {
                    // Disparity has just started to worsen, so use the closest span count found so far
                    break;
                }

                prevDisparity = disparity;
            }

            spanCount = closestSpanCount;
        } else {
            // Other devices keep the requested span count
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow (RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        int spanCount = calculateSpanCount(this.spanCount);
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so a detached view is not held and calculateSpanCount returns the given count
        // unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class LayoutWidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutWidthListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before API 16 the removal method has the older name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The listener is removed before changing the span, so it runs only once. This
            // manager's computed count bypasses its own setSpanCount, as in onAttachedToWindow.
            if (layoutManager == ColumnGridLayoutManager.this) {
                ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
            } else {
                layoutManager.setSpanCount(calculateSpanCount(spanCount));
            }
        }
    }

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
}
