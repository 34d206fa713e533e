/*
 * Adds a scroll listener on top of PagerSnapHelper's snapping. Each time the pager settles, the
 * listener asks the snap helper which child it centred. It then passes that child's adapter
 * position to the indicator's selectPage.
 */
package com.ixlavio.instaSave.Widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps an album's pager one child at a time and, once it rests, selects that child's dot.
 */
public class PagerIndicatorHelper extends PagerSnapHelper {

    private final OverflowPagerIndicatorView indicatorView;

    public PagerIndicatorHelper(OverflowPagerIndicatorView indicatorView) {
        this.indicatorView = indicatorView;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the settled state counts, so the dot changes once per swipe rather than
                // during the drag or the fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapView = findSnapView(recyclerView.getLayoutManager());
                    // findSnapView gives null when the layout manager has no child to snap to, as
                    // with an empty adapter, and the dot then stays as it was.
                    if (snapView != null) {
                        indicatorView.selectPage(recyclerView.getLayoutManager().getPosition(snapView));
                    }
                }
            }
        });
    }
}
