package com.ixlavio.instaSave;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.ixlavio.instaSave.Widget.DisplayImageHelper;
import com.ixlavio.instaSave.dialog.ExpandChildrenFragment;
import com.ixlavio.instaSave.dialog.ExpandNormalFragment;

/**
 * Shows the saved post "Id" on its own, under the action bar that its fragment titles:
 * ExpandChildrenFragment when "isChildren" is true, else ExpandNormalFragment.
 */
public class ExpandItemActivity extends AppCompatActivity {

    private DisplayImageHelper displayImageHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayImageHelper = new DisplayImageHelper(this);
        if (savedInstanceState == null) {
            long id = getIntent().getLongExtra("Id", 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, getIntent().getBooleanExtra("isChildren", false)
                            ? ExpandChildrenFragment.newInstance(id)
                            : ExpandNormalFragment.newInstance(id))
                    .commit();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The zoom gets the event first and keeps it while its copy shows.
        return displayImageHelper.handleTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }
}
