/*
 * Shows downloaded media from a cursor in one of two modes. The feed mode uses full rows and shows
 * albums as horizontal pagers of their children. The gallery mode uses square thumbnails a third
 * of the screen wide. When headerEnabled is set, position 0 is a header that holds a horizontal
 * strip of profiles backed by ProfileAdapter, and a tap in that strip swaps this adapter's cursor.
 * Cursors built here put a placeholder row first to fill that position. A tap on media may first
 * show an interstitial ad: the tapped holder waits in pendingItem and opens when the ad closes.
 * setRepository must be called before holders are created or bound, because the header and album
 * rows query it.
 */
package com.ixlavio.instaSave.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixlavio.instaSave.ExpandItemActivity;
import com.ixlavio.instaSave.ImageAndVideoViewerActivity;
import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.MediaParser;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.Widget.DisplayImageHelper;
import com.ixlavio.instaSave.Widget.OverflowPagerIndicatorView;
import com.ixlavio.instaSave.Widget.PagerIndicatorHelper;
import com.ixlavio.instaSave.dialog.PostMenuFragment;
import com.ixlavio.instaSave.data.DownloadsDatabase;
import com.ixlavio.instaSave.util.Throttle;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class InstaListAdapter extends CursorRecyclerAdapter {

    /**
     * When true, position 0 is the profile-strip header (view type -1) and not a media row.
     */
    private boolean headerEnabled = true;
    /**
     * -1 stands for the "All" entry. ProfileAdapter writes it when a profile is tapped.
     */
    private long selectedProfileId = -1;

    private Context context;
    private DownloadsDatabase repository;
    private InterstitialAd interstitialAd;
    private boolean isGallery;
    /**
     * Shared by every gallery thumbnail. Width and height are both screenWidth / 3, so a 1080 px
     * screen gives 360 x 360.
     */
    private ConstraintLayout.LayoutParams itemLayoutParams;
    private RecyclerView recyclerView;
    private BroadcastReceiver refreshReceiver;
    /**
     * The header's profile strip, whose adapter is detached together with this one.
     */
    private RecyclerView profileStrip;

    /**
     * Holder whose tap was put off behind an interstitial ad. onAdClosed opens it and sets this
     * back to null.
     */
    private ItemViewHolder pendingItem;

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView usernameView;
        private TextView locationView;
        private TextView titleView;
        private CircleImageView profileIconView;
        private ConstraintLayout rootView;
        private InstaMedia mediaItem;
        private ImageView menuButton;
        private ImageView displayImage;
        private ImageView childrenIcon;
        private LinearLayout playButton;
        private boolean isVideo;
        private boolean isAlbum;
        private long mediaId;
        private MediaAdapter childrenAdapter;
        /**
         * -1 is the header, -2 is an album, and any other value is a single media row.
         */
        private int viewType;

        public ItemViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            // This branch covers the header in both modes and every gallery row. The header binds
            // none of these views, and gallery rows open ExpandItemActivity.
            if (isGallery || viewType == -1) {
                if (viewType != -1) {
                    childrenIcon = view.findViewById(R.id.children);
                    profileIconView = view.findViewById(R.id.profile_icon);
                    displayImage = view.findViewById(R.id.display);
                    playButton = view.findViewById(R.id.play);
                    displayImage.setOnClickListener(this::openExpandedItem);
                }
            } else {
                usernameView = view.findViewById(R.id.username);
                locationView = view.findViewById(R.id.location);
                titleView = view.findViewById(R.id.title);
                profileIconView = view.findViewById(R.id.profile_icon);
                menuButton = view.findViewById(R.id.menu);
                rootView = view.findViewById(R.id.rootView);
                // Albums (-2) have no single display image; their pager is built further down.
                if (viewType != -2) {
                    playButton = view.findViewById(R.id.play);
                    displayImage = view.findViewById(R.id.display);
                    DisplayImageHelper.setup(displayImage);
                    displayImage.setOnClickListener(this::openMedia);
                }
                menuButton.setOnClickListener(this::showPostMenu);
                profileIconView.setOnClickListener(this::openFullImage);
            }
            // The profile strip is built once, when the header holder is created. Later changes to
            // it come from ProfileAdapter and the refresh broadcast.
            if (viewType == -1 && headerEnabled) {
                RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                // Kept so onDetachedFromRecyclerView can clear the strip's adapter.
                profileStrip = recyclerView;
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(InstaListAdapter.this.context);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                recyclerView.setLayoutManager(layoutManager);

                // "All" entry shown before the saved profiles
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "profile_id", "username", "profile_pic_url", "count"});
                // _id -2 and profile_id -1 mark the "All" row. Its icon is an android.resource
                // URI, not a file path, which ProfileAdapter handles at position 0.
                matrixCursor.addRow(new Object[] {-2, -1, "All", "android.resource://" + InstaListAdapter.this.context.getPackageName() + "/drawable/ic_home_grey_800_24dp", 0});
                Cursor concatCursor = new MergeCursor(new Cursor[] {matrixCursor, repository.queryProfileGroups()});
                // isGallery is false, so a tap in the strip filters this list instead of opening a
                // gallery.
                ProfileAdapter profileAdapter = new ProfileAdapter(InstaListAdapter.this.context, concatCursor, false);
                profileAdapter.setMediaAdapter(InstaListAdapter.this);
                profileAdapter.setRepository(repository);
                recyclerView.setAdapter(profileAdapter);
            }
            // Only feed albums get a pager. In gallery mode, albums use the plain thumbnail row
            // and childrenAdapter stays null.
            if (viewType == -2 && !isGallery) {
                RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                OverflowPagerIndicatorView indicatorView = view.findViewById(R.id.view_pager_indicator);
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(InstaListAdapter.this.context, LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                childrenAdapter = new MediaAdapter(InstaListAdapter.this.context);
                recyclerView.setAdapter(childrenAdapter);
                // The indicator is attached through post instead of directly in the constructor.
                recyclerView.post(() -> bindPagerIndicator(indicatorView, recyclerView));
            }
        }

        /**
         * Throttle.tick() is evaluated only when interstitialAd.isLoaded() returns true, because of
         * the short-circuit. In that case this holder is stored in pendingItem instead of opening
         * the viewer, and the constructor's listener opens it later.
         */
        private void openMedia(View view) {
            if (InstaListAdapter.this.interstitialAd.isLoaded() && Throttle.tick()) {
                InstaListAdapter.this.interstitialAd.show();
                pendingItem = this;
            } else {
                // The Url extra is the video URL for videos and the display URL otherwise. The
                // isVideo extra comes from the holder's field, which bindItem sets.
                Intent intent = new Intent(InstaListAdapter.this.context, ImageAndVideoViewerActivity.class);
                intent.putExtra("isVideo", isVideo);
                intent.putExtra("Url", mediaItem.isVideo() ? mediaItem.getVideoUrl() : mediaItem.getDisplayUrl());
                intent.putExtra("Id", mediaId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                InstaListAdapter.this.context.startActivity(intent);
            }
        }

        /**
         * The cast needs the adapter's context to be an AppCompatActivity.
         */
        private void showPostMenu(View view) {
            FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            PostMenuFragment postMenuFragment = PostMenuFragment.newInstance(mediaId, isAlbum);
            postMenuFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            postMenuFragment.setItemClickListener(new PostMenuFragment.OnItemClickListener() {
                @Override
                public boolean onItemClick(long id) {
                    // Both menu choices lead to the same call with this holder's mediaId.
                    if (id == R.id.delete || id == R.id.delete_all) {
                        boolean succeeded = repository.deleteMediaById(mediaId);
                        if (succeeded) {
                            // The cursor is read again, so it no longer holds the deleted row.
                            getCursor().requery();
                            // The removal is animated at the holder's current adapter position.
                            notifyItemRemoved(getAdapterPosition());
                            // One second later, a global broadcast is sent with sendBroadcast.
                            // LocalBroadcastManager receivers, such as refreshReceiver here, do
                            // not get it.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InstaListAdapter.this.context.sendBroadcast(new Intent("com.InstaPlayer.Delete"));
                                }
                            }, 1000);
                        }
                    }
                    return false;
                }
            });
            postMenuFragment.show(fm, "postMenu");
        }

        /**
         * Opens the viewer on the post owner's profile picture, with no isVideo extra.
         */
        private void openFullImage(View view) {
            Intent intent = new Intent(InstaListAdapter.this.context, ImageAndVideoViewerActivity.class);
            intent.putExtra("Url", mediaItem.getProfilePicUrl());
            InstaListAdapter.this.context.startActivity(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ((AppCompatActivity)context).overridePendingTransition(0, 0);
        }

        /**
         * The ad check works as in openMedia, except that pendingItem is set before the ad is
         * shown.
         */
        private void openExpandedItem(View view) {
            if (InstaListAdapter.this.interstitialAd.isLoaded() && Throttle.tick()) {
                pendingItem = this;
                InstaListAdapter.this.interstitialAd.show();
            } else {
                Intent intent = new Intent(InstaListAdapter.this.context, ExpandItemActivity.class);
                // isChildren comes from the album icon's visibility, which bindItem sets from
                // hasChildren.
                intent.putExtra("isChildren", childrenIcon.getVisibility() == View.VISIBLE);
                intent.putExtra("Id", mediaId);
                InstaListAdapter.this.context.startActivity(intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ((AppCompatActivity)context).overridePendingTransition(0, 0);
            }
        }

        /**
         * The indicator is attached both directly and through a PagerIndicatorHelper wrapped
         * around it.
         */
        private void bindPagerIndicator(OverflowPagerIndicatorView view, RecyclerView recyclerView) {
            view.attachToRecyclerView(recyclerView);
            new PagerIndicatorHelper(view).attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((ItemViewHolder)holder, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemHolder(viewGroup, viewType);
    }

    /**
     * The context must be an AppCompatActivity, because it is cast to read the display size here
     * and again when images load.
     */
    public InstaListAdapter(Context context, Cursor cursor, boolean isGallery) {
        super(cursor);
        this.context = context;
        this.isGallery = isGallery;
        Display display = ((AppCompatActivity)context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        itemLayoutParams = new ConstraintLayout.LayoutParams(screenWidth / 3,  screenWidth / 3);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.dimen_5);
        // Half the margin goes on each side and the full margin below. For example, if dimen_5
        // resolves to 10 px, that gives 5 px left, 5 px right and 10 px bottom.
        itemLayoutParams.setMargins(margin / 2, 0, margin / 2, margin);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_unit_id));
        // The first ad is requested at once, so it can be loaded before the first tap.
        loadAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests the next ad before handling pendingItem, which opens what its tap was
                // for. When pendingItem is null, nothing else happens.
                loadAd();
                // Gallery mode opens the expanded item, as openExpandedItem does. Feed mode opens
                // the viewer with the same extras as openMedia.
                if (pendingItem != null && isGallery) {
                    Intent intent = new Intent(InstaListAdapter.this.context, ExpandItemActivity.class);
                    intent.putExtra("isChildren", pendingItem.childrenIcon.getVisibility() == View.VISIBLE);
                    intent.putExtra("Id", pendingItem.mediaId);
                    InstaListAdapter.this.context.startActivity(intent);
                    pendingItem = null;
                } else if (pendingItem != null) {
                    Intent intent = new Intent(InstaListAdapter.this.context, ImageAndVideoViewerActivity.class);
                    intent.putExtra("isVideo", pendingItem.isVideo);
                    intent.putExtra("Url", pendingItem.mediaItem.isVideo()
                            ? pendingItem.mediaItem.getVideoUrl()
                            : pendingItem.mediaItem.getDisplayUrl());
                    intent.putExtra("Id", pendingItem.mediaId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    InstaListAdapter.this.context.startActivity(intent);
                    pendingItem = null;
                }
            }
        });
        // A refresh always reloads every media item under a new placeholder row, whatever profile
        // is selected in the strip.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // placeholder row that takes the header position
                MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "profile_id", "display_url", "video_url", "is_video", "title", "profile_pic_url", "username", "location", "share_url", "date", "has_children"});
                // Only this row's has_children value of 0 is read by getItemViewType, and only
                // when the header is off. Its other values are placeholders.
                matrixCursor.addRow(new Object[] {-1, -2, "display_url", "video_url", 0, "title", "profile_pic_url", "username", "location", "share_url", 123456, 0});
                Cursor concatCursor = new MergeCursor(new Cursor[] {matrixCursor, InstaOfflineApplication.getInstance().getDatabase().queryByFilter(DownloadsDatabase.MediaFilter.ALL)});
                swapCursor(concatCursor);
                notifyDataSetChanged();
            }
        }, new IntentFilter("com.iGOffline.refresh_list"));
    }

    /**
     * Its host detaches this adapter when the host's view is destroyed, and the header's profile
     * strip is detached with it.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        if (profileStrip != null) {
            profileStrip.setAdapter(null);
        }
    }

    /**
     * MediaParser turns the current row into an InstaMedia. For albums, the children are loaded
     * with a second query keyed by this row's _id.
     */
    public void bindItem(ItemViewHolder itemHolder, Cursor cursor) {
        InstaMedia item = MediaParser.fromCursor(cursor);
        if (item.hasChildren()) {
            item.setChildren(MediaParser.listFromCursor(repository.queryChildren(cursor.getInt(cursor.getColumnIndex("_id")))));
        }
        itemHolder.mediaItem = item;
        itemHolder.isAlbum = item.hasChildren();

        // In feed mode with the header on, position 0 is the header, which has none of the feed
        // views.
        if (!isGallery && (itemHolder.getAdapterPosition() != 0 || !headerEnabled)) {
            itemHolder.titleView.setText(item.getTitle());
            itemHolder.usernameView.setText(item.getUsername());
            // Profile picture URLs are local file paths.
            Picasso.with(context).load(Uri.fromFile(new File(item.getProfilePicUrl()))).into(itemHolder.profileIconView);
            itemHolder.isVideo = item.isVideo();
            // mediaId is read as an int from _id and widened to long.
            itemHolder.mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
            // Visibility is set in both branches because recycled holders may keep a state from an
            // earlier row.
            if (item.getLocation() != null) {
                itemHolder.locationView.setVisibility(View.VISIBLE);
                itemHolder.locationView.setText(item.getLocation());
            } else {
                itemHolder.locationView.setVisibility(View.GONE);
            }
            // Album rows have no display image, and their children go to the pager at the end of
            // this method.
            if (itemHolder.viewType != -2) {
                itemHolder.playButton.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                // Once loaded, the image height is scaled so that full screen width keeps the
                // aspect ratio. For example, a 1080 px screen and a 720 x 960 bitmap give a ratio
                // of 1.5 and a height of 1440.
                Picasso.with(context).load(Uri.fromFile(new File(item.getDisplayUrl()))).into(itemHolder.displayImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Display display = ((AppCompatActivity) context).getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int screenWidth = size.x;
                        // These casts need Picasso to have set a BitmapDrawable and the image's
                        // parent to use FrameLayout params.
                        Bitmap bitmap = ((BitmapDrawable)itemHolder.displayImage.getDrawable()).getBitmap();
                        // The width check prevents a division by zero.
                        if (bitmap != null && bitmap.getWidth() > 0) {
                            float ratio = (float)screenWidth / bitmap.getWidth();
                            float newImageHeight = ratio * bitmap.getHeight();
                            FrameLayout.LayoutParams layoutParams =
                                    (FrameLayout.LayoutParams) itemHolder.displayImage.getLayoutParams();
                            layoutParams.height = (int) newImageHeight;
                            itemHolder.displayImage.setLayoutParams(layoutParams);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        } else if (itemHolder.getAdapterPosition() != 0 || !headerEnabled) {
            Picasso.with(context).load(Uri.fromFile(new File(item.getProfilePicUrl()))).into(itemHolder.profileIconView);
            itemHolder.isVideo = item.isVideo();
            itemHolder.mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
            itemHolder.childrenIcon.setVisibility(item.hasChildren() ? View.VISIBLE : View.GONE);
            // Every thumbnail shares the one square LayoutParams built in the constructor.
            itemHolder.displayImage.setLayoutParams(itemLayoutParams);
            itemHolder.playButton.setVisibility(itemHolder.isVideo ? View.VISIBLE : View.GONE);
            try {
                // An album's thumbnail is its first child's image, resized to the thumbnail size
                // and center-cropped.
                Uri imageUri = Uri.fromFile(new File(item.hasChildren()
                        ? item.getChildren().get(0).getDisplayUrl() : item.getDisplayUrl()));
                Picasso.with(context).load(imageUri).resize(itemLayoutParams.width, itemLayoutParams.height).centerCrop()
                        .into(itemHolder.displayImage);
            } catch (IndexOutOfBoundsException e) {
                // album without children: nothing to show
            }
        }

        // Only feed albums have a childrenAdapter, so gallery albums skip this.
        if (itemHolder.viewType == -2 && itemHolder.childrenAdapter != null) {
            itemHolder.childrenAdapter.setItems(item.getChildren());
        }
    }

    /**
     * The header check comes first. Any other position moves the shared cursor to that row and
     * reads has_children, where 1 gives -2 and any other value gives the parent's type.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            if (headerEnabled) {
                return -1;
            }
        }
        getCursor().moveToPosition(position);
        return getCursor().getInt(getCursor().getColumnIndex("has_children")) == 1
                ? -2 : super.getItemViewType(position);
    }

    /**
     * Layouts are chosen as follows: the header layout for -1, the album layout for -2 in feed
     * mode, the single row for the rest of the feed, and the gallery row for every non-header row
     * in gallery mode, albums included.
     */
    public ItemViewHolder createItemHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder itemHolder;
        View view;
        if (viewType == -1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_recyclerview_item_row, viewGroup, false);
            itemHolder = new ItemViewHolder(view, viewType);
        } else if (viewType == -2 && !isGallery) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.expand_insta_children_item_row, viewGroup, false);
            itemHolder = new ItemViewHolder(view, viewType);
        } else if (!isGallery) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.expand_insta_item_row, viewGroup, false);
            itemHolder = new ItemViewHolder(view, viewType);
        } else  {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_item_row, viewGroup, false);
            itemHolder = new ItemViewHolder(view, viewType);
        }
        return itemHolder;
    }

    /**
     * The constructor does not set this, so it must be set before the header holder or any album
     * row is created.
     */
    public void setRepository(DownloadsDatabase repository) {
        this.repository = repository;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
    }

    /**
     * Called by ProfileAdapter with -1 for "All" or the tapped profile's id.
     */
    public void setSelectedProfileId(long selectedProfileId) {
        this.selectedProfileId = selectedProfileId;
    }

    public long getSelectedProfileId() {
        return this.selectedProfileId;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Each call builds a new request for the single interstitial. It runs at construction and
     * again after every close.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("69D77E1815E82924BD9FAEA5D121554D" )
                .build();

        interstitialAd.loadAd(adRequest);
    }
}
