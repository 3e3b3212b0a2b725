package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that uses column width and view width for span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the layout manager does not keep a detached RecyclerView alive. After detach
     * it is empty, and calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * This field has no initializer on purpose. The super constructor's setSpanCount call fills
     * it, and an initializer would reset it to 0 afterwards.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This also runs with calculated counts, so later recalculations start from the last
        // result rather than the constructor value.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        final int spanCountCalculated = calculateSpanCount(spanCount);
        setSpanCount(spanCountCalculated);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Watches for the completion of view layout to set span count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. The listener removes itself so
            // that each registration fires once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                calculateSpanCount(spanCount));
        }
    }

    /**
     * spanCount must be at least 1, since it is used as a divisor.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return spanCount;
        final int viewWidth = recyclerView.getWidth();
        if (viewWidth == 0) {
            // Recycler view has not yet completed layout.
            // Double-check and correct the span count on completion of layout.
            recyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            // tablet: stretch the columns evenly
            final int columnWidthGoal = DisplayUtils.getScreenWidth(context) / spanCount;
            // attempt to find the span value that will get closest to this
            // column width goal
            int prevColumnWidthDiff = Integer.MAX_VALUE;
            int optimalSpanCount = spanCount;
            int optimalColumnWidthDiff = Integer.MAX_VALUE;
            // Only counts from spanCount to spanCount + 8 are tried, so the result never falls
            // below spanCount. The loop stops once the difference grows. For example, with screen
            // 1200 and spanCount 3 the goal is 400. On a 1000-wide view, 3 columns give 333 (off
            // by 67) and 4 give 250 (off by 150), so 3 is returned.
            for (int i = 0; i < 9; i++) {
                final int spanCountCalculated = spanCount + i;
                final int widthCalculated = viewWidth / spanCountCalculated;
                final int currentColumnWidthDiff = Math.abs(widthCalculated - columnWidthGoal);
                if (currentColumnWidthDiff < optimalColumnWidthDiff) {
                    // setting a new optimal value
                    optimalSpanCount = spanCountCalculated;
                    optimalColumnWidthDiff = currentColumnWidthDiff;
                }
                else if (currentColumnWidthDiff > prevColumnWidthDiff) {
                    // not improved from last iteration so no need to continue
                    return optimalSpanCount;
                }
                prevColumnWidthDiff = currentColumnWidthDiff;
            }
            return optimalSpanCount;
        }
        // phone: keep requested spanCount
        return spanCount;
    }
}
