package com.ixlavio.instaSave.Service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixlavio.instaSave.InstaMedia;
import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.MediaParser;
import com.ixlavio.instaSave.data.DownloadsDatabase;
import com.ixlavio.instaSave.util.WebViewCookieJar;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Saves what a link points at: a post, IGTV video or album ("URL"), a profile's HD picture
 * ("isProfileUrl"), or a story whose JSON the in-app page hands over ("story", with the page as
 * "URL"). Its files go to the app's storage and the row keeps their local paths. Each success
 * sends the local broadcast "com.iGOffline.refresh_list"; a failed fetch or an unreadable reply
 * saves nothing.
 */
public class InstaDownloaderIntentService extends IntentService {

    /**
     * Shares the in-app page's log-in through its cookies. Set once, so a test can point it at a
     * local server first.
     */
    public static OkHttpClient httpClient;

    public InstaDownloaderIntentService() {
        super("InstaDownloaderIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().cookieJar(new WebViewCookieJar()).build();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String link = intent.getStringExtra("URL");
        String story = intent.getStringExtra("story");
        DownloadsDatabase database = InstaOfflineApplication.getInstance().getDatabase();
        try {
            if (story != null) {
                InstaMedia media = MediaParser.parseStory(story);
                saveFiles(media);
                media.setProfilePicUrl(download(media.getProfilePicUrl()));
                media.setShareUrl(link);
                media.setIsStory(true);
                database.insertMedia(media);
            } else if (intent.getBooleanExtra("isProfileUrl", false)) {
                InstaMedia profile = MediaParser.parseProfile(fetch(jsonUrl(link)));
                profile.setHdProfilePicUrl(download(profile.getHdProfilePicUrl()));
                profile.setShareUrl(link);
                database.insertProfile(profile);
            } else {
                InstaMedia media = MediaParser.parseMedia(fetch(jsonUrl(link)));
                saveFiles(media);
                for (InstaMedia child : media.getChildren()) {
                    saveFiles(child);
                }
                media.setProfilePicUrl(download(media.getProfilePicUrl()));
                // The link exactly as given, which the "already downloaded" checks compare.
                media.setShareUrl(link);
                database.insertMedia(media);
            }
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("com.iGOffline.refresh_list"));
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            // A missing URL in the reply ends here too, through Request.Builder.url(null).
            Log.e("InstaDownloader", "nothing saved for " + link, e);
        }
    }

    private void saveFiles(InstaMedia media) throws IOException {
        media.setDisplayUrl(download(media.getDisplayUrl()));
        if (media.isVideo()) {
            media.setVideoUrl(download(media.getVideoUrl()));
        }
    }

    /**
     * The link without its query, asking for the JSON reply.
     */
    private static String jsonUrl(String link) {
        int query = link.indexOf('?');
        return (query < 0 ? link : link.substring(0, query)) + "?__a=1";
    }

    private Response get(Request request) throws IOException {
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + request.url());
        }
        return response;
    }

    private String fetch(String url) throws IOException {
        try (Response response = get(new Request.Builder().url(url).build())) {
            return response.body().string();
        }
    }

    /**
     * Saves the file under the app's files folder, keeping the remote name's extension, and
     * returns its local path.
     */
    private String download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        String path = request.url().encodedPath();
        String extension = path.lastIndexOf('.') > path.lastIndexOf('/')
                ? path.substring(path.lastIndexOf('.')) : "";
        File folder = new File(getFilesDir(), "media");
        folder.mkdirs();
        try (Response response = get(request)) {
            File file = File.createTempFile("insta_", extension, folder);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
            return file.getAbsolutePath();
        }
    }
}
