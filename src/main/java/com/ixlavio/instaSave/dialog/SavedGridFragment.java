/*
 * Shows saved stories from the database in a two-column grid. The adapter receives the stories
 * cursor in onViewCreated, and onDestroyView empties and detaches it again, so each view creation
 * opens one fresh cursor.
 */
package com.ixlavio.instaSave.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.adapter.StoriesAdapter;
import com.ixlavio.instaSave.data.DownloadsDatabase;

public class SavedGridFragment extends Fragment {

    private long selectedId = -1L;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DownloadsDatabase database = InstaOfflineApplication.getInstance().getDatabase();

        // setup RecyclerView and adapter
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter content
        // changes, since its size depends only on the parent.
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the stories cursor from here until changeCursor(null) in
        // onDestroyView.
        recyclerView.setAdapter(new StoriesAdapter(getContext(), database.queryStories()));


    }

    /**
     * Called while getView() still returns the inflated layout, which the lookup below needs; the
     * cast holds because onViewCreated always installs a StoriesAdapter.
     */
    @Override
    public void onDestroyView() {
        // The stories cursor is closed and the adapter detached, which releases its receiver.
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        ((StoriesAdapter) recyclerView.getAdapter()).changeCursor(null);
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }
}
