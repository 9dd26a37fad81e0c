package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * When adaptive columns are on, it picks the span count whose column width is nearest the theme's
 * base column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A one-shot listener. It removes itself first so later layout passes do not run it again.
     * Below JELLY_BEAN only the older removal name exists.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View v = this.recyclerView;
            ViewTreeObserver obs = v.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeGlobalOnLayoutListener(this);
            } else {
                obs.removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        };
    }


    /**
     * Holds the last value given to setSpanCount. An adaptive recompute does not change it, so it
     * stays the base on the next attach.
     */
    protected int spanCount;

    /**
     * Weak, so a detached view is not kept alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * baseSpanCount must be positive. Detached or zero width returns it unchanged. Example: base
     * grid 1000 with base 2 gives a 500 column. At width 1600, spans 2, 3 and 4 give differences
     * of 300, 33 and 100. The difference rises at 4, so the search stops and returns 3.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        int retval = baseSpanCount;
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView != null) {
            // If getWidth is still returning 0, then set a global layout listener that sets the span count in the
            // layout manager after the recycler view's actual dimensions are determined.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ColumnGridLayoutManager.SpanCountUpdater(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (ThemeUtils.useAdaptiveColumns(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    int baseColumnWidth = ThemeUtils.getBaseGridWidth(context) / baseSpanCount;
                    int narrowestWidthDifference = Integer.MAX_VALUE;
                    int previousWidthDifference = Integer.MAX_VALUE;
                    // try nine span counts starting at baseSpanCount, stopping once the difference grows again
                    for (int givenSpanCount = baseSpanCount; givenSpanCount < (baseSpanCount + 9); givenSpanCount++) {
                        int calculatedColumnWidth = recyclerViewWidth / givenSpanCount;
                        int thisWidthDifference = Math.abs(calculatedColumnWidth - baseColumnWidth);
                        if (thisWidthDifference < narrowestWidthDifference) {
                            narrowestWidthDifference = thisWidthDifference;
                            retval = givenSpanCount;
                        } else if (thisWidthDifference > previousWidthDifference) {
                            break;
                        }
                        previousWidthDifference = thisWidthDifference;
                    }
                } else {
                    recyclerView.getWidth();
                }
            }
        }
        return retval;

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The width may still be 0 here, in which case the listener applies the count after
        // layout.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
