/*
 * Shows all saved posts as a vertical list, backed by an InstaListAdapter over a cursor that puts
 * a one-row header ahead of the database results. onViewCreated builds the RecyclerView, the
 * merged cursor and the adapter, and registers a receiver for com.InstaPlayer.Delete. On each
 * delete that receiver rebuilds the merged cursor, filtered by the adapter's selected profile when
 * there is one, and swaps it in. onDestroyView unregisters the receiver and detaches the adapter,
 * so each view creation is paired with one teardown.
 */
package com.ixlavio.instaSave.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.adapter.InstaListAdapter;
import com.ixlavio.instaSave.data.DownloadsDatabase;

public class MainListFragment extends Fragment {


    /**
     * Kept as a field so onDestroyView can detach the adapter without looking the view up again.
     */
    private RecyclerView recyclerView;
    private InstaListAdapter listAdapter;
    private BroadcastReceiver deleteReceiver;



    public MainListFragment() {
        super();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DownloadsDatabase database = InstaOfflineApplication.getInstance().getDatabase();

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // Up to 30 scrolled-off rows are kept bound, so scrolling back to them does not rebind.
        recyclerView.setItemViewCacheSize(30);


        // A one-row cursor ahead of the query results, so the adapter sees an extra row at
        // position 0 and data row n sits at position n + 1.
        MatrixCursor header = new MatrixCursor(new String[]{"_id", "profile_id", "display_url", "video_url", "is_video", "title", "profile_pic_url", "username", "location", "share_url", "date", "has_children"});
        header.addRow(new Object[]{-1, -2, "display_url", "video_url", 0, "title", "profile_pic_url", "username", "location", "share_url", 123456, 0});


        Cursor dataCursor = database.queryByFilter(DownloadsDatabase.MediaFilter.ALL);

        MergeCursor merge = new MergeCursor(new Cursor[]{header, dataCursor});


        // Passes false where MainGridFragment passes true for its grid.
        listAdapter = new InstaListAdapter(getContext(), merge, false);
        listAdapter.setRepository(database);
        // The adapter also gets the RecyclerView it is shown in, which it may use directly.
        listAdapter.setRecyclerView(recyclerView);


        recyclerView.setAdapter(listAdapter);


        //reset adapter on notify, until onDestroyView
        getContext().registerReceiver(deleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Rebuilds the header and data together so the header stays at position 0 after
                // every delete.
                if (listAdapter != null) {
                    MatrixCursor header = new MatrixCursor(new String[]{"_id", "profile_id", "display_url", "video_url", "is_video", "title", "profile_pic_url", "username", "location", "share_url", "date", "has_children"});
                    header.addRow(new Object[]{-1, -2, "display_url", "video_url", 0, "title", "profile_pic_url", "username", "location", "share_url", 123456, 0});
                    // A selected profile id of -1 means none is selected, so all media are
                    // queried; otherwise only that profile's rows.
                    MergeCursor merge = new MergeCursor(new Cursor[]{header, listAdapter.getSelectedProfileId() != -1 ? database.queryByProfile(listAdapter.getSelectedProfileId()) : database.queryByFilter(DownloadsDatabase.MediaFilter.ALL)});
                    listAdapter.swapCursor(merge);
                }

            }
        }, new IntentFilter("com.InstaPlayer.Delete"));


    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver in onViewCreated, so later delete broadcasts no longer
        // reach this adapter.
        getContext().unregisterReceiver(deleteReceiver);
        // The list's cursor is closed and its adapter detached, which releases the adapter's own
        // receiver.
        listAdapter.changeCursor(null);
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }


}
