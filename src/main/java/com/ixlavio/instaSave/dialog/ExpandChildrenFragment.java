/*
 * Shows one saved post that has several child media: a header with title, username, location and
 * profile picture, and a horizontal pager of the children with a page indicator. The post id
 * arrives as the "id" argument set by newInstance and is read in onCreate. onViewCreated then uses
 * it to load the post and its children from the application database and fill the views. The menu
 * icon opens PostMenuFragment; choosing delete_all removes the post, then after one second
 * broadcasts com.InstaPlayer.Delete and finishes the hosting activity.
 */
package com.ixlavio.instaSave.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.MediaParser;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.Widget.OverflowPagerIndicatorView;
import com.ixlavio.instaSave.Widget.PagerIndicatorHelper;
import com.ixlavio.instaSave.adapter.MediaAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class ExpandChildrenFragment extends Fragment {

    /**
     * Id of the shown post, used for both queries, the menu and deletion; stays 0 when the
     * fragment was created without arguments.
     */
    private long postId;
    private MediaAdapter childrenAdapter;

    private InstaMedia post;
    private TextView titleView;
    private TextView usernameView;
    private TextView locationView;
    private CircleImageView profileIconView;
    private ImageView menuView;

    public ExpandChildrenFragment() {
    }

    /**
     * Stores the id under the "id" key that onCreate reads back, so the id survives the fragment
     * being recreated from its arguments.
     */
    public static ExpandChildrenFragment newInstance(long postId) {
        ExpandChildrenFragment fragment = new ExpandChildrenFragment();
        Bundle args = new Bundle();
        args.putLong("id", postId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            postId = getArguments().getLong("id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expand_children, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        usernameView = view.findViewById(R.id.username);
        locationView = view.findViewById(R.id.location);
        titleView = view.findViewById(R.id.title);
        profileIconView = view.findViewById(R.id.profile_icon);
        menuView = view.findViewById(R.id.menu);

        RecyclerView imagePagerRecyclerView = view.findViewById(R.id.recyclerView);
        OverflowPagerIndicatorView pagerIndicatorView = view.findViewById(R.id.view_pager_indicator);

        imagePagerRecyclerView.setHasFixedSize(true);

        // Horizontal and not reversed, so children page left to right in the order the children
        // query returns them.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        imagePagerRecyclerView.setLayoutManager(layoutManager);


        childrenAdapter = new MediaAdapter(getContext());
        imagePagerRecyclerView.setAdapter(childrenAdapter);

        // Queued on the view rather than run now, so the indicator attaches only after this method
        // has set the adapter and the RecyclerView is attached.
        imagePagerRecyclerView.post(() -> attachIndicator(pagerIndicatorView, imagePagerRecyclerView));


        // The post row and its child rows come from two separate queries keyed by the same postId;
        // the children are attached to the post before the adapter reads them at the end of this
        // method.
        post = MediaParser.fromCursor(InstaOfflineApplication.getInstance().getDatabase().queryMediaByIdVisible(postId));
        post.setChildren(MediaParser.listFromCursor(InstaOfflineApplication.getInstance().getDatabase().queryChildren(postId)));

        titleView.setText(post.getTitle());
        usernameView.setText(post.getUsername());
        ((AppCompatActivity) view.getContext()).getSupportActionBar().setTitle(post.getUsername());
        // The stored profile picture value is a local file path, so it is wrapped as a file Uri
        // for Picasso.
        Picasso.with(getContext()).load(Uri.fromFile(new File(post.getProfilePicUrl()))).into(profileIconView);

        // A null location hides the view with GONE so it takes no space; any other value, even
        // empty, is shown.
        if (post.getLocation() != null) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(post.getLocation());
        } else {
            locationView.setVisibility(View.GONE);
        }


        menuView.setOnClickListener(this::showPostMenu);

        // Fills the pager last, after post.setChildren above has stored the list this call reads.
        childrenAdapter.setItems(post.getChildren());
    }

    /**
     * Static so the queued callback holds only the two views; both the indicator and a
     * PagerIndicatorHelper attach to the same RecyclerView.
     */
    private static void attachIndicator(OverflowPagerIndicatorView indicatorView, RecyclerView recyclerView) {
        indicatorView.attachToRecyclerView(recyclerView);

        new PagerIndicatorHelper(indicatorView).attachToRecyclerView(recyclerView);
    }

    /**
     * Passes true where ExpandNormalFragment passes false, and the handler here listens for
     * delete_all instead of delete.
     */
    private void showPostMenu(View v) {

        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        PostMenuFragment dialogFragment = PostMenuFragment.newInstance(postId, true);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.setItemClickListener(this::handleMenuItem);
        dialogFragment.show(fm, "postMenu");
    }


    private boolean handleMenuItem(long itemId) {

        if (itemId == R.id.delete_all) {
            if (InstaOfflineApplication.getInstance().getDatabase().deleteMediaById(postId)) {
                // The row is deleted at once; the broadcast and the finish wait 1000 ms, and
                // nothing follows when deleteMediaById returns false.
                new Handler().postDelayed(this::onPostDeleted, 1000);
            }
        }
        // Returns false for every item id, whether or not a delete happened.
        return false;
    }

    /**
     * Sends the action MainGridFragment and MainListFragment listen for to requery their lists,
     * then finishes the host, which must be an AppCompatActivity.
     */
    private void onPostDeleted() {
        getContext().sendBroadcast(new Intent("com.InstaPlayer.Delete"));
        ((AppCompatActivity) getContext()).finish();
    }


}
