/*
 * Lists profiles from a cursor, each shown as an avatar and a username. In feed mode (isGallery
 * false), the list works as a filter for an InstaListAdapter. A tap swaps that adapter's cursor to
 * all media for position 0, the "All" row, or to the tapped profile's media, and puts a border on
 * the selected avatar. In gallery mode, a tap opens GalleryActivity for that profile instead. Feed
 * mode needs setMediaAdapter and setRepository to be called before the first tap. A local refresh
 * broadcast rebuilds the cursor, and the receiver is unregistered on detach.
 */
package com.ixlavio.instaSave.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixlavio.instaSave.GalleryActivity;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.data.DownloadsDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class ProfileAdapter extends CursorRecyclerAdapter {

    /**
     * Adapter position of the highlighted avatar. It starts at 0, the "All" row, and is only used
     * in feed mode.
     */
    private int selectedPosition = 0;
    private Context context;
    private DownloadsDatabase repository;
    private InstaListAdapter mediaAdapter;
    private boolean isGallery;
    private BroadcastReceiver refreshReceiver;

    class ProfileViewHolder extends RecyclerView.ViewHolder {

        private TextView usernameView;
        private CircleImageView avatarView;
        private long profileId;

        public ProfileViewHolder(View view) {
            super(view);
            usernameView = view.findViewById(R.id.username);
            avatarView = view.findViewById(R.id.profile_icon);
            // The colour is set once here, while bindProfile switches the border on and off
            // through its width.
            avatarView.setBorderColor(Color.RED);
            itemView.setOnClickListener(this::onProfileClick);
        }

        private void onProfileClick(View v) {
            if (!isGallery) {
                // Recorded before the rebind below, so bindProfile can draw the border on the
                // tapped row.
                selectedPosition = getAdapterPosition();
                // placeholder row that takes the header position of the media list
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "profile_id", "display_url", "video_url", "is_video", "title", "profile_pic_url", "username", "location", "share_url", "date", "has_children"});
                matrixCursor.addRow(new Object[] {-1, -2, "display_url", "video_url", 0, "title", "profile_pic_url", "username", "location", "share_url", 123456, 0});
                // Position 0 is the "All" row, so it loads every media item. Any other position
                // loads only this profile's media.
                Cursor concatCursor = new MergeCursor(new Cursor[] {matrixCursor,
                        getAdapterPosition() == 0
                                ? repository.queryByFilter(DownloadsDatabase.MediaFilter.ALL)
                                : repository.queryByProfile(profileId)});
                mediaAdapter.swapCursor(concatCursor);
                // -1 tells the media adapter that "All" is selected.
                mediaAdapter.setSelectedProfileId(getAdapterPosition() == 0 ? -1 : profileId);
                // Every row is rebound so the previous selection loses its border and the new one
                // gains it.
                notifyDataSetChanged();
            } else {
                Intent intent = new Intent(context, GalleryActivity.class);
                // profileId comes from the row's profile_id column, set in bindProfile.
                intent.putExtra("profile_id", profileId);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindProfile((ProfileViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createProfileHolder(viewGroup, viewType);
    }

    public ProfileAdapter(Context context, Cursor cursor, boolean isGallery) {
        super(cursor);
        this.context = context;
        this.isGallery = isGallery;
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This row mirrors the "All" row that InstaListAdapter's header puts first.
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "profile_id", "username", "profile_pic_url", "count"});
                matrixCursor.addRow(new Object[] {-2, -1, "All", "android.resource://" + ProfileAdapter.this.context.getPackageName() + "/drawable/ic_home_grey_800_24dp", 0});
                // Gallery mode has no "All" row.
                Cursor concatCursor = isGallery ? InstaOfflineApplication.getInstance().getDatabase().queryProfileGroups()
                        : new MergeCursor(new Cursor[] {matrixCursor, InstaOfflineApplication.getInstance().getDatabase().queryProfileGroups()});
                swapCursor(concatCursor);
                notifyDataSetChanged();
            }
        }, new IntentFilter("com.iGOffline.refresh_list"));
    }

    /**
     * Its host detaches this adapter when the host's view is destroyed.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }

    /**
     * Borders are drawn only in feed mode: 5 on the selected position and 0 elsewhere, so recycled
     * rows are reset.
     */
    public void bindProfile(ProfileViewHolder profileHolder, Cursor cursor) {
        if (!isGallery) {
            if (selectedPosition == profileHolder.getAdapterPosition()) {
                profileHolder.avatarView.setBorderWidth(5);
            } else {
                profileHolder.avatarView.setBorderWidth(0);
            }
        }
        // In feed mode, position 0 is the "All" row, whose icon is an android.resource URI and is
        // parsed as one. Every other row is a local file path.
        Picasso.with(context).load((isGallery || profileHolder.getAdapterPosition() != 0) ? Uri.fromFile(new File(cursor.getString(cursor.getColumnIndex("profile_pic_url"))))
                : Uri.parse(cursor.getString(cursor.getColumnIndex("profile_pic_url")))).into(profileHolder.avatarView);
        profileHolder.usernameView.setText(cursor.getString(cursor.getColumnIndex("username")));
        // For the "All" row this reads -1, the profile_id given to it in the MatrixCursor.
        profileHolder.profileId = cursor.getLong(cursor.getColumnIndex("profile_id"));
    }

    public ProfileViewHolder createProfileHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_item_row, viewGroup, false);
        return new ProfileViewHolder(view);
    }

    /**
     * Feed-mode taps call swapCursor and setSelectedProfileId on this adapter.
     */
    public void setMediaAdapter(InstaListAdapter mediaAdapter) {
        this.mediaAdapter = mediaAdapter;
    }

    /**
     * Feed-mode taps query this repository.
     */
    public void setRepository(DownloadsDatabase repository) {
        this.repository = repository;
    }
}
