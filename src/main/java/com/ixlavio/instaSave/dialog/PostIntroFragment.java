/*
 * Shows an intro text with three tap targets: two switch the text between the insta_intro and
 * insta_intro_ku string resources, and one launches the app with package com.instagram.android if
 * it can be launched.
 */
package com.ixlavio.instaSave.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlavio.instaSave.R;

public class PostIntroFragment extends Fragment {


    public PostIntroFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView introView = view.findViewById(R.id.tv_intro);

        view.findViewById(R.id.open_insta).setOnClickListener(this::onOpenInstaClicked);
        // The text view is captured once here and handed to the static setters, which ignore the
        // tapped view.
        view.findViewById(R.id.tv_intro_en).setOnClickListener(v -> PostIntroFragment.showEnglishIntro(introView, v));
        view.findViewById(R.id.tv_intro_ku).setOnClickListener(v -> PostIntroFragment.showKurdishIntro(introView, v));
    }


    private void onOpenInstaClicked(View v) {
        openInstagram(v.getContext());
    }

    private static void showEnglishIntro(TextView introView, View v) {
        introView.setText(R.string.insta_intro);
    }

    private static void showKurdishIntro(TextView introView, View v) {
        introView.setText(R.string.insta_intro_ku);
    }

    private void openInstagram(Context context) {

        // Null when that package is not installed or has no launchable activity; the tap then does
        // nothing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        if (intent == null) {
            return;
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Started through the fragment, so it needs the fragment to be attached when the tap
        // arrives.
        startActivity(intent);
    }

}
