/*
 * Adapts Android's Filter to an owner that supplies cursors. performFiltering runs the owner's
 * query off the UI thread and wraps the cursor and its row count. publishResults then hands any
 * new non-null cursor back to the owner's changeCursor on the UI thread.
 */
package com.ixlavio.instaSave.adapter;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    CursorFilter.FilterOwner owner;

    CursorFilter(CursorFilter.FilterOwner owner) {
        this.owner = owner;
    }

    @Override
    public CharSequence convertResultToString(Object object) {
        return owner.convertToString((Cursor)object);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = owner.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = owner.getCursor();
        // A null result or the cursor already held is ignored, so changeCursor never closes the
        // cursor currently in use.
        if (results.values != null && results.values != oldCursor) {
            owner.changeCursor((Cursor)results.values);
        }
    }

    interface FilterOwner {
        Cursor getCursor();
        Cursor runQuery(CharSequence sequence);
        void changeCursor(Cursor cursor);
        CharSequence convertToString(Cursor cursor);
    }
}
