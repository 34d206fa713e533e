/*
 * Reads the launching intent's profile id and places a freshly built grid fragment over the
 * activity's whole content area, passing that id in the fragment's arguments.
 */
package com.ixlavio.instaSave;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixlavio.instaSave.dialog.MainGridFragment;

/**
 * The grid of one saved profile's posts: MainGridFragment with the "profile_id" it is given.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the grid it already holds, so adding one
        // here as well would stack a second grid over it.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // An intent without the extra yields -1, which is passed on as is.
            args.putLong("profile_id", getIntent().getLongExtra("profile_id", -1));
            MainGridFragment gridFragment = new MainGridFragment();
            gridFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, gridFragment)
                    .commit();
        }
    }
}
