/*
 * Shows a list of InstaMedia items as full-width previews, each with save, delete, share and
 * repost buttons. setItems replaces the list and refreshes the view. Binding loads each item's
 * display file with Picasso and, once it has loaded, resizes the image to the screen width. Each
 * view holder wires its buttons to handlers that look up the item by adapter position, so the list
 * and the shown rows must stay in step. The context is cast to AppCompatActivity in several
 * places, so the adapter must be created with an activity.
 */
package com.ixlavio.instaSave.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixlavio.instaSave.ImageAndVideoViewerActivity;
import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.Widget.DisplayImageHelper;
import com.ixlavio.instaSave.util.MediaShare;

import java.io.File;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    /**
     * Replaced, not copied, by setItems; delete removes entries from whichever list is currently
     * held.
     */
    ArrayList<InstaMedia> items = new ArrayList<>();

    private Context context;

    public MediaAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createMediaViewHolder(viewGroup , i);
    }

    /**
     * Every row uses the same layout; the view type argument is not used.
     */
    public MediaViewHolder createMediaViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.children_insta_item_row, viewGroup, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, int i) {
        bindMediaViewHolder(holder , i);
    }

    public void bindMediaViewHolder(final MediaViewHolder holder, int i) {
        InstaMedia media = items.get(i);
        // The play overlay is shown only for videos.
        holder.playLayout.setVisibility(media.isVideo()? View.VISIBLE:View.GONE);

        // The display path is a local file path, turned into a file URI for Picasso; sizing
        // happens in the callback because the bitmap's dimensions are known only after loading.
        Picasso.with(context).load(Uri.fromFile(new File(media.getDisplayUrl()))).into(holder.displayImage, new Callback() {
            @Override
            public void onSuccess() {
                // Scale the image height to the screen width, keeping its aspect ratio
                Display display = ((AppCompatActivity)context).getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                Bitmap bitmap = ((BitmapDrawable)holder.displayImage.getDrawable()).getBitmap();
                // Resizing is skipped when there is no bitmap or its width is zero, which would
                // otherwise divide by zero.
                if (bitmap != null && bitmap.getWidth() > 0) {
                    // Height follows the ratio of screen width to bitmap width; for example, a
                    // screen width of 1080 and a 540 by 720 bitmap give ratio 2 and height 1440.
                    float ratio = (float) width / bitmap.getWidth();
                    float height = ratio * bitmap.getHeight();
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.displayImage.getLayoutParams();
                    params.height = (int) height;
                    holder.displayImage.setLayoutParams(params);
                    // The row root is set to wrap content at every position, so the row grows or
                    // shrinks to the new image height.
                    if (holder.getAdapterPosition() != 0) {
                        RecyclerView.LayoutParams params2 = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
                        params2.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                        holder.rootLayout.setLayoutParams(params2);
                    } else {
                        RecyclerView.LayoutParams params2 = (RecyclerView.LayoutParams) holder.rootLayout.getLayoutParams();
                        params2.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                        holder.rootLayout.setLayoutParams(params2);
                    }
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<InstaMedia> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Permission that is checked before saving to the gallery and requested from the user if it is
     * missing.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};


    public class MediaViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout rootLayout;
        private LinearLayout playLayout;
        private ImageView displayImage;

        public MediaViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.rootView);
            playLayout = itemView.findViewById(R.id.play);
            displayImage = itemView.findViewById(R.id.display);

            DisplayImageHelper.setup(displayImage);

            displayImage.setOnClickListener((View v) -> {
                onDisplayClick(v);
            });
            itemView.findViewById(R.id.save).setOnClickListener((View v) -> {
                onActionClick(v);
            });

            itemView.findViewById(R.id.delete).setOnClickListener((View v) -> {
                onActionClick(v);
            });
            itemView.findViewById(R.id.share).setOnClickListener((View v) -> {
                onActionClick(v);
            });
            itemView.findViewById(R.id.repost).setOnClickListener((View v) -> {
                onActionClick(v);
            });
        }

        private void onDisplayClick(View v) {
            // getAdapterPosition gives the item's current place in the adapter, so the lookup
            // reflects earlier removals.
            InstaMedia instaMedia = items.get(getAdapterPosition());
            final Intent intent = new Intent(context , ImageAndVideoViewerActivity.class);
            intent.putExtra("isVideo" , instaMedia.isVideo());
            // The viewer receives the video path for videos and the display path otherwise, along
            // with the isVideo flag that tells it which it got.
            intent.putExtra("Url" , instaMedia.isVideo()? instaMedia.getVideoUrl() : instaMedia.getDisplayUrl());
            context.startActivity(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ((AppCompatActivity)context).overridePendingTransition(0, 0);
        }

        private void onActionClick(View v) {
            InstaMedia instaMedia = items.get(getAdapterPosition());
            switch(v.getId()) {
                case R.id.save:
                    if(EasyPermissions.hasPermissions(v.getContext(), permissions)) {
                        // Save uses the video file for videos and the display file for images; the
                        // toast appears only when saveMedia reports success.
                        if (MediaShare.saveMedia(v.getContext(),new File(instaMedia.isVideo()? instaMedia.getVideoUrl() : instaMedia.getDisplayUrl()), instaMedia.isVideo()))
                            Toast.makeText(v.getContext(), "Saved it successfully to Gallery", Toast.LENGTH_SHORT).show();
                    }else {
                        // Request code 1 identifies this permission request in the activity's
                        // result callback; the save is not retried here, so the user must tap
                        // again after granting.
                        EasyPermissions.requestPermissions((AppCompatActivity) v.getContext(), "Ok to give access to Media", 1, permissions);
                    }
                    break;
                case R.id.delete:
                    // Deletion needs at least two items, so the last item can never be removed;
                    // the item leaves the list only when the database delete, which is also given
                    // the list size, reports success.
                    if (items.size() > 1 && InstaOfflineApplication.getInstance().getDatabase().deleteItem(instaMedia ,items.size())) {
                        items.remove(getAdapterPosition());
                        // notifyDataSetChanged rebinds all rows so that the remaining holders'
                        // positions match the shortened list.
                        notifyDataSetChanged();
                        Toast.makeText(v.getContext(), "successfully deleted", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.share:
                    // Share and repost choose the file the same way as save and also pass the
                    // item's title.
                    MediaShare.shareMedia(v.getContext(), new File(instaMedia.isVideo()? instaMedia.getVideoUrl() : instaMedia.getDisplayUrl()), instaMedia.isVideo(), instaMedia.getTitle());
                    break;
                case R.id.repost:
                    MediaShare.shareToInstagram(v.getContext(), new File(instaMedia.isVideo()? instaMedia.getVideoUrl() : instaMedia.getDisplayUrl()), instaMedia.isVideo(), instaMedia.getTitle());
                    break;
            }
        }
    }
}
