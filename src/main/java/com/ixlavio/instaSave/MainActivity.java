/*
 * Hosts the main screen: a four-tab pager of list and grid fragments, plus one shared frame. While
 * the database holds no media, that frame shows an intro fragment; while the toolbar search is
 * open, it shows a search fragment. The download action reads the clipboard and hands post or
 * profile links to InstaDownloaderIntentService, and a local refresh broadcast later reveals the
 * tabs once something is saved. Three seconds after creation an update check runs on OkHttp's
 * thread and posts any newer-version banner back to the main looper. Touches pass through
 * DisplayImageHelper before the views, with its listener attached only between onResume and
 * onPause.
 */
package com.ixlavio.instaSave;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.instaSave.Service.InstaDownloaderIntentService;
import com.ixlavio.instaSave.Widget.BaseSearchView;
import com.ixlavio.instaSave.Widget.DisplayImageHelper;
import com.ixlavio.instaSave.dialog.MainGridFragment;
import com.ixlavio.instaSave.dialog.MainListFragment;
import com.ixlavio.instaSave.dialog.PostIntroFragment;
import com.ixlavio.instaSave.dialog.SavedGridFragment;
import com.ixlavio.instaSave.dialog.SavedListFragment;
import com.ixlavio.instaSave.dialog.SearchFragment;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.a.a.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * One client shared by every request this activity queues through enqueueRequest.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Fetched once per creation by checkForUpdate; the reply is expected to be JSON holding an
     * Update array, as read by parseUpdateResponse.
     */
    private final String updateUrl = "http://updates.example/Apps/Android/Bwxcha/Update.php";
    private View updateView;
    private DisplayImageHelper.TouchListener touchListener;
    private DisplayImageHelper displayImageHelper;

    /**
     * All six fragments are created once in onCreate and reused. The pager adapter hands out four
     * of them, while the intro and search fragments are added to or removed from R.id.frameLayout
     * directly.
     */
    private MainListFragment mediaListFragment;
    private MainGridFragment gridFragment;
    private PostIntroFragment introFragment;
    private SavedListFragment profileFragment;
    private SavedGridFragment storiesFragment;
    private SearchFragment searchFragment;
    /**
     * Kept so onDestroy can unregister this same instance.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mediaListFragment = new MainListFragment();
        searchFragment = new SearchFragment();
        gridFragment = new MainGridFragment();
        introFragment = new PostIntroFragment();
        profileFragment = new SavedListFragment();
        storiesFragment = new SavedGridFragment();

        setSupportActionBar(findViewById(R.id.toolbar));
        // The action bar exists because setSupportActionBar ran just above; the up arrow is
        // handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        displayImageHelper = new DisplayImageHelper(this);
        // Both callbacks are empty, but the listener is still registered in onResume and removed
        // in onPause.
        touchListener = new DisplayImageHelper.TouchListener() {
            @Override
            public void onShow(View v) {
            }

            @Override
            public void onDismiss(View v) {
            }
        };

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_format_list_bulleted_white_24dp));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_apps_white_24dp));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_person_white_24dp));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_insta_stories));

        // Built after the fragment fields are assigned, since getItem returns those fields.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);

        // setupWithViewPager rebuilds the tab list from the adapter, so the icons are applied
        // again by position right afterwards.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_format_list_bulleted_white_24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_apps_white_24dp);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_person_white_24dp);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_insta_stories);

        // With nothing saved yet, the intro shows in place of the tabs and pager until the
        // refresh receiver below reveals them.
        if (InstaOfflineApplication.getInstance().getDatabase().countAll() == 0) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, introFragment)
                    .commit();
        }

        // Delayed three seconds on the main looper; the request itself is queued asynchronously,
        // so onCreate never waits on the network.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkForUpdate, 3000);

        // Assigned here, before any menu exists, because the download action reads it.
        clipboardManager = (ClipboardManager) getSystemService(Context
                .CLIPBOARD_SERVICE);

        // The receiver is only acted on once the database holds at least one media row: it reveals
        // the tabs and pager and drops the intro fragment. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts again on every broadcast instead of trusting the intent, so a refresh
                // that arrives while the database is still empty leaves the intro in place.
                if (InstaOfflineApplication.getInstance().getDatabase().countAll() > 0) {
                    try {
                        if (tabLayout != null) {
                            if (tabLayout.getVisibility() == View.GONE)
                                tabLayout.setVisibility(View.VISIBLE);
                        }

                        if (viewPager != null) {
                            if (viewPager.getVisibility() == View.GONE)
                                viewPager.setVisibility(View.VISIBLE);
                        }

                        FragmentTransaction fragmentTransaction =
                                getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(introFragment);
                        // commit throws IllegalStateException once the activity has saved its
                        // state. That case is swallowed, so the tabs may already be visible while
                        // the intro fragment stays attached.
                        fragmentTransaction.commit();
                    } catch (IllegalStateException ise) {
                    }
                }
            }
        }, new IntentFilter("com.iGOffline.refresh_list"));

        a_2.a(this);
        a_2.a();

        a_2.a(10);
        a_2.b(30);
    }

    /**
     * Set in onCreate and read only by the download action in onOptionsItemSelected.
     */
    private ClipboardManager clipboardManager;

    /**
     * Holds the three fields of the update reply. When parsing fails they stay 0 and null, and a
     * version code of 0 never exceeds the installed one, so no banner appears.
     */
    private class UpdateInfo {
        public int versionCode;
        public String versionName;
        public String whatsNew;
    }

    private void checkForUpdate() {
        // onFailure ignores network errors, so a failed check shows nothing and is not retried.
        enqueueRequest(updateUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            private void notifyUpdate(UpdateInfo info) {
                showUpdate(info);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A NullPointerException anywhere in this block is swallowed by the catch
                    // below, so the check simply ends.
                    UpdateInfo info = parseUpdateResponse(response.body().string());

                    PackageInfo pInfo = null;
                    try {
                        pInfo = getApplicationContext().getPackageManager()
                                .getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Only offer the update when the server reports a newer version code
                    if (pInfo != null && info.versionCode > pInfo.versionCode) {
                        // Example: a server Version_Code of 12 against an installed 11 posts the
                        // banner; 11 or lower does nothing.
                        new Handler(Looper.getMainLooper()).post(() -> notifyUpdate(info));
                    }
                } catch (NullPointerException npe) {
                }
            }
        });
    }

    /**
     * Never returns null. A body that isn't JSON, or one without an Update array, yields the
     * defaults. Each array element writes the three fields in turn, so the last element wins, and
     * an element that throws partway keeps whatever it set before the throw.
     */
    private UpdateInfo parseUpdateResponse(String response) {
        JSONObject jsonResponse = null;
        JSONArray updateArray = null;

        UpdateInfo info = new UpdateInfo();

        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonResponse != null)
            try {
                updateArray = jsonResponse.getJSONArray("Update");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        else
            return info;

        if (updateArray != null) {
            for (int i = 0; i < updateArray.length(); i++) {
                try {
                    JSONObject jsonobject = updateArray.getJSONObject(i);
                    info.versionCode = jsonobject.getInt("Version_Code");
                    info.versionName = jsonobject.getString("Version_Name");
                    info.whatsNew = jsonobject.getString("What_is_new");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else
            return info;

        return info;
    }

    /**
     * Needs the layout's updateView, update, whats_new and version views. The %s%s format just
     * concatenates, so the label's current text is followed directly by versionName with no
     * separator.
     */
    private void showUpdate(UpdateInfo info) {
        updateView = findViewById(R.id.updateView);
        findViewById(R.id.update).setOnClickListener(this::onUpdateClicked);

        TextView whatsNew = findViewById(R.id.whats_new);
        whatsNew.setText(info.whatsNew);

        TextView version = findViewById(R.id.version);
        version.setText(String.format("%s%s", version.getText().toString(), info.versionName));

        updateView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the banner, opens the store listing, then finishes this activity.
     */
    private void onUpdateClicked(View v) {
        updateView.setVisibility(View.GONE);

        openPlayStore();

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate acts as the back button, and only this branch returns
        // early.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_download) {
            try {
                // Any null along this chain, such as an empty clipboard or a clip item without
                // text, becomes a NullPointerException, caught below with the same hint toast.
                String copiedLink = clipboardManager.getPrimaryClip().getItemAt(0).getText()
                        .toString();

                // The saved check runs on the raw link before the type test, so a link already
                // recorded as a post or a profile is never sent to the service again.
                if (InstaOfflineApplication.getInstance().getDatabase().isPostSaved(copiedLink)
                        || InstaOfflineApplication.getInstance().getDatabase()
                        .isProfileSaved(copiedLink))
                    Toast.makeText(this, "Already Downloaded", Toast.LENGTH_SHORT).show();
                else
                    if (copiedLink.toLowerCase().contains("instagram.com/p/")) {
                        // Matched case-insensitively. The /p/ test must come before the plain
                        // domain test because every post link also contains instagram.com/;
                        // swapping them would send posts as profile URLs. The service gets the
                        // link, Download set to true, and isProfileUrl saying which kind it is.
                        Intent intent = new Intent(this, InstaDownloaderIntentService.class);
                        intent.putExtra("URL", copiedLink);
                        intent.putExtra("Download", true);
                        intent.putExtra("isProfileUrl", false);
                        startService(intent);
                    } else if (copiedLink.toLowerCase().contains("instagram.com/")) {
                        Intent intent = new Intent(this, InstaDownloaderIntentService.class);
                        intent.putExtra("URL", copiedLink);
                        intent.putExtra("isProfileUrl", true);
                        intent.putExtra("Download", true);
                        startService(intent);
                    } else {
                        // Copied text that mentions no instagram.com address at all.
                        Toast.makeText(this, "Copy link on Instagram and tap it again",
                                Toast.LENGTH_SHORT).show();
                    }
            } catch (NullPointerException npe) {
                Toast.makeText(this, "Copy link on Instagram and tap it again", Toast
                        .LENGTH_SHORT).show();
            }
        }

        if (item.getItemId() == R.id.action_instagram) {
            startActivity(new Intent(this, InstagramPageActivity.class));
        }

        // Opens a chooser with a plain-text message ending in this app's store link, built from
        // its package name. The toast shows right after the chooser starts.
        if (item.getItemId() == R.id.action_share) {
            String mimeType = "text/plain";

            ShareCompat.IntentBuilder
                    .from(this)
                    .setType(mimeType)
                    .setChooserTitle("choose an app to share Bwxcha")
                    .setText("Downloader for Instagram download (Profile picture & stories " +
                            "photos and Videos & posts photos and Videos)\n\n" +
                            "http://play.google.com/store/apps/details?id=" + getPackageName())
                    .startChooser();

            Toast.makeText(this, "Share (Bwxcha) to your friends", Toast.LENGTH_SHORT).show();
        }

        // The download, Instagram and share items fall through to the superclass result rather
        // than returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The search action's view must be a BaseSearchView, or the cast throws.
        BaseSearchView searchView = (BaseSearchView) menu.findItem(R.id.action_search)
                .getActionView();

        if (searchView != null) {
            searchView.setQueryHint("Search to page...");
            // onCreate assigns searchFragment before the menu is created, so its query listener is
            // normally attached here.
            if (searchFragment != null)
                searchView.setOnQueryTextListener(searchFragment.queryListener);
            // Opening swaps the search fragment into the shared frame in place of the tabs;
            // closing undoes that.
            searchView.setOnCloseListener(this::onSearchClosed);
            searchView.setOnSearchClickListener(this::onSearchOpened);
            searchView.setIconifiedByDefault(true);
        }

        return true;
    }

    /**
     * Shows the tabs and pager again and removes the search fragment. Returning false lets the
     * search view go on with its own clearing and collapsing.
     */
    private boolean onSearchClosed() {
        try {
            if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
            }

            if (viewPager != null) {
                viewPager.setVisibility(View.VISIBLE);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.remove(searchFragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException ise) {
            // Thrown by commit once state has been saved; the change is dropped and only logged.
            Log.e("MainActivity", ise.getMessage());
        }

        return false;
    }

    /**
     * replace removes whatever fragments sit in R.id.frameLayout before adding the search
     * fragment, including the intro fragment if it is showing.
     */
    private void onSearchOpened(View v) {
        try {
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }

            if (viewPager != null) {
                viewPager.setVisibility(View.GONE);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.frameLayout, searchFragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException ise) {
            Log.e("MainActivity", ise.getMessage());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // displayImageHelper gets the event first. If it consumes the event, normal dispatch to
            // the views is skipped.
            return displayImageHelper.handleTouchEvent(ev) || super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            // If displayImageHelper throws IllegalArgumentException, the event still reaches the
            // views through normal dispatch.
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the helper holds the listener only while this activity is in the
        // foreground.
        displayImageHelper.addListener(touchListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayImageHelper.removeListener(touchListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate before the superclass tears down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Builds a GET request and queues it on httpClient, and the callback then runs on OkHttp's
     * thread. A malformed or null URL makes the builder throw; this is only logged, and the
     * callback is never called.
     */
    private void enqueueRequest(String url, Callback callback) {
        try {
            Request request = new Request.Builder().url(url).build();
            httpClient.newCall(request).enqueue(callback);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Searches the activities that handle a market: link for the Play Store package. When it is
     * found, the intent is pinned to that component and started in a new task, so no chooser
     * appears. Otherwise the https store page opens in whatever handles web links.
     */
    public void openPlayStore() {
        String packageName = getPackageName();

        Intent iMarket = new Intent(Intent.ACTION_VIEW);
        iMarket.setData(Uri.parse("market://details?id=" + packageName));

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(iMarket, 0);

        // Prefer the Play Store app; fall back to the browser when it is not installed
        boolean playStoreInstalled = false;
        for (ResolveInfo info : list) {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo activity = info.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                        activity.name);
                iMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                iMarket.setComponent(name);
                startActivity(iMarket);
                playStoreInstalled = true;
                break;
            }
        }

        if (!playStoreInstalled) {
            Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                    ".com/store/apps/details?id=" + packageName));
            startActivity(iBrowser);
        }
    }

    /**
     * Serves the four fragments built in onCreate instead of creating new ones, so each page keeps
     * the same instance. Positions 0 to 3 match the four tab icons, and any other position falls
     * back to the list fragment.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0:
                    return mediaListFragment;
                case 1:
                    return gridFragment;
                case 2:
                    return profileFragment;
                case 3:
                    return storiesFragment;
                default:
                    return mediaListFragment;
            }
        }

        @Override
        public int getCount() {
            // Must stay equal to the four tabs and the four cases in getItem.
            return 4;
        }
    }
}
