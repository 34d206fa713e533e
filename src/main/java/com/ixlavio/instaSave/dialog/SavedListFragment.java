/*
 * Lists saved profile pictures vertically and, while none is saved, hides the list and shows
 * ProfileIntroFragment in the intro container. onViewCreated sets up the adapter, decides once
 * which one to show, and registers a local receiver for the refresh broadcast sent by
 * PostMenuFragment's delete actions so the same check runs again. onDestroyView unregisters that
 * receiver and releases the adapter's cursor, so the receiver lives exactly as long as the view.
 */
package com.ixlavio.instaSave.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.adapter.HdProfileAdapter;
import com.ixlavio.instaSave.data.DownloadsDatabase;

public class SavedListFragment extends Fragment {

    private long selectedId = -1L;
    /**
     * Set in onViewCreated and unregistered in onDestroyView, pairing one registration with each
     * created view.
     */
    private BroadcastReceiver refreshReceiver;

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
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new HdProfileAdapter(getContext(), database.queryProfiles()));

        // The intro shows in place of the list while no profile picture is saved.
        ProfileIntroFragment introFragment = new ProfileIntroFragment();
        showIntro(recyclerView, introFragment);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rechecks only the list's visibility and the intro; the adapter's cursor is not
                // touched here.
                showIntro(recyclerView, introFragment);
            }
        }, new IntentFilter("com.iGOffline.refresh_list"));
    }

    @Override
    public void onDestroyView() {
        // Unregistered first, so no broadcast reaches showIntro while the view is being torn down.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        // The profiles cursor is closed and the adapter detached, which releases its receiver.
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        ((HdProfileAdapter) recyclerView.getAdapter()).changeCursor(null);
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    private void showIntro(RecyclerView recyclerView, ProfileIntroFragment introFragment) {
        // countProfiles() is queried on every call, so the result reflects the database at the
        // moment of the broadcast.
        boolean empty = InstaOfflineApplication.getInstance().getDatabase().countProfiles() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        // The same introFragment object is passed each time, so remove targets the instance that
        // replace added; commitAllowingStateLoss lets a broadcast arriving after state was saved
        // still commit instead of throwing.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        (empty ? transaction.replace(R.id.intro, introFragment) : transaction.remove(introFragment))
                .commitAllowingStateLoss();


    }
}
