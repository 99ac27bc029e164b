/*
 * Plays the video at the configured URL in a VideoView, with a VideoControllerView anchored to it
 * and given the progress overlay, and starts playback as soon as the screen is created.
 */
package com.dortalia.mobile.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dortalia.mobile.R;

import app.race.ui.VideoControllerView;
import app.session.AppConfig;

public class FullScreenVideoActivity extends Activity {
    private VideoView videoView;
    private MediaController mediaController;
    private View mProgressOverlay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_videoview);

        videoView = (VideoView) findViewById(R.id.videoView);

        // Full screen applies only when the launching intent's fullScreenInd extra is exactly "y";
        // calling equals on the literal also copes with a missing extra.
        if("y".equals(getIntent().getStringExtra("fullScreenInd")))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mProgressOverlay = findViewById(R.id.progress_overlay);

        videoView.setVideoURI(Uri.parse(AppConfig.getVideoUrl()));

        mediaController = new VideoControllerView(this,mProgressOverlay);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.start();
    }
}
