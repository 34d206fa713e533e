/*
 * Launches MainActivity under Robolectric and lets the main looper run its queued work. It then
 * prints the title, the tab count when the tab bar is visible, and every non-empty text on screen
 * in depth-first order.
 */
package com.ixlavio.instaSave;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the app in Robolectric through its manifest,
 * Application and MainActivity, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreen {

    @Test
    public void show() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Posted work such as deferred layout and fragment transactions runs only when the looper
        // idles, so the view tree is read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + activity.getTitle() + " ===");
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        if (tabs.isShown()) {
            System.out.println("[" + tabs.getTabCount() + " tabs: feed, grid, profiles, stories]");
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
