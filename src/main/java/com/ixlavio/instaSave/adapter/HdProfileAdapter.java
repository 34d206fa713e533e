/*
 * Shows saved HD profile pictures from a cursor as rows with a username, the image and save and
 * delete buttons. bindHdProfile copies each row's picture path and id into its holder, and the
 * holder's click handlers read them back to open the viewer, copy the file or delete the profile.
 * A deletion, or a local "com.iGOffline.refresh_list" broadcast, reloads the whole list through
 * queryProfiles and swapCursor. The constructor registers that receiver, and
 * onDetachedFromRecyclerView unregisters it.
 */
package com.ixlavio.instaSave.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.ixlavio.instaSave.ImageAndVideoViewerActivity;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.util.MediaShare;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

public class HdProfileAdapter extends CursorRecyclerAdapter {

    /**
     * Used both to load images with Picasso and to start the viewer activity.
     */
    private Context context;
    private BroadcastReceiver refreshReceiver;

    class HdProfileViewHolder extends RecyclerView.ViewHolder {

        private TextView usernameView;
        private ImageView profilePicView;
        private ImageView saveButton;
        private ImageView deleteButton;
        /**
         * Set by bindHdProfile on every bind, so a recycled holder's handlers always act on the
         * row it last showed.
         */
        private String profilePicUrl;
        private long profileId;

        public HdProfileViewHolder(View view) {
            super(view);
            usernameView = view.findViewById(R.id.username);
            profilePicView = view.findViewById(R.id.profile_pic);
            saveButton = view.findViewById(R.id.save);
            deleteButton = view.findViewById(R.id.delete);
            // The three listeners are set once per holder and read the current profilePicUrl and
            // profileId when tapped.
            profilePicView.setOnClickListener(this::openProfilePic);
            saveButton.setOnClickListener(this::saveProfilePic);
            deleteButton.setOnClickListener(this::deleteProfile);
        }

        private void openProfilePic(View v) {
            Intent intent = new Intent(context, ImageAndVideoViewerActivity.class);
            intent.putExtra("isVideo", false);
            intent.putExtra("Url", profilePicUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);

        }

        private void saveProfilePic(View v) {
            // Copying needs write access to external storage. Without it, this tap only asks for
            // the permission with request code 1 and copies nothing.
            boolean allPermissionsAllowed = EasyPermissions.hasPermissions(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(allPermissionsAllowed) {
                // profilePicUrl is treated as a local file path. A false result from copyToFolder
                // shows no message.
                if (MediaShare.copyToFolder(v.getContext(), new File(profilePicUrl), "Bwxcha Profile/", false))
                    Toast.makeText(v.getContext(), "Successfully saved", Toast.LENGTH_SHORT).show();
            }
            else {
                // The cast needs the row's view context to be an Activity.
                EasyPermissions.requestPermissions((Activity) v.getContext(), "Ok to give access to Media", 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

        }

        private void deleteProfile(View v) {
            // Deletion is keyed by both the id and the picture path. On failure nothing changes on
            // screen.
            boolean succeeded = InstaOfflineApplication.getInstance().getDatabase().deleteProfile(profileId, profilePicUrl);
            if (succeeded) {
                Toast.makeText(v.getContext(), "Successfully deleted", Toast.LENGTH_SHORT).show();
                // The full profile list is queried again rather than removing one row, so every
                // position is rebound.
                swapCursor(InstaOfflineApplication.getInstance().getDatabase().queryProfiles());
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHdProfile((HdProfileViewHolder) holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHdProfileHolder(viewGroup, viewType);
    }

    /**
     * The receiver is kept in refreshReceiver so onDetachedFromRecyclerView can unregister the
     * same instance.
     */
    public HdProfileAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                swapCursor(InstaOfflineApplication.getInstance().getDatabase().queryProfiles());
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

    public void bindHdProfile(HdProfileViewHolder hdProfileHolder, Cursor cursor) {
        // Columns are looked up by name, and the path is read as a local file both here and when
        // saving.
        hdProfileHolder.profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
        Picasso.with(context).load(Uri.fromFile(new File(hdProfileHolder.profilePicUrl))).into(hdProfileHolder.profilePicView);
        hdProfileHolder.usernameView.setText(cursor.getString(cursor.getColumnIndex("username")));
        // The id is read from column 0, not by name, so queryProfiles must return the id as its
        // first column.
        hdProfileHolder.profileId = cursor.getLong(0);
    }

    public HdProfileViewHolder createHdProfileHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_hd_item_row, viewGroup, false);
        return new HdProfileViewHolder(view);
    }
}
