/*
 * A SearchView that keeps the query-text and close listeners it is given, so the query listener
 * can be read back, and that also calls the close listener whenever the action view collapses.
 */
package com.ixlavio.instaSave.Widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

public class BaseSearchView extends SearchView {

    private OnQueryTextListener mOnQueryChangeListener;
    private OnCloseListener mOnCloseListener;

    public BaseSearchView(Context context) {
        super(context);
    }

    public BaseSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSearchView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onActionViewCollapsed() {
        super.onActionViewCollapsed();
        /** On collapse, call the close listener*/
        if (mOnCloseListener != null)
            mOnCloseListener.onClose();
    }

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        super.setOnCloseListener(listener);
        // Kept so onActionViewCollapsed can call the same listener after collapse.
        mOnCloseListener = listener;
    }

    @Override
    public void setOnQueryTextListener(OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener);
        // Stored only so getOnQueryChangeListener can hand it back to callers.
        mOnQueryChangeListener = listener;
    }

    public OnQueryTextListener getOnQueryChangeListener() {
        return mOnQueryChangeListener;
    }
}
