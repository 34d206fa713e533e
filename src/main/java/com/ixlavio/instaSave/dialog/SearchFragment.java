/*
 * Shows profile groups in a four-column grid and filters them by a search string. A host attaches
 * queryListener to a SearchView. Each non-empty query starts a SearchTask that runs searchProfiles
 * off the main thread and swaps the result into the adapter, while an empty query swaps back the
 * default group cursor. Nothing happens until onViewCreated has set database and resultsAdapter.
 */
package com.ixlavio.instaSave.dialog;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.adapter.ProfileAdapter;
import com.ixlavio.instaSave.data.DownloadsDatabase;

public class SearchFragment extends Fragment {

    /**
     * Null until onViewCreated; the listener checks it before doing anything.
     */
    private DownloadsDatabase database;
    private ProfileAdapter resultsAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        database = InstaOfflineApplication.getInstance().getDatabase();

        // setup recycler view
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        resultsAdapter = new ProfileAdapter(getContext(), database.queryProfileGroups(), true);
        recyclerView.setAdapter(resultsAdapter);
    }

    @Override
    public void onDestroyView() {
        // The results' cursor is closed and their adapter detached, which releases its receiver.
        resultsAdapter.changeCursor(null);
        ((RecyclerView) getView().findViewById(R.id.recyclerView)).setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Asynchronous Task for searching profiles
     */
    public class SearchTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            // Runs on a worker thread and uses only the first parameter as the search text.
            return queryCursor(params);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Runs on the main thread, where the adapter swap has to happen.
            applyCursor(result);
        }

        protected Cursor queryCursor(String... params) {
            return database.searchProfiles(params[0]);
        }

        protected void applyCursor(Cursor result) {
            super.onPostExecute(result);
            if (resultsAdapter != null) {
                // null means the cursor was not changed
                if (resultsAdapter.swapCursor(result) == null) {
                    Log.e("swapCursor", "not changed");
                }
            }
        }

    }

    /**
     * Public and final so a host can attach it to its SearchView; it reads the fragment's fields
     * at call time.
     */
    public final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            Log.d("Search_query", query);
            if (query.length() > 0 && database != null) {
                // execute() uses AsyncTask's default serial executor, so tasks finish in the order
                // they started and the newest query's cursor is applied last.
                new SearchTask().execute(query);
            } else if (database != null) {
                // restore cursor with default search result
                resultsAdapter.swapCursor(database.queryProfileGroups());
            }
            // Returning false leaves the SearchView's own handling of the submit in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every keystroke starts a new search task, once onViewCreated has set database.
            if (newText.length() > 0 && database != null) {
                new SearchTask().execute(newText);
            } else if (database != null) {
                // Clearing the text restores the unfiltered profile groups directly on the main
                // thread, without a task.
                resultsAdapter.swapCursor(database.queryProfileGroups());
            }
            // False tells the SearchView to apply its default behaviour as well.
            return false;
        }
    };
}
