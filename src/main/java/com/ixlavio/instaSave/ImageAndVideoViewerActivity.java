package com.ixlavio.instaSave;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows one saved file: the picture, or the video playing when "isVideo" is true. "Url" is the
 * file's local path.
 */
public class ImageAndVideoViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = Uri.fromFile(new File(getIntent().getStringExtra("Url")));
        if (getIntent().getBooleanExtra("isVideo", false)) {
            VideoView videoView = new VideoView(this);
            setContentView(videoView);
            videoView.setVideoURI(uri);
            videoView.start();
        } else {
            ImageView imageView = new ImageView(this);
            setContentView(imageView);
            Picasso.with(this).load(uri).into(imageView);
        }
    }
}
