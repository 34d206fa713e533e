/*
 * Shows saved stories as rows in a RecyclerView. Each row is built from the current cursor row by
 * a StoryViewHolder, which keeps that row's media path, row id and video flag. Binding parses the
 * row with MediaParser, loads the profile icon and the display picture from local files with
 * Picasso, and resizes the row once the picture arrives. The row's buttons open the viewer, copy
 * the file to a shared folder after a storage-permission check, or delete the row and swap in a
 * fresh stories cursor. A local broadcast receiver registered in the constructor refreshes the
 * list until the adapter is detached.
 */
package com.ixlavio.instaSave.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixlavio.instaSave.ImageAndVideoViewerActivity;
import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.MediaParser;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.util.MediaShare;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

public class StoriesAdapter extends CursorRecyclerAdapter {
    /**
     * Used for Picasso and for starting the viewer, and cast to AppCompatActivity in the image
     * callback to read the screen size, so it must be an AppCompatActivity.
     */
    private Context context;
    /**
     * Kept so that onDetachedFromRecyclerView can unregister the same instance that the
     * constructor registered.
     */
    private BroadcastReceiver refreshReceiver;

    public StoriesAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;

        // On every "com.iGOffline.refresh_list" local broadcast, the cursor is replaced with the
        // stories query and the whole list is redrawn.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                refreshReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        swapCursor(InstaOfflineApplication.getInstance().getDatabase().queryStories());
                        notifyDataSetChanged();
                    }
                }, new IntentFilter("com.iGOffline.refresh_list")
        );
    }

    /**
     * Its host detaches this adapter when the host's view is destroyed.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Without this, LocalBroadcastManager would keep holding the receiver, and through it this
        // adapter and its context.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because onCreateViewHolder only ever creates StoryViewHolder instances.
        bindStory((StoryViewHolder) viewHolder, cursor);
    }

    public void bindStory(final StoryViewHolder viewHolder, Cursor cursor)
    {
        InstaMedia media = MediaParser.fromCursor(cursor);
        // The viewer and the save button use video_url for videos and display_url otherwise, while
        // the thumbnail below always loads display_url.
        viewHolder.mediaUrl = cursor.getString(cursor.getColumnIndex(media.isVideo() ? "video_url" : "display_url"));
        viewHolder.isVideo = media.isVideo();
        viewHolder.playButton.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);

        // The stored profile picture path is a local file path, so it is wrapped as a file Uri.
        Picasso.with(context)
                .load(Uri.fromFile(new File(media.getProfilePicUrl())))
                .into(viewHolder.profileIcon);

        Picasso.with(context)
                .load(Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex("display_url")))))
                .into(viewHolder.displayPicView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Size the row so the picture keeps its aspect ratio at half the screen width
                        Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        // Example: on a display 1080 pixels wide, width is 540, and a 600x900
                        // bitmap gives a scale of 0.9 and a row height of 810.
                        int width = size.x/2;
                        // The cast expects Picasso to have set a BitmapDrawable on the view.
                        Bitmap bitmap = ((BitmapDrawable)viewHolder.displayPicView.getDrawable()).getBitmap();
                        // The width check keeps the scale from dividing by zero.
                        if(bitmap != null && bitmap.getWidth() > 0) {
                            float scale = width/(float)bitmap.getWidth();
                            float pictureHeight = scale * bitmap.getHeight();
                            // The cast requires the constraintLayout in stories_item_row to sit
                            // directly inside a FrameLayout.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.constraintLayout.getLayoutParams();
                            layoutParams.height = (int)pictureHeight;
                            viewHolder.constraintLayout.setLayoutParams(layoutParams);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
        viewHolder.usernameView.setText(media.getUsername());
        // Column 0 is read as the row id, which deleteMediaById later receives.
        viewHolder.mediaId = cursor.getLong(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createStoryViewHolder(viewGroup, viewType);
    }

    public StoryViewHolder createStoryViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stories_item_row, viewGroup, false);
        return new StoryViewHolder(view);
    }

    /**
     * It is an inner class so its click handlers can reach the adapter's context and swapCursor.
     * Each bind overwrites mediaUrl, mediaId and isVideo, so a click acts on whichever row the
     * holder currently shows.
     */
    class StoryViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameView;
        private ImageView displayPicView;
        private ImageView saveButton;
        private ImageView deleteButton;
        private ConstraintLayout constraintLayout;
        private CircleImageView profileIcon;
        private LinearLayout playButton;
        private String mediaUrl;
        private long mediaId;
        private boolean isVideo;

        public StoryViewHolder(final View view)
        {
            super(view);
            usernameView = view.findViewById(R.id.username);
            displayPicView = view.findViewById(R.id.display_pic);
            saveButton = view.findViewById(R.id.save);
            deleteButton = view.findViewById(R.id.delete);
            constraintLayout = view.findViewById(R.id.constraintLayout);
            profileIcon = view.findViewById(R.id.profile_icon);
            playButton = view.findViewById(R.id.play);

            displayPicView.setOnClickListener(v -> openViewer(v));
            saveButton.setOnClickListener(v -> saveMedia(v));
            deleteButton.setOnClickListener(v -> deleteMedia(v));
        }

        private void openViewer(View view)
        {
            Intent intent = new Intent(context, ImageAndVideoViewerActivity.class);
            intent.putExtra("isVideo", isVideo);
            intent.putExtra("Url", mediaUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }

        private void saveMedia(View view)
        {
            // Without WRITE_EXTERNAL_STORAGE, the permission is requested with request code 1 and
            // this tap saves nothing.
            final boolean hasPermission = EasyPermissions.hasPermissions(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!hasPermission) {
                EasyPermissions.requestPermissions((Activity) view.getContext(), "Ok to give access to Media", 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {

                // A toast appears only when copyToFolder returns true, so a failed copy shows no
                // message.
                if (MediaShare.copyToFolder(view.getContext(), new File(mediaUrl), "Bwxcha Stories/", isVideo))
                    Toast.makeText(view.getContext(),"Successfully saved", Toast.LENGTH_SHORT).show();
            }
        }

        private void deleteMedia(View view)
        {
            // Only when the database reports a deleted row is the stories query rerun and swapped
            // in. Otherwise the list is left unchanged.
            if(InstaOfflineApplication.getInstance().getDatabase().deleteMediaById(mediaId))
                swapCursor(InstaOfflineApplication.getInstance().getDatabase().queryStories());
        }
    }
}
