package com.ixlavio.instaSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.ixlavio.instaSave.Service.ClipboardMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheIntroUntilSomethingIsSaved() {
        assertEquals(ClipboardMonitorService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        TextView intro = activity.findViewById(R.id.tv_intro);
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewPager).getVisibility());
        assertEquals(activity.getString(R.string.insta_intro), intro.getText().toString());

        activity.findViewById(R.id.tv_intro_ku).performClick();
        assertEquals(activity.getString(R.string.insta_intro_ku), intro.getText().toString());
        activity.findViewById(R.id.tv_intro_en).performClick();
        assertEquals(activity.getString(R.string.insta_intro), intro.getText().toString());
        activity.findViewById(R.id.open_insta).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        InstaMedia post = new InstaMedia();
        post.setDisplayUrl("/none.jpg");
        post.setProfilePicUrl("/none.jpg");
        post.setShareUrl("https://www.instagram.com/p/A/");
        InstaOfflineApplication.getInstance().getDatabase().insertMedia(post);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.iGOffline.refresh_list"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(4, tabs.getTabCount());
        assertNull(activity.findViewById(R.id.tv_intro));
    }
}
