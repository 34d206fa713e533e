/*
 * Robolectric tests of the delayed update check and of the share action in MainActivity. Each
 * update test serves one reply from a local MockWebServer and replaces the activity's private
 * httpClient with one routed to that server. It then advances the main looper three seconds so
 * that the check runs. A newer version code fills and shows the update bar, and its button opens
 * the store page and finishes the activity. A same-version, unreadable or failed reply leaves the
 * bar hidden.
 */
package com.ixlavio.instaSave;

import static com.ixlavio.instaSave.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Starts the app with its update URL answered by the local server, and waits for the check
     * three seconds later.
     */
    private static MainActivity startWithUpdateReply(MockResponse reply) throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(reply);
        server.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Field httpClient = MainActivity.class.getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        // The client is swapped after setup but before the looper advances, so the delayed check
        // uses the routed client.
        httpClient.set(activity, Fixtures.routedTo(server, new OkHttpClient()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Blocks until the request has reached the server, so the server is not shut down before
        // the app has asked.
        server.takeRequest();
        View updateView = activity.findViewById(R.id.updateView);
        // The reply is handled off the main thread, so this polls up to 50 times, 20 ms apart
        // (about one second), for the bar; replies that should show nothing use the whole second.
        for (int wait = 0; wait < 50 && updateView.getVisibility() != View.VISIBLE; wait++) {
            Thread.sleep(20);
            idle();
        }
        server.shutdown();
        return activity;
    }

    /**
     * Only versionCode varies: the tests treat 2 as newer than the installed app and 1 as the same
     * version.
     */
    private static MockResponse update(int versionCode) {
        return new MockResponse().setBody("{\"Update\":[{\"Version_Code\":" + versionCode
                + ",\"Version_Name\":\"2.0\",\"What_is_new\":\"Faster downloads\"}]}");
    }

    @Test
    public void newerVersionShowsTheBarWhoseButtonOpensTheStore() throws Exception {
        MainActivity activity = startWithUpdateReply(update(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateView).getVisibility());
        assertEquals("Faster downloads", ((TextView) activity.findViewById(R.id.whats_new)).getText().toString());
        assertEquals("Version: 2.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        activity.findViewById(R.id.update).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixlavio.instaSave", store.getDataString());
        // Opening the store also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionUnreadableReplyOrFailureShowNothing() throws Exception {
        // The replies cover, in order, the same version, a body that is not JSON, and a connection
        // dropped before any reply; each gets a fresh server and activity.
        MockResponse[] replies = {update(1), new MockResponse().setBody("<html>busy</html>"),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)};
        for (MockResponse reply : replies) {
            MainActivity activity = startWithUpdateReply(reply);
            assertEquals(View.GONE, activity.findViewById(R.id.updateView).getVisibility());
        }
    }

    @Test
    public void shareActionOffersTheAppsStorePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share action wraps its text/plain intent in a chooser, so the shared intent is read
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://play.google.com/store/apps/details?id=com.ixlavio.instaSave"));
    }
}
