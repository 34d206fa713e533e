/*
 * Drives the in-app Instagram page. The page is opened from MainActivity's toolbar, its WebView
 * client is fired by hand, and the tests call straight into the JavaScript interface the page
 * registers. Downloads started by those calls run synchronously through the intent service against
 * the local MockWebServer, and the tests then check the saved rows and files.
 */
package com.ixlavio.instaSave;

import static com.ixlavio.instaSave.Fixtures.database;
import static com.ixlavio.instaSave.Fixtures.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.ixlavio.instaSave.Service.InstaDownloaderIntentService;
import com.ixlavio.instaSave.Widget.InstaWebView;
import com.ixlavio.instaSave.util.JsScripts;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InstagramPageTest {

    /**
     * Builds the page activity from the intent MainActivity started, then finds the InstaWebView
     * among the children of the content view's first child, the refresh layout.
     */
    private static InstaWebView openFromToolbar() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_instagram);
        Intent page = shadowOf(main).getNextStartedActivity();
        InstagramPageActivity activity = Robolectric.buildActivity(InstagramPageActivity.class, page).setup().get();
        ViewGroup refreshLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (refreshLayout.getChildAt(i) instanceof InstaWebView) {
                return (InstaWebView) refreshLayout.getChildAt(i);
            }
        }
    }

    @Test
    public void pageLoadsRunsTheScriptsAndReloadsWhenPulled() throws Exception {
        InstaWebView webView = openFromToolbar();
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://www.instagram.com/", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // ShadowWebView loads nothing, so the finished-page callback is invoked directly; the
        // client responds by loading the stories script.
        page.getWebViewClient().onPageFinished(webView, "https://www.instagram.com/");
        assertEquals(JsScripts.STORIES_SCRIPT, page.getLastLoadedUrl());
        // Loading a blank page first means the script can only reappear as the last loaded URL
        // through the scroll handling within 350 ms.
        webView.loadUrl("about:blank");
        webView.scrollTo(0, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(JsScripts.STORIES_SCRIPT, page.getLastLoadedUrl());

        // The refresh listener is a private field of SwipeRefreshLayout; it is read by reflection
        // so the test can fire a pull-to-refresh without touch events.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(webView.getParent())).onRefresh();
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void injectedButtonsSavePostsStoriesAndProfiles() throws Exception {
        MockWebServer server = Fixtures.instagram();
        // Replaces the service's static client with one routed to the local server, so the
        // fixtures answer both the JSON lookups and the media downloads.
        InstaDownloaderIntentService.httpClient = Fixtures.routedTo(server, new OkHttpClient());
        InstagramPageActivity.ScriptInterface buttons = (InstagramPageActivity.ScriptInterface)
                shadowOf(openFromToolbar()).getJavascriptInterface("bwxchaInterface");

        buttons.sendValueFromHtml("https://www.instagram.com/p/ALBUM/");
        // The intent the interface started runs on the test thread, so the download and database
        // insert finish before the next step.
        Robolectric.buildIntentService(InstaDownloaderIntentService.class,
                nextStarted(InstaDownloaderIntentService.class)).create().handleIntent();
        buttons.stories("https://www.instagram.com/stories/alice/1/", Fixtures.STORY_JSON);
        Robolectric.buildIntentService(InstaDownloaderIntentService.class,
                nextStarted(InstaDownloaderIntentService.class)).create().handleIntent();
        server.shutdown();

        assertEquals("https://www.instagram.com/p/ALBUM/",
                MediaParser.fromCursor(database().queryByFilter(com.ixlavio.instaSave.data.DownloadsDatabase.MediaFilter.ALL)).getShareUrl());
        InstaMedia story = MediaParser.fromCursor(database().queryStories());
        assertEquals("alice", story.getUsername());
        assertEquals("https://www.instagram.com/stories/alice/1/", story.getShareUrl());
        assertTrue(story.isVideo());
        // The story's URLs now name local files, which shows the media were downloaded rather than
        // only the remote links stored.
        assertTrue(new File(story.getVideoUrl()).isFile());
        assertTrue(new File(story.getDisplayUrl()).isFile());
        assertTrue(new File(story.getProfilePicUrl()).isFile());

        buttons.sendValueFromHtml("https://www.instagram.com/bob/");
        // Each default value is the opposite of what the link should set, so an absent extra fails
        // the assertion.
        assertTrue(nextStarted(InstaDownloaderIntentService.class).getBooleanExtra("isProfileUrl", false));
        buttons.sendValueFromHtml("https://www.instagram.com/tv/IGTV/");
        assertEquals(false, nextStarted(InstaDownloaderIntentService.class).getBooleanExtra("isProfileUrl", true));
    }
}
