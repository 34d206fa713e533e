package com.ixlavio.instaSave;

import android.app.Application;
import android.content.Intent;

import com.ixlavio.instaSave.Service.ClipboardMonitorService;
import com.ixlavio.instaSave.data.DownloadsDatabase;

/**
 * Holds the one database of the app and starts the clipboard monitor when the app starts.
 */
public class InstaOfflineApplication extends Application {

    private static InstaOfflineApplication instance;

    private DownloadsDatabase database;

    public static InstaOfflineApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = new DownloadsDatabase(this);
        startService(new Intent(this, ClipboardMonitorService.class));
    }

    public DownloadsDatabase getDatabase() {
        return database;
    }
}
