/*
 * Shows saved posts in a three-column grid backed by an InstaListAdapter over a database cursor.
 * Without a "profile_id" argument it lists all media, with a one-row header cursor merged in front
 * and stretched over the whole width; with one it lists only that profile's media and switches the
 * adapter's header off. A receiver for com.InstaPlayer.Delete, registered in onViewCreated and
 * unregistered in onDestroyView, swaps in a freshly queried cursor each time a post is deleted.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.adapter.InstaListAdapter;
import com.ixlavio.instaSave.data.DownloadsDatabase;

public class MainGridFragment extends Fragment {

    private InstaListAdapter gridAdapter;
    private BroadcastReceiver deleteReceiver;

    /**
     * -1 means no profile was given, so the grid shows all media with a header; any other value
     * limits the grid to that profile.
     */
    private long profileId = -1;



    public MainGridFragment() {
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

        Bundle args = getArguments();
        if (args != null) {
            // A missing key also yields -1, falling back to the all-media grid.
            profileId = args.getLong("profile_id", -1);
        }


        DownloadsDatabase database = InstaOfflineApplication.getInstance().getDatabase();

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Three columns; the span lookup below returns 3 to fill a whole row, so both numbers must
        // change together.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);


        if (profileId == -1) {

            // A one-row cursor placed ahead of the query results, so the adapter sees an extra row
            // at position 0 and data row n sits at position n + 1.
            MatrixCursor header = new MatrixCursor(new String[]{"_id", "profile_id", "display_url", "video_url", "is_video", "title", "profile_pic_url", "username", "location", "share_url", "date", "has_children"});
            header.addRow(new Object[]{-1, -2, "display_url", "video_url", 0, "title", "profile_pic_url", "username", "location", "share_url", 123456, 0});

            Cursor dataCursor = database.queryByFilter(DownloadsDatabase.MediaFilter.ALL);
            MergeCursor merge = new MergeCursor(new Cursor[]{header, dataCursor});


            gridAdapter = new InstaListAdapter(getContext(), merge, true);
            gridAdapter.setRepository(database);

            // the header row spans the whole grid width
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Positions whose view type is -1 take all 3 spans and every other position
                    // takes 1, so posts fill three per row below a full-width row.
                    return gridAdapter.getItemViewType(position) == -1 ? 3 : 1;
                }
            });

            recyclerView.setAdapter(gridAdapter);

        } else {
            Cursor dataCursor = database.queryByProfile(profileId);
            gridAdapter = new InstaListAdapter(getContext(), dataCursor, true);
            // This cursor has no header row, so the adapter's header is turned off to match.
            gridAdapter.setHeaderEnabled(false);
            gridAdapter.setRepository(database);
            recyclerView.setAdapter(gridAdapter);
        }


        //reset adapter on notify, until onDestroyView
        getContext().registerReceiver(deleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // In all-media mode the header is rebuilt with the data, queried by the adapter's
                // selected profile when it has one (not -1) and across all media otherwise.
                if (profileId == -1) {
                    MatrixCursor header = new MatrixCursor(new String[]{"_id", "profile_id", "display_url", "video_url", "is_video", "title", "profile_pic_url", "username", "location", "share_url", "date", "has_children"});
                    header.addRow(new Object[]{-1, -2, "display_url", "video_url", 0, "title", "profile_pic_url", "username", "location", "share_url", 123456, 0});
                    MergeCursor merge = new MergeCursor(new Cursor[]{header, gridAdapter.getSelectedProfileId() != -1 ? database.queryByProfile(gridAdapter.getSelectedProfileId()) : database.queryByFilter(DownloadsDatabase.MediaFilter.ALL)});
                    gridAdapter.swapCursor(merge);
                } else {
                    // In profile mode only that profile is requeried, still without a header row.
                    gridAdapter.swapCursor(database.queryByProfile(profileId));
                }

            }
        }, new IntentFilter("com.InstaPlayer.Delete"));


    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver in onViewCreated, so deletes broadcast after the view is
        // gone no longer swap cursors into this adapter.
        getContext().unregisterReceiver(deleteReceiver);
        // The grid's cursor is closed and its adapter detached, which releases the adapter's own
        // receiver.
        gridAdapter.changeCursor(null);
        ((RecyclerView) getView().findViewById(R.id.recyclerView)).setAdapter(null);
        super.onDestroyView();
    }


}
