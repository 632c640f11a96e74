/*
 * Grid layout manager that chooses its column count from the RecyclerView's width when attached.
 * If the view has no width yet, a one-shot global layout listener repeats the choice after layout.
 * The spanCount field tracks the last count passed to setSpanCount and serves as the base for each
 * choice.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the span count (base to base + 8) whose column width is closest to the screen width divided by the base span count.
    protected final int computeSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // An unmeasured view would give width 0 and nothing to compare, so the base count is
            // kept until after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return baseSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.useAdaptiveColumns(context)) {
                int width = recyclerView.getWidth();
                int targetColumnWidth = ScreenUtils.getScreenWidth(context) / baseSpanCount;
                int step = 0;
                int bestDiff = Integer.MAX_VALUE;
                int bestSpanCount = baseSpanCount;
                int previousDiff = Integer.MAX_VALUE;

                while (step < 9) {
                    int candidate = baseSpanCount + step;
                    int diff = Math.abs(width / candidate - targetColumnWidth);
                    if (diff < bestDiff) {
                        bestSpanCount = candidate;
                        bestDiff = diff;
                    } else if (diff > previousDiff) {
                        return bestSpanCount;
                    }

                    ++step;
                    previousDiff = diff;
                }

                return bestSpanCount;
            } else {
                return baseSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored weakly so this manager does not keep a detached view alive.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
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

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed first so it runs once; the older method name applies below
            // Jelly Bean.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
