/*
 * Watches the system clipboard while the service is alive and hands Instagram links to
 * InstaDownloaderIntentService. Clip changes reach the listener. It resolves short "ig.me/" links
 * on a background thread by following redirects, while other text goes straight to handleClipText.
 * handleClipText skips links the downloads database already holds and shows a toast for them, and
 * routes post, IGTV and other instagram.com links with different extras. onCreate schedules an
 * alarm that starts the service again and registers the listener. onDestroy sends the restart
 * broadcast and unregisters the listener. onStartCommand takes a timed wake lock and returns
 * START_STICKY.
 */
package com.ixlavio.instaSave.Service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import com.ixlavio.instaSave.InstaOfflineApplication;
import com.ixlavio.instaSave.data.DownloadsDatabase;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ClipboardMonitorService extends Service {

    /**
     * Assigned in onCreate before the listener is registered; the listener reads it on every clip
     * change.
     */
    private ClipboardManager clipboardManager;

    /**
     * Assigned in onCreate; it is the application's shared database when the application instance
     * exists, else a new instance owned by this service.
     */
    private DownloadsDatabase downloadHistory;

    private ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            try {
                ClipData clipData = clipboardManager.getPrimaryClip();
                assert clipData != null;
                // Only the first item is read; for a clip without text getText returns null, so
                // toString throws the NullPointerException caught below.
                final String clipText = clipData.getItemAt(0).getText().toString();

                // The match ignores case, so "IG.ME/" also matches; the request runs off the
                // listener's thread because Android forbids network calls on the main thread.
                if (clipText.toLowerCase().contains("ig.me/")) {

                    // Client with a network interceptor that passes every request through unchanged
                    OkHttpClient okHttpClient = new OkHttpClient.Builder().addNetworkInterceptor(chain -> proceedChain(chain)).build();

                    // Create background thread to follow redirects (IO Operation)
                    new Thread(() -> resolveRedirect(okHttpClient, clipText)).start();

                } else {
                    // Text without "ig.me/" is checked and routed at once on the listener's
                    // thread.
                    handleClipText(clipText);
                }
            } catch (NullPointerException ignored) {} // The clipboard may hold no clip or no text.
        }

        private Response proceedChain(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            return chain.proceed(request);
        }

        private void resolveRedirect(OkHttpClient okHttpClient, String clipText) {
            // OkHttp follows redirects by default, so the final response's request carries the
            // last URL in the chain, not the copied one. The response is closed once read.
            try (Response response = okHttpClient.newCall(new Request.Builder().url(clipText).build()) // Initiate request
                        .execute()) { // Execute the request
                // For example, an ig.me link that redirects to an instagram.com/p/ address reaches
                // handleClipText as that final address and is routed as a post.
                String followedRedirect = response
                        .request() // publicly accessible. Returns the "okhttp3.Request" instance.
                        .url() // Return the redirected URL.
                        .toString();
                // Runs on the background thread, which is why handleClipText posts its toast
                // through a main-looper Handler.
                handleClipText(followedRedirect);
            } catch (IOException | IllegalArgumentException e) {
                // If resolving fails, or the clip holds no URL that a request can be built from,
                // the clip is dropped and never reaches handleClipText.
                e.printStackTrace();
            }
        }
    };

    /**
     * On API 23+ a one-shot, idle-allowed alarm starts this service again a minute from now; older
     * versions get a repeating alarm with a one-second interval, which the suppressed ShortAlarm
     * lint warns about.
     */
    @SuppressLint("ShortAlarm")
    @Override
    public void onCreate() {
        super.onCreate();
        Intent monitorService = new Intent(this, ClipboardMonitorService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, monitorService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        assert alarm != null;
        alarm.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, pendingIntent);
        else
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000, pendingIntent);


        // Register Clipboard Changes Listener
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        assert clipboardManager != null;
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        // If the application instance is null, a database is created with this service as its
        // context.
        downloadHistory = InstaOfflineApplication.getInstance() != null ?
                InstaOfflineApplication.getInstance().getDatabase() : new DownloadsDatabase(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends at once the same action that BootCompletedReceiver schedules, before the listener
        // is removed.
        sendBroadcast(new Intent("com.iGOffline.serviceRestarted"));
        // The null check covers an onCreate that ended before the clipboard manager was assigned.
        if (clipboardManager != null)
            clipboardManager.removePrimaryClipChangedListener(clipListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        assert powerManager != null;
        // A partial wake lock keeps the CPU running with the screen off; each start command
        // creates and acquires a new one that releases itself after ten minutes.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bwxcha:Wakelock");
        assert wakeLock != null;
        wakeLock.acquire(10*60*1000L /*10 minutes*/);
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleClipText(String clipText) {
        // If either check returns true, the link counts as already downloaded and is skipped.
        if (!downloadHistory.isPostSaved(clipText) && !downloadHistory.isProfileSaved(clipText)) {
            if (clipText.toLowerCase().contains("instagram.com/p/")) {
                Intent service = new Intent(ClipboardMonitorService.this, InstaDownloaderIntentService.class);
                service.putExtra("URL", clipText);
                service.putExtra("isProfileUrl", false);
                startService(service);
            } else if (clipText.toLowerCase().contains("instagram.com/tv/")) {
                Intent service = new Intent(ClipboardMonitorService.this, InstaDownloaderIntentService.class);
                service.putExtra("URL", clipText);
                service.putExtra("isProfileUrl", false);
                service.putExtra("isIGTV", true);
                startService(service);
            } else if (clipText.toLowerCase().contains("instagram.com/")) {
                Intent service = new Intent(ClipboardMonitorService.this, InstaDownloaderIntentService.class);
                service.putExtra("URL", clipText);
                service.putExtra("isProfileUrl", true);
                startService(service);
            }
        } else { // Clip text has been downloaded.
            // Show Toast
            new Handler(Looper.getMainLooper()).post(this::showAlreadyDownloadedToast);
        }
    }

    /**
     * Always run through a main-looper Handler, since a Toast needs a Looper and this can be
     * reached from the redirect thread.
     */
    private void showAlreadyDownloadedToast() {
        Toast.makeText(this, "Already Downloaded", Toast.LENGTH_SHORT).show();
    }
}
