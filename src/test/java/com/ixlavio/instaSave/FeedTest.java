/*
 * Checks the saved-post screens under Robolectric, with posts saved through Fixtures.savePost or
 * insertMedia rather than a download. It covers the feed and its profile strip, the viewer for
 * pictures and videos, and the post menu's actions. It also covers deleting album children in
 * ExpandItemActivity, grid cells opening expanded posts, and DisplayImageHelper's two-finger zoom.
 * Views are found through the list and row helpers and driven with performClick. The tests idle or
 * advance the main looper wherever work is posted before checking results.
 */
package com.ixlavio.instaSave;

import static com.ixlavio.instaSave.Fixtures.database;
import static com.ixlavio.instaSave.Fixtures.idle;
import static com.ixlavio.instaSave.Fixtures.list;
import static com.ixlavio.instaSave.Fixtures.row;
import static com.ixlavio.instaSave.Fixtures.savePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixlavio.instaSave.Widget.DisplayImageHelper;
import com.ixlavio.instaSave.dialog.ExpandChildrenFragment;
import com.ixlavio.instaSave.dialog.MainGridFragment;
import com.ixlavio.instaSave.dialog.MainListFragment;
import com.ixlavio.instaSave.dialog.PostMenuFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Taps a row's menu button and returns the dialog added under the tag "postMenu". The idle
     * comes before the lookup because a committed fragment transaction only takes effect once the
     * main looper runs it.
     */
    private static PostMenuFragment openMenu(AppCompatActivity activity, View row) {
        row.findViewById(R.id.menu).performClick();
        idle();
        return (PostMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("postMenu");
    }

    @Test
    public void feedShowsPostsAndAlbumsAndTheProfileStripFiltersThem() throws Exception {
        // The last argument is the number of album children, so 0 saves a single post and 3 an
        // album of three.
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        savePost("bob", 8, "https://www.instagram.com/p/B/", 3);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = list(activity, MainListFragment.class);
        // Three items: the profile strip at position 0, then bob's later album, then alice's post.
        assertEquals(3, feed.getAdapter().getItemCount());

        View album = row(feed, 1);
        assertEquals("bob", ((TextView) album.findViewById(R.id.username)).getText().toString());
        RecyclerView children = album.findViewById(R.id.recyclerView);
        assertEquals(3, children.getAdapter().getItemCount());
        // The indicator holds one dot per album child.
        assertEquals(3, ((ViewGroup) album.findViewById(R.id.view_pager_indicator)).getChildCount());
        View post = row(feed, 2);
        assertEquals("Hello #one two #three", ((TextView) post.findViewById(R.id.title)).getText().toString());
        // The play badge is hidden on a picture post.
        assertEquals(View.GONE, post.findViewById(R.id.play).getVisibility());

        RecyclerView strip = row(feed, 0).findViewById(R.id.recyclerView);
        // Three strip entries for two profiles. Tapping entry 2 leaves the strip plus alice's
        // post, and tapping entry 0 brings back all three items.
        assertEquals(3, strip.getAdapter().getItemCount());
        row(strip, 2).performClick();
        assertEquals(2, feed.getAdapter().getItemCount());
        assertEquals("alice", ((TextView) row(feed, 1).findViewById(R.id.username)).getText().toString());
        row(strip, 0).performClick();
        assertEquals(3, feed.getAdapter().getItemCount());
    }

    @Test
    public void tappingAPictureOpensTheViewerWithItsFile() throws Exception {
        // The last argument marks the post as a video, as the play badge and the "isVideo" extra
        // below confirm.
        InstaMedia video = Fixtures.post("carol", 9, "https://www.instagram.com/p/V/", true);
        database().insertMedia(video);
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = list(activity, MainListFragment.class);

        // Row 1 is alice's picture post, saved after carol's video.
        row(feed, 1).findViewById(R.id.display).performClick();
        Intent picture = shadowOf(activity).getNextStartedActivity();
        assertFalse(picture.getBooleanExtra("isVideo", true));
        // The viewer is given a local file path ending in ".jpg", not a remote address.
        assertTrue(picture.getStringExtra("Url").endsWith(".jpg"));
        ImageAndVideoViewerActivity viewer = Robolectric.buildActivity(ImageAndVideoViewerActivity.class, picture).setup().get();
        // For a picture, the viewer's only content view is the ImageView it created.
        assertTrue(((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);

        View videoRow = row(feed, 2);
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.play).getVisibility());
        videoRow.findViewById(R.id.display).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isVideo", false));
        // The "Url" extra is the saved local video path. The viewer plays it from a file URI built
        // from that path, which converts back to the same path here.
        assertEquals(video.getVideoUrl(), intent.getStringExtra("Url"));
        viewer = Robolectric.buildActivity(ImageAndVideoViewerActivity.class, intent).setup().get();
        VideoView player = (VideoView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadowPlayer = shadowOf(player);
        assertEquals(video.getVideoUrl(), new File(java.net.URI.create(shadowPlayer.getVideoURIString())).getPath());
        // The START state shows that start was called right after the URI was set.
        assertEquals(ShadowVideoView.START, shadowPlayer.getCurrentVideoState());

        // The profile icon opens the viewer with the saved profile picture's path.
        videoRow.findViewById(R.id.profile_icon).performClick();
        assertEquals(video.getProfilePicUrl(), shadowOf(activity).getNextStartedActivity().getStringExtra("Url"));
    }

    @Test
    public void postMenuCopiesTagsSavesAfterPermissionAndDeletes() throws Exception {
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        // Read before bob is saved, so the cursor holds only alice's post.
        InstaMedia alice = MediaParser.fromCursor(database().queryByFilter(com.ixlavio.instaSave.data.DownloadsDatabase.MediaFilter.ALL));
        savePost("bob", 8, "https://www.instagram.com/p/B/", 0);
        // gallery.rows collects the media rows the save step writes, checked through "_data"
        // below.
        Fixtures.Gallery gallery = Fixtures.gallery();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView feed = list(activity, MainListFragment.class);
        RecyclerView grid = list(activity, MainGridFragment.class);

        // Row 2 is alice's post, which is older than bob's. Its caption "Hello #one two #three"
        // gives the tags "#one #three ", each followed by a space.
        openMenu(activity, row(feed, 2)).getView().findViewById(R.id.copy_tags).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#one #three ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Without storage permission the tap writes nothing and only requests
        // WRITE_EXTERNAL_STORAGE. After the grant, the same tap writes the copy.
        openMenu(activity, row(feed, 2)).getView().findViewById(R.id.save).performClick();
        // The copy goes to "Bwxcha Picture" in external storage, named "Bwxcha_" followed by the
        // saved file's own name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Bwxcha Picture/Bwxcha_" + new File(alice.getDisplayUrl()).getName());
        assertFalse(saved.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMenu(activity, row(feed, 2)).getView().findViewById(R.id.save).performClick();
        assertTrue(saved.isFile());
        // The copy is also registered under its absolute path in the gallery's "_data" column.
        assertEquals(saved.getAbsolutePath(), gallery.rows.get(0).getAsString("_data"));

        openMenu(activity, row(feed, 2)).getView().findViewById(R.id.open_with_insta).performClick();
        // filterEquals compares action and data, so this checks for a VIEW intent carrying the
        // post's share link.
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(
                new Intent(Intent.ACTION_VIEW, Uri.parse(alice.getShareUrl()))));

        openMenu(activity, row(feed, 2)).getView().findViewById(R.id.delete).performClick();
        // Right after the tap the feed already shows one item fewer: the strip and bob's post.
        assertEquals(2, feed.getAdapter().getItemCount());
        // The row and files are removed later than the list update, so the clock is moved two
        // seconds forward before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, database().queryByFilter(com.ixlavio.instaSave.data.DownloadsDatabase.MediaFilter.ALL).getCount());
        assertFalse(new File(alice.getDisplayUrl()).exists());
        assertFalse(new File(alice.getProfilePicUrl()).exists());
        // After the delayed removal, the feed and the grid both show two items.
        assertEquals(2, feed.getAdapter().getItemCount());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void albumChildrenDeleteMergesTheLastIntoThePostAndKeepsOne() throws Exception {
        // An album of three children. The first two display paths are kept to check which files
        // are removed and which stay.
        long id = savePost("bob", 8, "https://www.instagram.com/p/B/", 3);
        Cursor children = database().queryChildren(id);
        String first = children.getString(children.getColumnIndex("display_url"));
        children.moveToNext();
        String second = children.getString(children.getColumnIndex("display_url"));
        ExpandItemActivity activity = Robolectric.buildActivity(ExpandItemActivity.class,
                new Intent().putExtra("isChildren", true).putExtra("Id", id)).setup().get();
        // The action bar shows the album owner's name.
        assertEquals("bob", activity.getSupportActionBar().getTitle());
        RecyclerView pager = list(activity, ExpandChildrenFragment.class);

        // Deleting the middle child removes its file without waiting for the looper.
        row(pager, 1).findViewById(R.id.delete).performClick();
        assertEquals(2, pager.getAdapter().getItemCount());
        assertFalse(new File(second).exists());
        // Two left: deleting the last one leaves the first as the post's own picture.
        row(pager, 1).findViewById(R.id.delete).performClick();
        assertEquals(1, pager.getAdapter().getItemCount());
        // The post row no longer has children and now holds the first child's path. No child rows
        // remain.
        InstaMedia post = MediaParser.fromCursor(database().queryMediaByIdVisible(id));
        assertFalse(post.hasChildren());
        assertEquals(first, post.getDisplayUrl());
        assertEquals(0, database().queryChildren(id).getCount());
        // The last one stays.
        row(pager, 0).findViewById(R.id.delete).performClick();
        assertEquals(1, pager.getAdapter().getItemCount());
        // Both the item count and the remaining file stay as they were.
        assertTrue(new File(first).exists());
    }

    @Test
    public void gridCellOpensTheExpandedPostWhoseDeleteClosesIt() throws Exception {
        long single = savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        savePost("bob", 8, "https://www.instagram.com/p/B/", 2);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView grid = list(main, MainGridFragment.class);

        // Grid position 1 is bob's album and position 2 is alice's single post. The first opens
        // the children view; the second opens the normal view with alice's id.
        row(grid, 1).findViewById(R.id.display).performClick();
        Intent album = shadowOf(main).getNextStartedActivity();
        assertTrue(album.getBooleanExtra("isChildren", false));
        row(grid, 2).findViewById(R.id.display).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertFalse(intent.getBooleanExtra("isChildren", true));
        assertEquals(single, intent.getLongExtra("Id", 0));

        ExpandItemActivity expanded = Robolectric.buildActivity(ExpandItemActivity.class, intent).setup().get();
        assertEquals("alice", expanded.getSupportActionBar().getTitle());
        // The expanded post fills the whole content view, so its menu button is looked up there.
        View post = expanded.findViewById(android.R.id.content);
        openMenu(expanded, post).getView().findViewById(R.id.delete).performClick();
        // The delete finishes only after the delay, so the clock is moved forward before checking
        // that the activity closed and the row is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(expanded.isFinishing());
        assertEquals(0, database().queryMediaById(single, true).getCount());
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void twoFingerPinchShowsAndDismissesTheZoomCopy() throws Exception {
        long id = savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        ExpandItemActivity activity = Robolectric.buildActivity(ExpandItemActivity.class,
                new Intent().putExtra("Id", id)).setup().get();
        ImageView display = activity.findViewById(R.id.display);
        // A real 200 by 200 bitmap gives the zoom copy a drawable whose constant state can be
        // cloned.
        display.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        idle();
        int[] at = new int[2];
        display.getLocationOnScreen(at);
        // Both fingers start 20 px inside the image's top-left corner, so the hit test in show
        // finds this image.
        float x = at[0] + 20, y = at[1] + 20;
        View[] shown = new View[2];
        DisplayImageHelper.TouchListener listener = new DisplayImageHelper.TouchListener() {
            @Override
            public void onShow(View v) {
                shown[0] = v;
            }

            @Override
            public void onDismiss(View v) {
                shown[1] = v;
            }
        };
        // The helper is a private field of the activity, so reflection reaches it to add the
        // listener.
        java.lang.reflect.Field helper = ExpandItemActivity.class.getDeclaredField("displayImageHelper");
        helper.setAccessible(true);
        ((DisplayImageHelper) helper.get(activity)).addListener(listener);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's child count before the pinch, since the copy adds exactly one.
        int views = decor.getChildCount();

        // One finger alone does nothing: ACTION_DOWN is not handled and no copy exists yet.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // Pointer index 1 goes down, giving two pointers 10 px apart. show sets startDistance to
        // 10, and the call returns true because the copy now shows.
        assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 10, y)));
        assertEquals(display, shown[0]);
        assertEquals(views + 1, decor.getChildCount());
        View copy = decor.getChildAt(views);
        // The second finger moves 30 px away, so 30 / 10 gives a scale of 3.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + 30, y));
        assertEquals(3f, copy.getScaleX(), 0.01f);
        // Lifting the second finger removes the copy and notifies the listener, and the call
        // returns true for that lift.
        assertTrue(activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 30, y)));
        assertEquals(display, shown[1]);
        assertEquals(views, decor.getChildCount());
    }

    /**
     * Builds an event with one pointer per x, y pair, with pointer ids 0, 1 and so on in order.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. Precision is 1 on both axes, and meta
        // state, buttons, device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
