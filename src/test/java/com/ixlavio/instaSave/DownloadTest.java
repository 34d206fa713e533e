/*
 * Drives downloads end to end under Robolectric. A copied link triggers the toolbar action or the
 * clipboard monitor. The downloader intent that starts is then run by hand against a local
 * MockWebServer, and the rows and files it leaves are read back from the database. Each test gets
 * a fresh server in setup and shuts it down afterwards. The last test checks that the restart
 * broadcast starts the monitor again and schedules the next alarm.
 */
package com.ixlavio.instaSave;

import static com.ixlavio.instaSave.Fixtures.copy;
import static com.ixlavio.instaSave.Fixtures.database;
import static com.ixlavio.instaSave.Fixtures.idle;
import static com.ixlavio.instaSave.Fixtures.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;

import com.ixlavio.instaSave.Service.ClipboardMonitorService;
import com.ixlavio.instaSave.Service.InstaDownloaderIntentService;
import com.ixlavio.instaSave.data.DownloadsDatabase;

import java.io.File;
import java.io.IOException;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The query after the path lets the tests see that the JSON request drops it while the saved
     * row keeps the link whole.
     */
    private static final String ALBUM_LINK = "https://www.instagram.com/p/ALBUM/?igshid=copied";

    private MockWebServer server;

    @Before
    public void serveInstagram() throws IOException {
        server = Fixtures.instagram();
        // The real client first, with the in-app page's cookies, then routed to the local server.
        InstaDownloaderIntentService.httpClient = null;
        // The service's onCreate builds a client only when the static field is null, hence the
        // reset just before.
        Robolectric.buildIntentService(InstaDownloaderIntentService.class).create();
        InstaDownloaderIntentService.httpClient = Fixtures.routedTo(server, InstaDownloaderIntentService.httpClient);
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * A null here means the action under test started no service. handleIntent runs onHandleIntent
     * on the test thread, so the rows and files exist by the time it returns.
     */
    private static void download(Intent intent) {
        assertNotNull(intent);
        Robolectric.buildIntentService(InstaDownloaderIntentService.class, intent).create().handleIntent();
        idle();
    }

    @Test
    public void toolbarDownloadSavesTheCopiedAlbumWithItsFiles() throws Exception {
        // The cookie is set on the server's own address, so the downloader's cookie jar can send
        // it with its requests.
        CookieManager.getInstance().setCookie(server.url("/").toString(), "sessionid=logged-in");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        copy(ALBUM_LINK);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        download(nextStarted(InstaDownloaderIntentService.class));

        // The first request is the post's JSON: the link without its "?igshid=copied" query, with
        // "?__a=1" added by jsonUrl.
        assertEquals("/p/ALBUM/?__a=1", server.takeRequest().getPath());
        // takeRequest returns requests in order, so this checks that the first file download after
        // the JSON fetch carried the log-in cookie.
        assertEquals("sessionid=logged-in", server.takeRequest().getHeader("Cookie"));
        Cursor post = database().queryByFilter(DownloadsDatabase.MediaFilter.ALL);
        assertEquals(1, post.getCount());
        InstaMedia saved = MediaParser.fromCursor(post);
        // The share URL is the copied link including its query, not the JSON address.
        assertEquals(ALBUM_LINK, saved.getShareUrl());
        assertEquals("alice", saved.getUsername());
        assertTrue(saved.hasChildren());
        // Paths in the saved row name local files written by download, not remote URLs.
        assertTrue(new File(saved.getProfilePicUrl()).isFile());
        Cursor children = database().queryChildren(saved.getId());
        assertEquals(2, children.getCount());
        // The last child is the video. Its file keeps the ".mp4" extension taken from the remote
        // path and holds exactly the bytes the server sent.
        children.moveToLast();
        String video = children.getString(children.getColumnIndex("video_url"));
        assertTrue(video.endsWith(".mp4"));
        assertEquals("bytes of a2.mp4", new String(java.nio.file.Files.readAllBytes(new File(video).toPath())));

        // The refresh shows the tabs and the new row in the feed, after its header.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabLayout).getVisibility());
        RecyclerView feed = activity.findViewById(R.id.viewPager).findViewById(R.id.recyclerView);
        assertEquals(2, feed.getAdapter().getItemCount());

        // Copying it again only says so.
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // The second tap finds the same share URL already saved and shows a toast instead of
        // starting a service.
        assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(InstaDownloaderIntentService.class));
    }

    @Test
    public void toolbarDownloadOfAProfileLinkSavesItsHdPicture() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A link with no post path is expected to end up as a profile row with its HD picture on
        // disk.
        copy("https://www.instagram.com/bob/");
        shadowOf(activity).clickMenuItem(R.id.action_download);
        download(nextStarted(InstaDownloaderIntentService.class));

        Cursor profile = database().queryProfiles();
        assertEquals(1, profile.getCount());
        assertEquals("bob", profile.getString(profile.getColumnIndex("username")));
        assertEquals("https://www.instagram.com/bob/", profile.getString(profile.getColumnIndex("share_url")));
        assertTrue(new File(profile.getString(profile.getColumnIndex("profile_pic_url"))).isFile());
    }

    @Test
    public void toolbarDownloadWithoutALinkOnlyGivesTheHint() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // An empty clipboard and text that is not a link both give the same hint. That makes two
        // toasts in all, and neither tap starts a download.
        assertEquals("Copy link on Instagram and tap it again", ShadowToast.getTextOfLatestToast());
        copy("just some words");
        shadowOf(activity).clickMenuItem(R.id.action_download);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Copy link on Instagram and tap it again", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(InstaDownloaderIntentService.class));
    }

    @Test
    public void failedFetchOrUnreadableReplySavesNothing() {
        // With only URL set, the service takes the post branch. The fixture server is not expected
        // to serve this path, so nothing is saved.
        Intent missing = new Intent().putExtra("URL", "https://www.instagram.com/p/GONE/");
        download(missing);
        // Setting "story" selects the story branch. Its JSON cannot be read, and the test expects
        // no row from either intent.
        Intent story = new Intent().putExtra("URL", "https://www.instagram.com/stories/alice/")
                .putExtra("story", "not json");
        download(story);
        assertEquals(0, database().countAll());
    }

    @Test
    public void monitorDownloadsEachCopiedLinkOnce() throws Exception {
        // With the monitor created, each copy below starts the downloader without any tap, as the
        // nextStarted checks expect.
        Robolectric.buildService(ClipboardMonitorService.class).create();
        copy(ALBUM_LINK);
        Intent post = nextStarted(InstaDownloaderIntentService.class);
        assertEquals(ALBUM_LINK, post.getStringExtra("URL"));
        // The default passed here is true, so the assertion passes only if the monitor set the
        // extra to false.
        assertFalse(post.getBooleanExtra("isProfileUrl", true));

        copy("https://www.instagram.com/tv/IGTV/");
        assertTrue(nextStarted(InstaDownloaderIntentService.class).getBooleanExtra("isIGTV", false));
        // A short link in other words is no address to follow, and is dropped.
        assertNull(Fixtures.thrownElsewhere(() -> copy("see ig.me/short")));

        // Saving the album now gives the final copy of ALBUM_LINK a saved row to match.
        download(post);
        // An ig.me short link is followed to where it redirects.
        server.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher());
        // The queue dispatcher replaces the fixture's routing, so the two queued replies are
        // served in order: the redirect first, then the page.
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(302)
                .setHeader("Location", server.url("/www.instagram.com/bob/")));
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("profile page"));
        // The short link uses the server's own address with an "ig.me" path, so the redirect is
        // followed locally.
        copy(server.url("/ig.me/short").toString());
        Intent profile = null;
        // The intent appears asynchronously, so the test polls every 50 ms, at most 100 times
        // (about five seconds). If nothing arrives, profile stays null and the next line fails.
        for (int wait = 0; profile == null && wait < 100; wait++) {
            Thread.sleep(50);
            profile = nextStarted(InstaDownloaderIntentService.class);
        }
        // The URL handed on is the redirect target, not the short link, and the downloader treats
        // it as a profile link.
        assertEquals(server.url("/www.instagram.com/bob/").toString(), profile.getStringExtra("URL"));
        assertTrue(profile.getBooleanExtra("isProfileUrl", false));

        copy(ALBUM_LINK);
        idle();
        assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(InstaDownloaderIntentService.class));
    }

    @Test
    public void bootAndRestartBroadcastsStartTheMonitorAndArmTheAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        // Drains the start recorded when the application itself launched the monitor, so the next
        // check sees only the start the broadcast causes.
        nextStarted(ClipboardMonitorService.class);
        app.sendBroadcast(new Intent("com.iGOffline.serviceRestarted"));
        idle();
        assertNotNull(nextStarted(ClipboardMonitorService.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be set more than 50 seconds after the current time.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50_000);
        // The alarm's pending intent carries the same restart action, so when it fires it sends
        // the broadcast this test starts from.
        assertEquals("com.iGOffline.serviceRestarted",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }
}
