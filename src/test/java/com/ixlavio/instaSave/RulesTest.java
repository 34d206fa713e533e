/*
 * Checks the pieces the app's jobs depend on, each against small hand-built input. It covers
 * MediaParser on full, partial and unreadable replies, and DownloadsDatabase queries and deletes,
 * including the files a delete removes. It also covers the cursor adapter's handling of swapped
 * and closed cursors, and the page indicator's window of dots.
 */
package com.ixlavio.instaSave;

import static com.ixlavio.instaSave.Fixtures.database;
import static com.ixlavio.instaSave.Fixtures.savePost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlavio.instaSave.Widget.OverflowPagerIndicatorView;
import com.ixlavio.instaSave.adapter.HdProfileAdapter;
import com.ixlavio.instaSave.adapter.MediaAdapter;
import com.ixlavio.instaSave.data.DownloadsDatabase;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on: parsing Instagram's replies, the saved rows, the cursor
 * adapters and the album dots.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void parserKeepsWhatItCouldReadOfEachReply() {
        // Input that is not JSON yields an empty InstaMedia rather than an exception.
        InstaMedia unreadable = MediaParser.parseMedia("<html>");
        assertNull(unreadable.getDisplayUrl());
        assertFalse(unreadable.hasChildren());

        InstaMedia album = MediaParser.parseMedia(Fixtures.ALBUM_JSON);
        assertEquals("Sunny day #sun, #sea.", album.getTitle());
        assertEquals(7, album.getProfileId());
        assertEquals("Erbil", album.getLocation());
        assertEquals(2, album.getChildren().size());
        assertTrue(album.getChildren().get(1).isVideo());
        assertEquals("https://cdn.test/a2.mp4", album.getChildren().get(1).getVideoUrl());

        // Each missing piece is skipped without failing the parse: no caption edges gives a null
        // title, a null location stays null, no owner leaves the username unset, and the empty
        // child node is dropped, leaving 1 child of 2.
        InstaMedia bare = MediaParser.parseMedia("{\"graphql\":{\"shortcode_media\":{\"edge_media_to_caption\":{\"edges\":[]},"
                + "\"location\":null,\"is_video\":true,\"video_url\":\"v.mp4\",\"display_url\":\"d.jpg\","
                + "\"edge_sidecar_to_children\":{\"edges\":[{\"node\":{\"is_video\":false,\"display_url\":\"c.jpg\"}},{}]}}}}");
        assertNull(bare.getTitle());
        assertNull(bare.getLocation());
        assertNull(bare.getUsername());
        assertEquals("v.mp4", bare.getVideoUrl());
        assertEquals(1, bare.getChildren().size());

        assertEquals("https://cdn.test/bob_hd.jpg", MediaParser.parseProfile(Fixtures.PROFILE_JSON).getHdProfilePicUrl());
        // Without hd_profile_pic_url_info, the last entry of hd_profile_pic_versions is taken:
        // here "large", the second of two.
        InstaMedia versions = MediaParser.parseProfile("{\"user\":{\"username\":\"x\",\"hd_profile_pic_versions\":[{\"url\":\"small\"},{\"url\":\"large\"}]}}");
        assertEquals("large", versions.getHdProfilePicUrl());
        assertEquals("x", versions.getUsername());
        // An empty versions array leaves even the username unset.
        assertNull(MediaParser.parseProfile("{\"user\":{\"username\":\"x\",\"hd_profile_pic_versions\":[]}}").getUsername());

        InstaMedia picture = MediaParser.parseStory("{\"display_url\":\"d.jpg\",\"is_video\":false,\"profile_pic_url\":\"p.jpg\",\"username\":\"u\"}");
        assertEquals("d.jpg", picture.getDisplayUrl());
        assertEquals("u", picture.getUsername());
        // A picture story has no video URL.
        assertNull(picture.getVideoUrl());
    }

    @Test
    public void savedRowsAreQueriedByKindAndLink() throws Exception {
        // Four rows are saved: a picture post and a video post by one user, a story by another
        // user, and a profile.
        savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        database().insertMedia(Fixtures.post("alice", 7, "https://www.instagram.com/p/V/", true));
        InstaMedia story = Fixtures.post("bob", 8, "https://www.instagram.com/stories/bob/", false);
        story.setIsStory(true);
        database().insertMedia(story);
        InstaMedia profile = new InstaMedia();
        profile.setHdProfilePicUrl(Fixtures.file("hd.jpg"));
        profile.setUsername("carol");
        profile.setShareUrl("https://www.instagram.com/carol/");
        database().insertProfile(profile);

        // ALL counts only the two posts, so stories and profiles are left out of it, while
        // countAll includes all four rows.
        assertEquals(2, database().queryByFilter(DownloadsDatabase.MediaFilter.ALL).getCount());
        assertEquals(1, database().queryByFilter(DownloadsDatabase.MediaFilter.VIDEO).getCount());
        assertEquals(1, database().queryByFilter(DownloadsDatabase.MediaFilter.PICTURE).getCount());
        assertEquals("bob", MediaParser.fromCursor(database().queryStories()).getUsername());
        assertEquals(4, database().countAll());
        Cursor groups = database().queryProfileGroups();
        // The one group is the two posts sharing profile id 7; the story's user forms no group.
        assertEquals(1, groups.getCount());
        assertEquals(2, groups.getInt(groups.getColumnIndex("count")));
        // The visible-media lookup does not return the story, even when asked for its own id.
        assertEquals(0, database().queryMediaByIdVisible(MediaParser.fromCursor(database().queryStories()).getId()).getCount());

        assertTrue(database().isPostSaved("https://www.instagram.com/p/A/"));
        // Links are compared exactly, so the same link without its trailing slash is not found.
        assertFalse(database().isPostSaved("https://www.instagram.com/p/A"));
        assertTrue(database().isProfileSaved("https://www.instagram.com/carol/"));
        // A post link does not count as a saved profile.
        assertFalse(database().isProfileSaved("https://www.instagram.com/p/A/"));
    }

    @Test
    public void deletesTakeTheirFilesAndTheProfilePictureWithTheLastPost() throws Exception {
        // Saves one single post and one album of 3 children by the same user, so both posts share
        // one profile picture file.
        long first = savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        long album = savePost("alice", 7, "https://www.instagram.com/p/B/", 3);
        ArrayList<InstaMedia> children = MediaParser.listFromCursor(database().queryChildren(album));
        InstaMedia post = MediaParser.fromCursor(database().queryMediaByIdVisible(first));

        // Deleting a child removes its file and its row; deleting the same child again returns
        // false.
        assertTrue(database().deleteItem(children.get(0), 3));
        assertFalse(new File(children.get(0).getDisplayUrl()).exists());
        assertEquals(2, database().queryChildren(album).getCount());
        assertFalse(database().deleteItem(children.get(0), 1));

        // Deleting the album also removes its remaining children and their files, but the profile
        // picture stays while the other post still uses it.
        assertTrue(database().deleteMediaById(album));
        assertEquals(0, database().queryChildren(album).getCount());
        assertFalse(new File(children.get(2).getDisplayUrl()).exists());
        assertTrue(new File(post.getProfilePicUrl()).exists());

        // Deleting the user's last post removes the shared profile picture as well.
        assertTrue(database().deleteMediaById(first));
        assertFalse(new File(post.getDisplayUrl()).exists());
        assertFalse(new File(post.getProfilePicUrl()).exists());
        assertEquals(0, database().countAll());
    }

    @Test
    public void cursorAdapterFollowsItsCursor() {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor first = new MatrixCursor(new String[]{"_id", "username", "profile_pic_url"});
        first.addRow(new Object[]{5, "a", "/a.jpg"});
        HdProfileAdapter adapter = new HdProfileAdapter(context, first);
        // Item count and ids follow the cursor's rows and _id column; a position past the end
        // gives id 0.
        assertEquals(1, adapter.getItemCount());
        assertEquals(5, adapter.getItemId(0));
        assertEquals(0, adapter.getItemId(3));
        // Swapping in the cursor already held returns null, as nothing was replaced.
        assertNull(adapter.swapCursor(first));

        MatrixCursor second = new MatrixCursor(new String[]{"_id", "username", "profile_pic_url"});
        second.addRow(new Object[]{6, "b", "/b.jpg"});
        second.addRow(new Object[]{7, "c", "/c.jpg"});
        // changeCursor closes the cursor it replaces, whereas swapCursor below hands the old one
        // back still open.
        adapter.changeCursor(second);
        assertTrue(first.isClosed());
        assertEquals(2, adapter.getItemCount());
        // Filtering leaves the adapter on the same cursor once the main looper has run the
        // filter's result.
        adapter.getFilter().filter("b");
        Fixtures.idle();
        assertEquals(second, adapter.getCursor());

        int[] removed = new int[1];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed[0] += itemCount;
            }
        });
        // Swapping to null reports the 2 old rows as removed and drops the count to 0.
        assertEquals(second, adapter.swapCursor(null));
        assertEquals(2, removed[0]);
        assertFalse(second.isClosed());
        assertEquals(0, adapter.getItemCount());
        // Binding with no cursor must throw IllegalStateException with exactly this message.
        try {
            adapter.onBindViewHolder(null, 0);
            throw new AssertionError("bound without a cursor");
        } catch (IllegalStateException expected) {
            assertEquals("this should only be called when the cursor is valid", expected.getMessage());
        }
        // A closed cursor takes its rows away.
        adapter.swapCursor(second);
        second.close();
        // Closing the cursor after putting it back reports its 2 rows removed again, bringing the
        // total to 4.
        assertEquals(4, removed[0]);
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * One page shows no dots and three pages show all three. With eight pages and page 5 selected
     * only five show and the first three are GONE, so indexes 3 to 7 are the visible ones.
     */
    @Test
    public void indicatorShowsEveryDotUpToFiveThenAWindow() {
        Context context = RuntimeEnvironment.getApplication();
        OverflowPagerIndicatorView dots = new OverflowPagerIndicatorView(context, null);
        RecyclerView pager = new RecyclerView(context);
        pager.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        MediaAdapter adapter = new MediaAdapter(context);
        pager.setAdapter(adapter);
        adapter.setItems(items(1));
        dots.attachToRecyclerView(pager);
        assertEquals(0, dots.getChildCount());

        adapter.setItems(items(3));
        assertEquals(3, dots.getChildCount());
        dots.selectPage(2);
        assertEquals(3, visible(dots));

        adapter.setItems(items(8));
        assertEquals(8, dots.getChildCount());
        dots.selectPage(5);
        assertEquals(5, visible(dots));
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, dots.getChildAt(i).getVisibility());
        }
    }

    private static ArrayList<InstaMedia> items(int count) {
        ArrayList<InstaMedia> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new InstaMedia());
        }
        return items;
    }

    /**
     * Counts only VISIBLE dots; INVISIBLE and GONE ones are left out.
     */
    private static int visible(OverflowPagerIndicatorView dots) {
        int visible = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            visible += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return visible;
    }
}
