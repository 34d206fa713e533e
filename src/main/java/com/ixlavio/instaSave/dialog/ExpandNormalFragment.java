/*
 * Shows one saved post as a single image with title, username, location and profile picture, plus
 * a play marker when the post is a video. The post id comes in through newInstance as the "id"
 * argument and is read in onCreate. onViewCreated loads the post from the application database,
 * loads its display image from a local file and, once loaded, resizes the image view to the screen
 * width. Tapping the image opens ImageAndVideoViewerActivity with the video or image path; the
 * menu opens PostMenuFragment, whose delete item removes the post, broadcasts
 * com.InstaPlayer.Delete after one second and closes the activity.
 */
package com.ixlavio.instaSave.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixlavio.instaSave.ImageAndVideoViewerActivity;
import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.MediaParser;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.Widget.DisplayImageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class ExpandNormalFragment extends Fragment {

    /**
     * Id of the shown post; stays 0 when no arguments were set.
     */
    private long postId;
    private ImageView displayView;
    private InstaMedia post;
    /**
     * Cached from the post in onViewCreated and sent as the "isVideo" extra by openViewer.
     */
    private boolean isVideo;

    private TextView titleView;
    private TextView usernameView;
    private TextView locationView;
    private CircleImageView profileIconView;
    private ImageView menuView;
    private LinearLayout playLayout;

    public ExpandNormalFragment() {
    }

    /**
     * Stores the id under the "id" key that onCreate reads back.
     */
    public static ExpandNormalFragment newInstance(long postId) {
        ExpandNormalFragment fragment = new ExpandNormalFragment();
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
        return inflater.inflate(R.layout.fragment_expand_normal, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        usernameView = view.findViewById(R.id.username);
        locationView = view.findViewById(R.id.location);
        titleView = view.findViewById(R.id.title);
        profileIconView = view.findViewById(R.id.profile_icon);
        menuView = view.findViewById(R.id.menu);
        playLayout = view.findViewById(R.id.play);

        displayView = view.findViewById(R.id.display);
        DisplayImageHelper.setup(displayView);
        // openViewer reads post and isVideo, which are both assigned later in this method; no
        // click can be delivered before this method returns.
        displayView.setOnClickListener(this::openViewer);

        post = MediaParser.fromCursor(InstaOfflineApplication.getInstance().getDatabase().queryMediaByIdVisible(postId));
        post.setChildren(MediaParser.listFromCursor(InstaOfflineApplication.getInstance().getDatabase().queryChildren(postId)));

        isVideo = post.isVideo();

        titleView.setText(post.getTitle());
        usernameView.setText(post.getUsername());
        ((AppCompatActivity) view.getContext()).getSupportActionBar().setTitle(post.getUsername());
        // The profile picture value is a local file path, wrapped as a file Uri for Picasso.
        Picasso.with(getContext()).load(Uri.fromFile(new File(post.getProfilePicUrl()))).into(profileIconView);

        // The play overlay shows only for video posts and is GONE otherwise, so it takes no space
        // on images.
        playLayout.setVisibility(post.isVideo() ? View.VISIBLE : View.GONE);

        // The display value is also a local file path; the callback runs only after Picasso has
        // put the bitmap into displayView.
        Picasso.with(getContext()).load(Uri.fromFile(new File(post.getDisplayUrl()))).into(displayView, new Callback() {
            @Override
            public void onSuccess() {
                // scale the image height to the screen width
                Display display = ((AppCompatActivity) getContext()).getWindowManager().getDefaultDisplay();
                // getSize fills the point with the display size in pixels, of which only the width
                // is used.
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                // Reads the bitmap Picasso placed in the view to get its pixel size.
                Bitmap bitmap = ((BitmapDrawable) displayView.getDrawable()).getBitmap();
                // Skipped when there is no bitmap or its width is 0, so the division below never
                // divides by zero; the view then keeps its layout height.
                if (bitmap != null && bitmap.getWidth() > 0) {
                    // The target height in pixels: screen width 1080 and bitmap 540x720 give
                    // 1080 / 540 * 720 = 1440.
                    float imageHeight = ((float) screenWidth / bitmap.getWidth()) * bitmap.getHeight();
                    // The cast means the image view's parent in the layout must be a FrameLayout.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) displayView.getLayoutParams();
                    // The int cast truncates, so a computed 1440.7 becomes 1440.
                    params.height = (int) imageHeight;
                    displayView.setLayoutParams(params);
                }
            }


            // On a failed load nothing happens: the view stays empty and keeps its layout height.
            @Override
            public void onError() {
            }
        });

        // A null location hides the view with GONE; any other value is shown.
        if (post.getLocation() != null) {
            locationView.setVisibility(View.VISIBLE);
            locationView.setText(post.getLocation());
        } else {
            locationView.setVisibility(View.GONE);
        }

        menuView.setOnClickListener(this::showPostMenu);
    }

    /**
     * "Url" carries the video path for videos and the display image path otherwise, alongside the
     * "isVideo" flag and the post id under "Id".
     */
    private void openViewer(View v) {
        Intent intent = new Intent(getContext(), ImageAndVideoViewerActivity.class);
        intent.putExtra("isVideo", isVideo);
        intent.putExtra("Url", post.isVideo() ? post.getVideoUrl() : post.getDisplayUrl());
        intent.putExtra("Id", postId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(intent);
    }


    /**
     * Passes false where ExpandChildrenFragment passes true; the handler here listens for delete.
     */
    private void showPostMenu(View v) {

        FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        PostMenuFragment dialogFragment = PostMenuFragment.newInstance(postId, false);
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        dialogFragment.setItemClickListener(this::handleMenuItem);
        dialogFragment.show(fm, "postMenu");
    }


    private boolean handleMenuItem(long itemId) {

        if (itemId == R.id.delete) {
            if (InstaOfflineApplication.getInstance().getDatabase().deleteMediaById(postId)) {
                // The row is deleted at once; the broadcast and finish wait 1000 ms, and nothing
                // follows when deleteMediaById returns false.
                new Handler().postDelayed(this::onPostDeleted, 1000);
            }
        }
        // Returns false for every item id.
        return false;
    }

    /**
     * Sends the action the main grid and list fragments listen for to requery, then finishes the
     * host, which must be an AppCompatActivity.
     */
    private void onPostDeleted() {
        getContext().sendBroadcast(new Intent("com.InstaPlayer.Delete"));
        ((AppCompatActivity) getContext()).finish();
    }


}
