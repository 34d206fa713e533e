/*
 * Shows a profile intro text that can be switched between two string resources by tapping language
 * labels, along with a button that launches the Instagram app.
 */
package com.ixlavio.instaSave.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlavio.instaSave.R;

public class ProfileIntroFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Captured by the lambdas below, so both language labels write to this same view.
        TextView introView = view.findViewById(R.id.tv_intro);

        view.findViewById(R.id.open_insta).setOnClickListener(v -> openInstagram(v));
        view.findViewById(R.id.tv_intro_en).setOnClickListener(v -> showEnglishIntro(introView, v));
        view.findViewById(R.id.tv_intro_ku).setOnClickListener(v -> showKurdishIntro(introView, v));


    }

    private void openInstagram(View view){
        launchInstagram(view.getContext());
    }

    private static void showEnglishIntro(TextView introView, View view){
        introView.setText(R.string.profile_intro);
    }

    private static void showKurdishIntro(TextView introView, View view){
        introView.setText(R.string.profile_intro_ku);
    }

    private void launchInstagram(Context context){
        PackageManager manager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, and the tap then does nothing.
        Intent i = manager.getLaunchIntentForPackage("com.instagram.android");
        if (i == null)
            return ;
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // Started through the fragment, so it must still be attached when the button is tapped.
        startActivity(i);
    }


}
