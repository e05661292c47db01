package com.ralmevel.niskaapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Produces a span count sensible for the screen width.
     * If the recyclerview has no width yet, the span count is derived again
     * once its layout is known.
     */
    protected final int computeSpanCount(int origSpanCount) {
        final RecyclerView view = recyclerView.get();
        if (view == null) {
            return origSpanCount;
        } else if (view.getWidth() == 0) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(view));
            return origSpanCount;
        }

        final Context context = view.getContext();
        if (!ScreenUtils.isTablet(context)) {
            return origSpanCount;
        }

        final int recyclerViewWidth = view.getWidth();

        final int maxSpanCount = 9;
        final int width = ScreenUtils.getScreenWidth(context);
        // origSpanCount must be positive, or this division fails.
        final int avgPreferredItemWidth = width / origSpanCount;
        int bestSpanCount = origSpanCount;
        int bestSpanCountDelta = Integer.MAX_VALUE;
        int previousDelta = Integer.MAX_VALUE;
        // Tries at most 9 counts starting at origSpanCount, and stops once the delta grows again.
        // Example: screen 1200, recycler 1800, orig 3 gives a preferred width of 400. The widths
        // 600, 450, 360 and 300 give deltas 200, 50, 40 and 100, so the result is 5.
        for (int spanCount = origSpanCount; spanCount < origSpanCount + maxSpanCount; ++spanCount) {
            final int currentItemWidth = recyclerViewWidth / spanCount;
            final int currentItemWidthDelta = Math.abs(currentItemWidth - avgPreferredItemWidth);
            if (currentItemWidthDelta < bestSpanCountDelta) {
                bestSpanCountDelta = currentItemWidthDelta;
                bestSpanCount = spanCount;
                previousDelta = currentItemWidthDelta;
            } else {
                if (currentItemWidthDelta > previousDelta) {
                    break;
                } else {
                    previousDelta = currentItemWidthDelta;
                }
            }
        }
        return bestSpanCount;
    }

    /**
     * Save a weak reference to the recyclerview host
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before computeSpanCount, which reads the view's width through this reference.
        recyclerView = new WeakReference<>(view);
        // The derived count bypasses setSpanCount, so the next attach derives from the given count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Clear the weak reference to the recyclerview host
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Save the spanCount to re-derive
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so a later re-derivation starts from the count given, not from a derived one.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            final RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only for the first layout after
                // registration.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
