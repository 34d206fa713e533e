/*
 * Presents a dialog of actions for one saved post, chosen by id. newInstance stores the id and a
 * children flag as arguments. onCreate reads them, onCreateView picks one of two menu layouts by
 * that flag, and onViewCreated loads the post (and its children when it has any) from the database
 * and wires the buttons present in that layout to onClick. onClick first offers the click to an
 * optional listener, then runs the default share, save, open, copy or refresh action and dismisses
 * the dialog. A single interstitial ad is kept in a static field across instances and shown before
 * saves.
 */
package com.ixlavio.instaSave.dialog;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.MediaParser;
import com.ixlavio.instaSave.R;
import com.ixlavio.instaSave.data.DownloadsDatabase;
import com.ixlavio.instaSave.util.MediaShare;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;

import pub.devrel.easypermissions.EasyPermissions;

public class PostMenuFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Loaded in onViewCreated; every onClick branch that reads it relies on that having run first.
     */
    private InstaMedia post;
    /**
     * Built from the post's video value for videos and from its display value otherwise; share,
     * repost, save and open-with all use it.
     */
    private File mediaFile;
    private String mediaUrl;
    private long postId;
    /**
     * False selects the single-post layout and its buttons; true selects the layout with the
     * save-all and delete-all actions.
     */
    private boolean includeChildren;
    private ClipboardManager clipboardManager;
    private OnItemClickListener itemClickListener;
    /**
     * Static, so one ad object serves every instance of this dialog; it is created only while
     * still null and reused after that.
     */
    private static InterstitialAd interstitialAd;

    /**
     * Requested through EasyPermissions with request code 1 when a save is tapped without it.
     */
    String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Stores the values under the keys onCreate reads back, so they survive the system recreating
     * the fragment from its arguments.
     */
    public static PostMenuFragment newInstance(long postId, boolean includeChildren) {
        PostMenuFragment fragment = new PostMenuFragment();
        Bundle args = new Bundle();
        args.putLong("id", postId);
        args.putBoolean("children", includeChildren);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments postId stays 0 and includeChildren stays false.
        if (getArguments() != null) {
            postId = getArguments().getLong("id");
            includeChildren = getArguments().getBoolean("children");
        }

        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {



        // Runs only while the static field is unset; the close listener reloads the ad so a later
        // save can find one already loaded.
        if (interstitialAd==null){
            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(getContext().getResources().getString(R.string.interstitial_ad_unit_id));
            loadAd();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }
            });

        }



        // return root view to fragment manager
        return inflater.inflate(includeChildren ?
                R.layout.fragment_post_menu_children : R.layout.fragment_post_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DownloadsDatabase database = InstaOfflineApplication.getInstance().getDatabase();

        // load the post and its children
        post = MediaParser.fromCursor(database.queryMediaByIdVisible(postId));
        // Children are queried only when the post reports having them; save_all saves this list.
        if (post.hasChildren()) {
            post.setChildren(MediaParser.listFromCursor(database.queryChildren(postId)));
        }

        mediaFile = post.isVideo() ?
                new File(post.getVideoUrl()) : new File(post.getDisplayUrl());
        mediaUrl = post.getShareUrl();

        // adjust menu buttons
        if (!includeChildren) {
            // Only ids present in the inflated layout are looked up: the single-post layout has
            // share through repost, the children layout has the two bulk actions, and both have
            // the last three.
            view.findViewById(R.id.share).setOnClickListener(this);
            view.findViewById(R.id.save).setOnClickListener(this);
            view.findViewById(R.id.open_with).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
            view.findViewById(R.id.add_fav).setOnClickListener(this);
            view.findViewById(R.id.repost).setOnClickListener(this);
        } else {
            view.findViewById(R.id.save_all).setOnClickListener(this);
            view.findViewById(R.id.delete_all).setOnClickListener(this);
        }
        view.findViewById(R.id.copy_tags).setOnClickListener(this);
        view.findViewById(R.id.copy_text).setOnClickListener(this);
        view.findViewById(R.id.open_with_insta).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Widens the dialog to the screen width; if getDialog() or its window is null, the
        // NullPointerException is caught and logged and the default size stays.
        try {
            // size the dialog to the full screen width
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;
            getDialog().getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // A listener returning true also returns before dismiss(), so the dialog stays open unless
        // the listener closes it. The int view id is widened to the long the interface takes.
        if (itemClickListener != null && itemClickListener.onItemClick(v.getId())) {
            return; // if TRUE was returned, the listener handled the click
        }

        switch (v.getId()) {
            case R.id.share:
                MediaShare.shareMedia(getContext(), mediaFile, post.isVideo(), null);
                break;

            case R.id.repost:
                MediaShare.shareToInstagram(getContext(), mediaFile, post.isVideo(), null);
                break;

            case R.id.save:
                // Without the permission a request is made instead and nothing is saved on this
                // tap; dismiss() still runs afterwards.
                if (EasyPermissions.hasPermissions(getContext(), permissionList)) {

                        // The ad calls come before the save. The save runs whichever branch is
                        // taken, and the toast only when it succeeded.
                        if(interstitialAd.isLoaded()){
                           interstitialAd.show();
                        }

                        if (MediaShare.saveMedia(getContext(), mediaFile, post.isVideo()))
                            Toast.makeText(getContext(), "Successfully saved to Gallery", Toast.LENGTH_SHORT).show();

                } else {
                    EasyPermissions.requestPermissions(this, "Ok to give access to Media", 1, permissionList);
                }
                break;

            case R.id.save_all:
                // Same flow as save, but writes every child of the post through saveMediaList.
                if (EasyPermissions.hasPermissions(getContext(), permissionList)) {

                        if(interstitialAd.isLoaded()){
                          interstitialAd.show();
                        }

                        if (MediaShare.saveMediaList(getContext(), post.getChildren()))
                            Toast.makeText(getContext(), "Successfully saved to Gallery", Toast.LENGTH_SHORT).show();

                } else {
                    EasyPermissions.requestPermissions(this, "Ok to give access to Media", 1, permissionList);
                }
                break;

            case R.id.open_with:
                MediaShare.viewMedia(getContext(), mediaFile, post.isVideo());
                break;

            case R.id.open_with_insta:

                // The Instagram app is used if some activity resolves the package-restricted
                // intent. Otherwise a plain ACTION_VIEW of the post's own link is started.
                Uri uri = Uri.parse(post.getShareUrl());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.setPackage("com.instagram.android");
                if(this.canHandleIntent(getContext(),i)){
                    startActivity(i);
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }

                break;

            case R.id.copy_tags:
                // Splits the title on space, newline, carriage return, tab, comma, period and
                // semicolon, so a tag ends at the first of these characters.
                StringTokenizer tokenizer = new StringTokenizer(post.getTitle()," \n\r\t,.;");
                StringBuilder compiledTags = new StringBuilder();
                while(tokenizer.hasMoreTokens())
                {
                    String token=tokenizer.nextToken();
                    // A token counts as a tag only if it starts with # and has at least one more
                    // character. Example: the title "Sunset #beach, #sea. #" gives the tokens
                    // Sunset, #beach, #sea and #, and compiles "#beach #sea " with a trailing
                    // space; the lone # is skipped.
                    if(token.length()>1){
                        if(token.substring(0,1).equals("#")) {
                            //Here the hash substring is extracted
                            compiledTags.append(token);
                            compiledTags.append(" ");
                        }
                    }
                }

                // An empty builder means no token passed the check, so the clipboard is left
                // unchanged.
                if(compiledTags.length()>0){

                    ClipData clip = ClipData.newPlainText("Text Copied", compiledTags);
                    clipboardManager.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "Tags Copied", Toast.LENGTH_SHORT).show();

                }else{

                    Toast.makeText(getContext(), "Tags not found", Toast.LENGTH_SHORT).show();

                }

                break;

            case R.id.copy_text:
                ClipData clip = ClipData.newPlainText("Text Copied", post.getTitle());
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(getContext(), "Text Copied", Toast.LENGTH_SHORT).show();
                break;

            // Shows the toast and sends the local refresh broadcast that SavedListFragment listens
            // for to recheck whether its intro should show.
            case R.id.delete:
                Toast.makeText(getContext(), "Deleted successfully", Toast.LENGTH_SHORT).show();
                // notify fragment to refresh list
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        new Intent("com.iGOffline.refresh_list"));
                break;

            // Same as delete, with the bulk-action toast.
            case R.id.delete_all:
                Toast.makeText(getContext(), "Deleted all successfully", Toast.LENGTH_SHORT).show();
                // notify fragment to refresh list
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                        new Intent("com.iGOffline.refresh_list"));
                break;
        }

        // Reached after every default branch and for unmatched ids, so the menu closes after any
        // action, including a permission request.
        dismiss();
    }

    /**
     * True when at least one activity matches under MATCH_DEFAULT_ONLY; because the intent has a
     * package set, only that package's activities are considered.
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        List resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resInfo.size() > 0;
    }

    /**
     * Replacing the listener drops the previous one, and null restores the default action for
     * every item.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private void loadAd(){
        // Uses the shared static ad, so interstitialAd must be assigned before this is called.
        AdRequest adRequest = new AdRequest.Builder().build();
        // A request with no extra targeting; it is sent on first creation and again after each
        // close.
        interstitialAd.loadAd(adRequest);
    }


    /**
     * Hook for a host to replace the default action of a menu button, keyed by view id.
     */
    public interface OnItemClickListener {

        /**
         * @param itemId The id of the view clicked.
         * @return TRUE if all actions associated with item clicked are executed. If this method returns
         * FALSE, the default action associated with item clicked will be executed.
         */
        boolean onItemClick(long itemId);
    }

}
