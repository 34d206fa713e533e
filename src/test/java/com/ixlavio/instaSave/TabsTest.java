/*
 * Robolectric tests of the main pager's tabs: profiles at index 2, stories at index 3, and the
 * search that replaces the tabs. Each test saves data, builds MainActivity, selects a page and
 * idles the main looper before it reads rows, clicks buttons and checks files, database counts and
 * started intents. Data inserted straight into the database shows up only after the refresh
 * broadcast. Saving needs the storage permission and otherwise only asks for it. The last test
 * calls the profile search query directly and uses a SearchFragment that has no view yet.
 */
package com.ixlavio.instaSave;

import static com.ixlavio.instaSave.Fixtures.database;
import static com.ixlavio.instaSave.Fixtures.idle;
import static com.ixlavio.instaSave.Fixtures.list;
import static com.ixlavio.instaSave.Fixtures.row;
import static com.ixlavio.instaSave.Fixtures.savePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.instaSave.Widget.BaseSearchView;
import com.ixlavio.instaSave.dialog.MainGridFragment;
import com.ixlavio.instaSave.dialog.SavedGridFragment;
import com.ixlavio.instaSave.dialog.SavedListFragment;
import com.ixlavio.instaSave.dialog.SearchFragment;

import java.io.File;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Selecting the page and then idling lets the pager attach that fragment and build its list
     * before list looks the list up by the fragment's class.
     */
    private static RecyclerView tab(MainActivity activity, int index, Class<? extends Fragment> fragment) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(index);
        idle();
        return list(activity, fragment);
    }

    /**
     * Sends the same refresh action the screens listen for and idles, so that lists reload before
     * the caller's next assertion.
     */
    private static void refresh() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.iGOffline.refresh_list"));
        idle();
    }

    /**
     * Granting write storage makes the save buttons take the saving path instead of asking for
     * permission.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void profilesTabShowsTheIntroThenOpensSavesAndDeletesHdPictures() throws Exception {
        // One saved post is enough to make the main screen show the pager rather than its intro.
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView profiles = tab(activity, 2, SavedListFragment.class);
        // With no profiles saved, the list is hidden and the tab shows its own intro in its place.
        assertEquals(View.GONE, profiles.getVisibility());
        // The lookup is made under the pager, because the intro being checked belongs to the
        // profiles tab.
        TextView intro = activity.findViewById(R.id.viewPager).findViewById(R.id.tv_intro);
        assertEquals(activity.getString(R.string.profile_intro), intro.getText().toString());
        ((View) intro.getParent()).findViewById(R.id.tv_intro_ku).performClick();
        assertEquals(activity.getString(R.string.profile_intro_ku), intro.getText().toString());

        InstaMedia profile = new InstaMedia();
        profile.setHdProfilePicUrl(Fixtures.file("carol_hd.jpg"));
        profile.setUsername("carol");
        profile.setShareUrl("https://www.instagram.com/carol/");
        database().insertProfile(profile);
        refresh();
        // The list becomes visible only after the refresh broadcast, not when the profile is
        // inserted.
        assertEquals(View.VISIBLE, profiles.getVisibility());
        View row = row(profiles, 0);
        assertEquals("carol", ((TextView) row.findViewById(R.id.username)).getText().toString());

        row.findViewById(R.id.profile_pic).performClick();
        // Clicking the picture opens a viewer whose Url extra is the HD picture's file path.
        assertEquals(profile.getHdProfilePicUrl(), shadowOf(activity).getNextStartedActivity().getStringExtra("Url"));
        row.findViewById(R.id.save).performClick();
        // Without the permission, the save only asks for it, with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        // The gallery is taken after the permission is granted and before the save, so its rows
        // count only what this test saves.
        Fixtures.Gallery gallery = Fixtures.gallery();
        row.findViewById(R.id.save).performClick();
        // The copy keeps the original file name with a Bwxcha_ prefix, so carol_hd.jpg becomes
        // Bwxcha Profile/Bwxcha_carol_hd.jpg.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Bwxcha Profile/Bwxcha_carol_hd.jpg").isFile());
        assertEquals(1, gallery.rows.size());
        // A picture whose file is gone is neither put in the gallery nor said to be saved.
        new File(profile.getHdProfilePicUrl()).delete();
        int toasts = ShadowToast.shownToastCount();
        row.findViewById(R.id.save).performClick();
        assertEquals(1, gallery.rows.size());
        // Comparing toast counts from before and after the click shows that no message of any kind
        // was given.
        assertEquals(toasts, ShadowToast.shownToastCount());

        row.findViewById(R.id.delete).performClick();
        assertEquals(0, profiles.getAdapter().getItemCount());
        assertEquals(0, database().countProfiles());
        // Deleting removes the row, the database entry and the HD file itself.
        assertFalse(new File(profile.getHdProfilePicUrl()).exists());
    }

    @Test
    public void storiesTabOpensSavesAndDeletesStoriesAndKeepsThemOnRefresh() throws Exception {
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        // The story is stored as a post with its story flag set before insertion, so it lands in
        // the stories tab.
        InstaMedia story = Fixtures.post("bob", 8, "https://www.instagram.com/stories/bob/", true);
        story.setIsStory(true);
        database().insertMedia(story);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView stories = tab(activity, 3, SavedGridFragment.class);
        assertEquals(1, stories.getAdapter().getItemCount());
        View row = row(stories, 0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.username)).getText().toString());

        row.findViewById(R.id.display_pic).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertTrue(viewer.getBooleanExtra("isVideo", false));
        // The viewer is told to play a video and is given the story's video path.
        assertEquals(story.getVideoUrl(), viewer.getStringExtra("Url"));
        grantStorage();
        Fixtures.gallery();
        row.findViewById(R.id.save).performClick();
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Bwxcha Stories/Bwxcha_" + new File(story.getVideoUrl()).getName()).isFile());

        refresh();
        // A refresh reloads the stories from the database, and the saved story is still listed.
        assertEquals(1, stories.getAdapter().getItemCount());
        row = row(stories, 0);
        assertEquals("bob", ((TextView) row.findViewById(R.id.username)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        assertEquals(0, stories.getAdapter().getItemCount());
        assertEquals(0, database().queryStories().getCount());
        // Deleting removes the list row, the stored story and its video file.
        assertFalse(new File(story.getVideoUrl()).exists());
    }

    @Test
    public void searchFiltersSavedProfilesAndOpensTheirGallery() throws Exception {
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        savePost("alicia", 9, "https://www.instagram.com/p/C/", 0);
        savePost("bob", 8, "https://www.instagram.com/p/B/", 0);
        // Two posts by bob share id 8, so four posts make three distinct profiles.
        savePost("bob", 8, "https://www.instagram.com/p/B2/", 0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        BaseSearchView search = (BaseSearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Expanding the search hides the tabs and shows SearchFragment's list, which starts with
        // every saved profile.
        search.setIconified(false);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tabLayout).getVisibility());
        RecyclerView results = list(activity, SearchFragment.class);
        assertEquals(3, results.getAdapter().getItemCount());

        // Matching ignores case, so ALI finds alice and alicia; waitFor polls because the result
        // arrives later.
        search.setQuery("ALI", false);
        waitFor(2, () -> results.getAdapter().getItemCount());
        search.setQuery("", false);
        // Clearing the query is expected to restore all three profiles without polling.
        assertEquals(3, results.getAdapter().getItemCount());
        search.setQuery("bo", false);
        waitFor(1, () -> results.getAdapter().getItemCount());
        row(results, 0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // The clicked row opens the gallery with bob's id, 8, as profile_id.
        assertEquals(8, gallery.getLongExtra("profile_id", -1));
        GalleryActivity profileGallery = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // The gallery built from that intent lists both of bob's posts.
        assertEquals(2, list(profileGallery, MainGridFragment.class).getAdapter().getItemCount());

        search.setQuery("", false);
        search.setIconified(true);
        idle();
        // Clearing and collapsing the search brings back the tabs and the pager.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewPager).getVisibility());
    }

    @Test
    public void profileSearchMatchesPartsOfNamesAndWaitsForItsView() throws Exception {
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        InstaMedia story = Fixtures.post("alina", 8, "https://www.instagram.com/stories/alina/", false);
        story.setIsStory(true);
        database().insertMedia(story);
        // The search matches inside names, so lic finds alice.
        Cursor found = database().searchProfiles("lic");
        assertEquals(1, found.getCount());
        assertEquals("alice", found.getString(found.getColumnIndex("username")));
        // alina exists only through a story, and stories do not count as saved profiles, so an
        // empty query also finds only alice.
        assertEquals(0, database().searchProfiles("alina").getCount());
        assertEquals(1, database().searchProfiles("").getCount());

        SearchFragment beforeItsView = new SearchFragment();
        // Before its view exists, the listener consumes neither a change nor a submit and returns
        // false.
        assertFalse(beforeItsView.queryListener.onQueryTextChange(""));
        assertFalse(beforeItsView.queryListener.onQueryTextSubmit(""));
        // A non-empty query on the viewless fragment must not end in an error, so thrownElsewhere
        // is expected to report null.
        assertNull(Fixtures.thrownElsewhere(() -> beforeItsView.queryListener.onQueryTextChange("ali")));
    }

    /**
     * Polls up to 250 times, 20 ms apart (about five seconds), idling the main looper each time.
     * The final assertEquals then reports the last value if it never matched.
     */
    private static void waitFor(int expected, IntSupplier actual) throws InterruptedException {
        for (int wait = 0; wait < 250 && actual.getAsInt() != expected; wait++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, actual.getAsInt());
    }
}
