/*
 * Grid layout manager that, on large screens, raises the column count so that each column in the
 * list comes close to the width a column would have if the base count split the whole screen. The
 * count set by callers is kept as the base in spanCount, and the computed count goes straight to
 * the parent class. The computation needs the view's width, so it runs on attach and, if the view
 * is not yet measured, again on its first layout pass.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * One-shot listener: removes itself on the first layout pass, then recomputes once the width
     * is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            remove(recyclerView, SpanCountUpdater.this);
            // The base count stays in spanCount, so each pass computes from it.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Weak, so the manager does not keep the view alive; null while detached, which makes
     * computeSpanCount return the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerRef = new WeakReference<>(view);
        // The parent setter is called directly, so the computed value does not replace the base
        // count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Tries counts from the base up to base plus 8, keeps the one whose column width is closest to
     * screen width divided by base, and stops once the gap grows. Example: base 2, screen 1200,
     * view 1800 gives a target of 600; 2 gives a gap of 300, 3 a gap of 0, 4 a gap of 150, so the
     * result is 3.
     */
    protected final int computeSpanCount(int spanCount){
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null){
            return spanCount;
        }

        /**
         * If RecyclerView with dimen 0 is passed,
         * just start listening for global layout change and return the passed in span count
         */
        if (recyclerView.getWidth() == 0){
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (!ScreenUtils.isLargeScreen(context)){
            return spanCount;
        }
        final int container_width = recyclerView.getWidth();
        final int column_width = ScreenUtils.getScreenWidth(context) / spanCount;

        int result = spanCount;
        int prev_delta = Integer.MAX_VALUE;
        int min_delta = Integer.MAX_VALUE;

        for (int i=spanCount; i<spanCount+9; i++) {
            final int c_width = container_width / i;
            final int delta = Math.abs(c_width - column_width);
            if (delta < min_delta) {
                result = i;
                min_delta = delta;
            }else if(delta > prev_delta){ // past the local minimum
                break;
            }
            prev_delta = delta;
        }

        return result;
    }

    protected static final void remove(RecyclerView recyclerView, SpanCountUpdater listener){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
