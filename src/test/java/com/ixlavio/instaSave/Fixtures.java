/*
 * Shared helpers for the Robolectric tests: canned JSON replies, a local MockWebServer that serves
 * them and the media files they link to, an interceptor that redirects a client there, and a fake
 * media store. Other helpers write placeholder files, save posts through the app's database, drain
 * started-service intents, catch exceptions from background threads, and lay out a RecyclerView so
 * a row can be inspected. post() and savePost() record files written by file(), so delete tests
 * can check the disk.
 */
package com.ixlavio.instaSave;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlavio.instaSave.data.DownloadsDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test data and Instagram's replies, served from MockWebServer on 127.0.0.1.
 */
final class Fixtures {

    /**
     * An album with hashtags in its caption, owner id 7 and a location, and two children: a
     * picture, and a video whose video_url differs from its display_url.
     */
    static final String ALBUM_JSON = "{\"graphql\":{\"shortcode_media\":{"
            + "\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"Sunny day #sun, #sea.\"}}]},"
            + "\"owner\":{\"profile_pic_url\":\"https://cdn.test/owner.jpg\",\"username\":\"alice\",\"id\":7},"
            + "\"location\":{\"name\":\"Erbil\"},"
            + "\"is_video\":false,\"display_url\":\"https://cdn.test/a1.jpg\","
            + "\"edge_sidecar_to_children\":{\"edges\":["
            + "{\"node\":{\"is_video\":false,\"display_url\":\"https://cdn.test/a1.jpg\"}},"
            + "{\"node\":{\"is_video\":true,\"display_url\":\"https://cdn.test/a2.jpg\",\"video_url\":\"https://cdn.test/a2.mp4\"}}]}}}}";
    static final String PROFILE_JSON = "{\"user\":{\"username\":\"bob\","
            + "\"hd_profile_pic_url_info\":{\"url\":\"https://cdn.test/bob_hd.jpg\"}}}";
    /**
     * A story reply is flat: its fields sit at the top level, with no graphql wrapper.
     */
    static final String STORY_JSON = "{\"display_url\":\"https://cdn.test/story.jpg\",\"is_video\":true,"
            + "\"video_url\":\"https://cdn.test/story.mp4\",\"profile_pic_url\":\"https://cdn.test/owner.jpg\","
            + "\"username\":\"alice\"}";

    private Fixtures() {
    }

    /**
     * Serves the album as /p/ALBUM/, the profile as /bob/, and the media files; anything else is
     * a 404.
     */
    static MockWebServer instagram() throws IOException {
        // Keys are request paths with the query included, because RecordedRequest.getPath returns
        // both; a request for /p/ALBUM/ without ?__a=1 would miss and get a 404.
        Map<String, String> routes = new HashMap<>();
        routes.put("/p/ALBUM/?__a=1", ALBUM_JSON);
        routes.put("/bob/?__a=1", PROFILE_JSON);
        for (String file : new String[]{"owner.jpg", "a1.jpg", "a2.jpg", "a2.mp4", "bob_hd.jpg", "story.jpg", "story.mp4"}) {
            routes.put("/" + file, "bytes of " + file);
        }
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = routes.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().writeUtf8(body));
            }
        });
        server.start();
        return server;
    }

    /**
     * The client with every request sent to the local server instead, path and query kept.
     */
    static OkHttpClient routedTo(MockWebServer server, OkHttpClient client) {
        return client.newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl local = request.url().newBuilder().scheme("http").host(server.getHostName())
                    .port(server.getPort()).build();
            return chain.proceed(request.newBuilder().url(local).build());
        }).build();
    }

    /**
     * The device's media store as a gallery app reads it: the rows inserted into it.
     */
    static final class Gallery extends ContentProvider {
        /**
         * Holds each inserted ContentValues in insert order; tests read this list to see what was
         * handed to the media store.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the list size after adding, so the first insert gets id 1 and
            // the second id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static Gallery gallery() {
        Gallery gallery = new Gallery();
        // Registered under the MediaStore authority, so the app's inserts into MediaStore URIs
        // land in this provider's rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        return gallery;
    }

    static DownloadsDatabase database() {
        return InstaOfflineApplication.getInstance().getDatabase();
    }

    static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /**
     * The next started service of that class, the others before it dropped; null when none.
     */
    static Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Each getNextStartedService call removes one intent, so intents for other services met on
        // the way are lost to later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * What another thread left uncaught while the action ran or in the half second after it;
     * null when nothing.
     */
    static Throwable thrownElsewhere(Runnable action) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        // The previous default handler is saved so the finally block can restore it even when the
        // action throws.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Only the last uncaught exception is kept; a later one overwrites an earlier one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try {
            action.run();
            // Gives background threads started by the action half a second to fail before the
            // handler is removed.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return thrown[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A file in the app's storage, as the downloader leaves them.
     */
    static String file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("bytes of " + name).getBytes());
        }
        return file.getAbsolutePath();
    }

    static InstaMedia post(String username, long profileId, String shareUrl, boolean isVideo) throws IOException {
        InstaMedia post = new InstaMedia();
        post.setUsername(username);
        post.setProfileId(profileId);
        post.setShareUrl(shareUrl);
        post.setTitle("Hello #one two #three");
        // The profile picture file depends only on the username, so every post by one user shares
        // it; the display file mixes in the link's hash to stay separate per post.
        post.setProfilePicUrl(file(username + ".jpg"));
        post.setDisplayUrl(file(username + shareUrl.hashCode() + ".jpg"));
        post.setIsVideo(isVideo);
        if (isVideo) {
            post.setVideoUrl(file(username + shareUrl.hashCode() + ".mp4"));
        }
        return post;
    }

    /**
     * Saves a post, with children when their count is above 0, and returns its row id.
     */
    static long savePost(String username, long profileId, String shareUrl, int children) throws IOException {
        InstaMedia post = post(username, profileId, shareUrl, false);
        for (int i = 0; i < children; i++) {
            InstaMedia child = new InstaMedia();
            // Child files add an index suffix, so an album with 3 children writes three distinct
            // pictures besides the post's own.
            child.setDisplayUrl(file(username + shareUrl.hashCode() + "_" + i + ".jpg"));
            post.getChildren().add(child);
        }
        post.setHasChildren(children > 0);
        database().insertMedia(post);
        // The row id is read from whichever row the ALL query's cursor is positioned on, as that
        // query returns it.
        Cursor rows = database().queryByFilter(DownloadsDatabase.MediaFilter.ALL);
        return rows.getLong(rows.getColumnIndex("_id"));
    }

    static RecyclerView list(AppCompatActivity activity, Class<? extends Fragment> tab) {
        // Returns the RecyclerView of the first attached fragment that is an instance of the given
        // class; if there is none, an AssertionError names the class.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    static View row(RecyclerView list, int position) {
        // The list creates and binds row views only during layout. So pending main-looper work
        // runs first, and the list is measured and laid out by hand at 1080 by 5000 pixels before
        // the holder is looked up.
        idle();
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
