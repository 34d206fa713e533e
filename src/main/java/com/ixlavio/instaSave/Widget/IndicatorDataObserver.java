/*
 * Forwards changes, insertions and removals in the adapter to the indicator's onDataChanged,
 * dropping the positions and counts. Item changes and moves keep the base class's empty handling,
 * since neither alters the number of items.
 */
package com.ixlavio.instaSave.Widget;

import android.support.v7.widget.RecyclerView;

/**
 * Tells the indicator of every change in its pager's adapter.
 */
class IndicatorDataObserver extends RecyclerView.AdapterDataObserver {

    private final OverflowPagerIndicatorView indicatorView;

    IndicatorDataObserver(OverflowPagerIndicatorView indicatorView) {
        this.indicatorView = indicatorView;
    }

    @Override
    public void onChanged() {
        indicatorView.onDataChanged();
    }

    /**
     * The start and count are ignored. The indicator learns only that its data changed.
     */
    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        indicatorView.onDataChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        indicatorView.onDataChanged();
    }
}
