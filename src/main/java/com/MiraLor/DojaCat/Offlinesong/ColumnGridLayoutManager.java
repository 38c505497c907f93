/*
 * A grid layout manager that, on large screens, raises the requested column count so each column's
 * width in the RecyclerView comes closest to the screen width divided by the requested count. The
 * requested count stays in spanCount, while only the superclass receives the computed count. The
 * count is recomputed when the manager is attached and, if the view has no width yet, once more
 * after the next global layout.
 */
package com.MiraLor.DojaCat.Offlinesong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly, so the manager does not keep a RecyclerView alive. It is empty while detached,
     * and computeSpanCount then returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Example: requested 3 on a 1200 px screen gives a 400 px target. In a 1600 px view, 3 columns
     * give 533 (diff 133) and 4 give 400 (diff 0). 5 give 320 (diff 80, worse than the previous
     * 0), so the loop stops and returns 4.
     */
    protected final int computeSpanCount(int desiredColumns) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return desiredColumns;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known.
            recyclerView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(
                                new ColumnLayoutListener(recyclerView));
            return desiredColumns;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int avgWidthPerImage = ScreenUtils.getScreenWidth(context) / desiredColumns;
            int previousDiff = Integer.MAX_VALUE;
            int bestDiff = Integer.MAX_VALUE;
            int numColumns = desiredColumns;
            // Tries at most nine counts, from the requested count up to eight more, stopping as
            // soon as the difference grows.
            for (int factor = 0; factor < 9; factor++) {
                int columns = desiredColumns + factor;
                int colWidth = recyclerWidth / columns;
                int diff = Math.abs(colWidth - avgWidthPerImage);
                if (diff < bestDiff) {
                    numColumns = columns;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return numColumns;
        } else {
            return desiredColumns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The computed count goes to super, so spanCount keeps the requested count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions need
            // the deprecated name; the listener removes itself so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls super so that spanCount keeps the requested count for later recomputation.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
