/*
 * Draws a row of dot images, one per item in an attached RecyclerView adapter, with the selected
 * dot red and at full size. With five or fewer items every dot stays visible, and only the newly
 * selected and previously selected dots change. With more items, a sliding window of dots is shown
 * and dots outside it are hidden, using animated bounds and fade transitions. attachToRecyclerView
 * must run before selectPage, since the dots are built from the adapter's count. onDataChanged
 * rebuilds them when that count differs from the cached one.
 */
package com.ixlavio.instaSave.Widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlavio.instaSave.R;

import java.util.Arrays;

public class OverflowPagerIndicatorView extends LinearLayout {

    /**
     * Adapter count from the last rebuild; onDataChanged compares against it to skip rebuilds when
     * only item contents change.
     */
    private int itemCount;
    private RecyclerView recyclerView;
    private int dotSize;
    private int dotSpacing;
    /**
     * Index of the highlighted dot, or -1 after a rebuild before any dot has been styled.
     */
    private int selectedIndex;
    private IndicatorDataObserver dataObserver;

    public OverflowPagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts 8dp and 2dp to whole pixels, for example 16px and 4px at density 2.0.
        dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
        dotSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        dataObserver = new IndicatorDataObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (recyclerView != null) {
            // Unregistering an observer that is not registered throws IllegalStateException, which
            // is ignored here.
            try {
                recyclerView.getAdapter().unregisterAdapterDataObserver(dataObserver);
            } catch (IllegalStateException ignored) {
            }
        }
        super.onDetachedFromWindow();
    }

    public void selectPage(int position) {
        // The threshold of five matches the one buildDots uses to choose each dot's starting
        // scale.
        if (itemCount > 5) {
            selectPageWindowed(position);
        } else {
            selectDot(position);
        }
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Requires the recycler to already have an adapter.
        this.recyclerView.getAdapter().registerAdapterDataObserver(dataObserver);
        rebuildDots();
    }

    void onDataChanged() {
        if (itemCount != recyclerView.getAdapter().getItemCount()) {
            rebuildDots();
        }
    }

    private void rebuildDots() {
        // Reset so selectDot does not try to restore a dot from the old set.
        selectedIndex = -1;
        itemCount = recyclerView.getAdapter().getItemCount();
        buildDots(dotSize, dotSpacing);
        // With 0 or 1 items no dots exist, so the null checks in setDotColor and setDotScale turn
        // this into a no-op apart from selectedIndex.
        selectPage(0);
    }

    private void selectDot(final int position) {
        if (selectedIndex != -1) {
            // The previous dot goes back to white at 0.8, the scale addDot gives dots when there
            // are five or fewer.
            setDotColor(getChildAt(selectedIndex), Color.WHITE);
            setDotScale(getChildAt(selectedIndex), 0.8F);
        }
        setDotColor(getChildAt(position), Color.RED);
        setDotScale(getChildAt(position), 1.0F);
        selectedIndex = position;
    }

    private void setDotColor(View view, int color) {
        if (view == null) {
            return;
        }
        ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // Shows a window of dots around the position, shrinking the ones near its edges
    private void selectPageWindowed(int position) {
        if (itemCount == 0) {
            return;
        }
        TransitionManager.beginDelayedTransition(this, new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds()).addTransition(new Fade()));
        final int maxDots = 5;
        // One slot per item plus a spare; a value of 0 means the dot is hidden.
        final float[] scales = new float[this.itemCount + 1];
        Arrays.fill(scales, 0.0F);
        // position - maxDots + (maxDots - 1) reduces to position - 1, so the window starts one dot
        // before the selection.
        int start = Math.max(0, position - maxDots + (maxDots - 1));
        int end;
        // Near the end the window is pinned to the last five dots; e.g. position 7 of 10 gives
        // start 6, end 11, so start becomes 5 and dots 5..9 end up scaled 0.4, 0.6, 1.0, 0.8, 0.8.
        if ((end = start + maxDots) > this.itemCount) {
            start = this.itemCount - maxDots;
            scales[this.itemCount - 1] = 0.8F;
            scales[this.itemCount - 2] = 0.8F;
        } else {
            if (end - 2 < this.itemCount) {
                // Away from the end the trailing edge tapers to 0.6 then 0.4; e.g. position 2 of
                // 10 shows dots 1..5 at 0.8, 1.0, 0.8, 0.6, 0.4.
                scales[end - 2] = 0.6F;
            }
            if (end - 1 < this.itemCount) {
                scales[end - 1] = 0.4F;
            }
        }
        for (int i = start; i < start + maxDots - 2; i++) {
            scales[i] = 0.8F;
        }
        // Past the fifth item the leading edge also tapers to 0.4 and 0.6; exactly at five, only
        // the first dot shrinks.
        if (position > maxDots) {
            scales[start] = 0.4F;
            scales[start + 1] = 0.6F;
        } else if (position == maxDots) {
            scales[start] = 0.6F;
        }
        scales[position] = 1.0F;

        applyDotScales(scales);
        selectedIndex = position;
    }

    private void applyDotScales(final float[] scales) {
        View dot;
        float dotScale;
        // Iterates itemCount, so it relies on buildDots having created one child per item.
        for (int i = 0; i < itemCount; i++) {
            dot = getChildAt(i);
            dotScale = scales[i];
            // Exact float comparison holds because scales only ever contains the literal constants
            // assigned in selectPageWindowed.
            if (dotScale == 0.0F) {
                dot.setVisibility(View.GONE);
            } else {
                if (dotScale == 1.0F) {
                    setDotColor(dot, Color.RED);
                } else {
                    setDotColor(dot, Color.WHITE);
                }
                dot.setVisibility(View.VISIBLE);
                setDotScale(dot, dotScale);
            }
        }
    }

    private void buildDots(int dotSize, int dotSpacing) {
        removeAllViews();
        // A single item gets no dots at all.
        if (itemCount <= 1) {
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            // With more than five items each dot starts at 0.4; otherwise each starts at 0.8.
            addDot(itemCount > 5, dotSize, dotSpacing);
        }
    }

    private void addDot(final boolean overflow, final int size, final int spacing) {
        final ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.dot);
        if (overflow) {
            setDotScale(imageView, 0.4F);
        } else {
            setDotScale(imageView, 0.8F);
        }
        // Each dot is a dotSize square with dotSpacing on both sides, so neighbouring dots sit
        // twice the spacing apart.
        final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
        params.leftMargin = spacing;
        params.rightMargin = spacing;
        addView(imageView, params);
    }

    private void setDotScale(@Nullable final View view, final float scale) {
        if (view == null) {
            return;
        }
        // Animates toward the scale instead of setting it at once, so changes from selectDot and
        // applyDotScales play out over time.
        view.animate().scaleX(scale).scaleY(scale);
    }
}
