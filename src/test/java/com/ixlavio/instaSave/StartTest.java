/*
 * Robolectric tests of how the main screen starts and how it tears down. The first test shows that
 * the clipboard service is already asked to start before any activity exists. It then checks that
 * an empty database gives an intro with language switches instead of the tabs. Saving a post and
 * sending the refresh broadcast swaps the intro for four tabs. The second test opens and closes
 * the screen and checks that every receiver it registered is unregistered again.
 */
package com.ixlavio.instaSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.instaSave.Service.ClipboardMonitorService;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheIntroUntilSomethingIsSaved() {
        // This check runs before any activity is built, so the service start was recorded while
        // the test application was being created.
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        TextView intro = activity.findViewById(R.id.tv_intro);
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewPager).getVisibility());
        // With nothing saved, the intro text defaults to the English string.
        assertEquals(activity.getString(R.string.insta_intro), intro.getText().toString());

        activity.findViewById(R.id.tv_intro_ku).performClick();
        assertEquals(activity.getString(R.string.insta_intro_ku), intro.getText().toString());
        activity.findViewById(R.id.tv_intro_en).performClick();
        assertEquals(activity.getString(R.string.insta_intro), intro.getText().toString());
        activity.findViewById(R.id.open_insta).performClick();
        // The test expects the open button to start no activity under Robolectric.
        assertNull(shadowOf(activity).getNextStartedActivity());

        InstaMedia post = new InstaMedia();
        post.setDisplayUrl("/none.jpg");
        post.setProfilePicUrl("/none.jpg");
        post.setShareUrl("https://www.instagram.com/p/A/");
        // The post goes straight into the database, so the screen learns of it only through the
        // broadcast below.
        InstaOfflineApplication.getInstance().getDatabase().insertMedia(post);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.iGOffline.refresh_list"));
        // Idling the main looper delivers the broadcast, so the receiver rebuilds the screen
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(4, tabs.getTabCount());
        // The intro is removed from the view tree, not just hidden, so looking it up gives null.
        assertNull(activity.findViewById(R.id.tv_intro));
    }

    @Test
    public void closingTheMainScreenLeavesNoReceiverBehind() throws Exception {
        // One saved post makes the screen build the pager and its fragments instead of the intro.
        Fixtures.savePost("alice", 7, "https://www.instagram.com/p/A/", 0);
        Application app = RuntimeEnvironment.getApplication();
        // The count is taken before the activity exists, so only the activity's own registrations
        // are compared afterwards.
        int before = localReceivers();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = main.get().findViewById(R.id.viewPager);
        // The feed's and grid's views go and come back; the profiles' and stories' come.
        pager.setCurrentItem(3);
        Fixtures.idle();
        pager.setCurrentItem(0);
        Fixtures.idle();
        // The controller must run pause, stop and destroy in this order to match the real
        // lifecycle.
        main.pause().stop().destroy();

        // Each local receiver registered while the screen and its pages lived must be gone again.
        assertEquals(before, localReceivers());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
                .filter(registered -> registered.intentFilter.hasAction("com.InstaPlayer.Delete")).count());
        // A download that ends after the screen closed reaches none of it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.iGOffline.refresh_list"));
        // Idling delivers the broadcast, and an exception from a receiver still attached to the
        // closed screen would fail the test here.
        Fixtures.idle();
    }

    /**
     * Reads the private mReceivers map of the support LocalBroadcastManager by reflection, whose
     * size is the number of registered receivers; if the field is renamed, this throws
     * NoSuchFieldException.
     */
    private static int localReceivers() throws ReflectiveOperationException {
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).size();
    }
}
