package did.chicapps.christomlin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count is recalculated from the RecyclerView width on tablets when it is
 * attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so a detached view can be collected. When it is empty, calculateSpanCount returns its
     * input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Not laid out yet: recalculate once the layout is done.
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself on the first layout, so each zero-width call
            // recalculates once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnGridLayoutManager.GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        int spanCountResult = spanCount;

        if (DisplayUtils.isTablet(context)) {
            // Automatically set number of columns on tablets.
            // Set number of columns based off the list item width
            final int itemWidth = DisplayUtils.getLargestScreenDimension(context) / spanCount;
            // Get the RecyclerView width.
            int width = recyclerView.getWidth();
            // Find the column count that puts our list item width as close to the itemWidth as possible,
            // stopping once the difference starts growing again.
            int closestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Counts from 1 to spanCount + 8 are tried, so a view narrower than the largest
            // screen dimension gets fewer columns. spanCount must be above 0.
            for (int i = 1; i < spanCount + 9; i ++) {
                int colWidth = width / i;
                int diff = Math.abs(colWidth - itemWidth);
                if (diff < closestDiff) {
                    spanCountResult = i;
                    closestDiff = diff;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
        }

        return spanCountResult;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the last applied count, which setSpanCount mirrors into the field.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @TargetApi(16)
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Uses the outer manager's count and applies the result to whichever GridLayoutManager
            // the view holds now.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
