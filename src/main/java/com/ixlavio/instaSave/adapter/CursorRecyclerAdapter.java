/*
 * Feeds a RecyclerView from a database cursor whose rows must carry an "_id" column, and lets the
 * list be filtered through CursorFilter. The cursor, its "_id" column index and a dataValid flag
 * are shared state. setCursor sets them up at construction, swapCursor or changeCursor replace
 * them, and the two inner observers update them when the cursor reports changes. Position-based
 * binding moves the cursor to the row and then calls the abstract cursor-based onBindViewHolder
 * that subclasses implement.
 */
package com.ixlavio.instaSave.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.FilterOwner{

    /**
     * False when there is no cursor or after the cursor reported invalidation; while false the
     * adapter reports zero items.
     */
    private boolean dataValid;
    private Cursor cursor;
    /**
     * Index of the "_id" column in the current cursor, or -1 when there is no cursor.
     */
    private int rowIdColumn;
    private DataSetObserver dataSetObserver;
    private FilterQueryProvider filterQueryProvider;
    private CursorRecyclerAdapter.CursorContentObserver contentObserver;
    private CursorFilter cursorFilter;

    public CursorRecyclerAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    void setCursor(Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        this.dataValid = cursorPresent;
        // getColumnIndexOrThrow makes a cursor without an "_id" column fail here with an exception
        // rather than later in getItemId.
        this.rowIdColumn = cursorPresent?cursor.getColumnIndexOrThrow("_id"):-1;
        this.contentObserver = new CursorContentObserver();
        this.dataSetObserver = new CursorRecyclerAdapter.CursorDataSetObserver();
        if (cursorPresent) {
            if (this.contentObserver != null) {
                cursor.registerContentObserver(this.contentObserver);
            }

            if (this.dataSetObserver != null) {
                cursor.registerDataSetObserver(this.dataSetObserver);
            }
        }
    }

    /**
     * Throws rather than binding stale data if the cursor is invalid or cannot reach the row;
     * otherwise the cursor is left positioned at that row for the subclass.
     */
    public void onBindViewHolder(VH holder, int position) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!this.cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            this.onBindViewHolder(holder, this.cursor);
        }
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    public long getItemId(int position) {
        if (this.dataValid && this.cursor != null) {
            // A row the cursor cannot move to yields id 0.
            return this.cursor.moveToPosition(position)?this.cursor.getLong(this.rowIdColumn):0L;
        } else {
            return 0L;
        }
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Unlike swapCursor, this closes the replaced cursor, so callers must not keep using it
     * afterwards.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns the replaced cursor unclosed, or null when the same cursor is passed again, in which
     * case nothing changes and no notification is sent.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == this.cursor) {
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            // The rows shown so far, counted before the cursor changes.
            int oldCount = this.getItemCount();
            // Observers move from the old cursor to the new one so that only the current cursor
            // can notify this adapter.
            if (oldCursor != null) {
                if (this.contentObserver != null) {
                    this.cursor.unregisterContentObserver(this.contentObserver);
                }

                if (this.dataSetObserver != null) {
                    this.cursor.unregisterDataSetObserver(this.dataSetObserver);
                }
            }

            this.cursor = newCursor;
            if (newCursor != null) {
                if (this.contentObserver != null) {
                    newCursor.registerContentObserver(this.contentObserver);
                }

                if (this.dataSetObserver != null) {
                    newCursor.registerDataSetObserver(this.dataSetObserver);
                }

                this.rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                this.notifyDataSetChanged();
            } else {
                this.rowIdColumn = -1;
                this.dataValid = false;
                // With no new cursor, every previously shown row is reported removed; for example,
                // five rows shown before gives notifyItemRangeRemoved(0, 5).
                this.notifyItemRangeRemoved(0, oldCount);
            }

            return oldCursor;
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Without a FilterQueryProvider the constraint is ignored and the current cursor is
        // returned, which CursorFilter then leaves in place.
        return filterQueryProvider != null ? filterQueryProvider.runQuery(constraint) : cursor;
    }

    @Override
    public Filter getFilter() {
        if (cursorFilter == null) {
            cursorFilter = new CursorFilter(this);
        }
        return cursorFilter;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    /**
     * Hook called by the content observer when the cursor's underlying data changes; it does
     * nothing unless a subclass overrides it.
     */
    protected void onContentChanged() {
    }

    private class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            // The no-argument Handler ties change callbacks to the looper of the thread that
            // creates this observer.
            super(new Handler());
        }

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            CursorRecyclerAdapter.this.onContentChanged();
        }
    }

    private class CursorDataSetObserver extends DataSetObserver {
        private CursorDataSetObserver() {
        }

        public void onChanged() {
            CursorRecyclerAdapter.this.dataValid = true;
            CursorRecyclerAdapter.this.notifyDataSetChanged();
        }

        /**
         * The count is taken before dataValid is cleared, since getItemCount returns 0 once the
         * flag is false.
         */
        public void onInvalidated() {
            int count = CursorRecyclerAdapter.this.getItemCount();
            CursorRecyclerAdapter.this.dataValid = false;
            CursorRecyclerAdapter.this.notifyItemRangeRemoved(0, count);
        }
    }
}
