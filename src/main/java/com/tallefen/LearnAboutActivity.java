/*
 * Tutorial screen that plays a non-looping video with a seek bar and play button through
 * BaseLandingActivity. A single tap on the video or the button toggles playback. Finishing the
 * video, or leaving with Back, runs the same credential check as the landing screen. When the
 * session is still valid, the video picker is opened before this screen closes.
 */
package com.tallefen;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.utils.PrefsHelper;

import java.util.Date;

public class LearnAboutActivity extends BaseLandingActivity implements View.OnTouchListener {
    private GestureDetector mTapDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_about);

        VideoView videoView = (VideoView) findViewById(R.id.video_view_tutorial);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        ImageButton playButton = (ImageButton) findViewById(R.id.imageButton);

        new BaseLandingActivity.VideoPlayerBuilder(videoView, false)
                .attachControls(seekBar, playButton)
                .buildAndRun(Uri.parse("android.resource://" + getPackageName() + "/"
                        + R.raw.tutorial));

        // SimpleOnGestureListener confirms a single tap only after ruling out a double tap, so
        // quick double taps do not toggle twice.
        mTapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                togglePlayPause();
                return true;
            }
        });

        videoView.setOnTouchListener(this);
    }

    public void onClickPlayPause(View view) {
        togglePlayPause();
    }


    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        UnclipApplication context = (UnclipApplication)getApplicationContext();
        CognitoCachingCredentialsProvider credentialsProvider = context.getCachingCredentialsProvider();
        Date expire = credentialsProvider.getSessionCredentitalsExpiration();
        long expirationTimeRefresh = PrefsHelper.readRefreshTokenExpiration(LearnAboutActivity.this);
        long refreshTimeInterval = 5*60*1000;
        long currentTimeMillisRefresh = System.currentTimeMillis();

        // Without a valid session, only super.onBackPressed runs and the user returns to the
        // previous screen.
        if(expire != null){
            Date today = new Date();
            if(today.compareTo(expire) < 0 &&
                    expirationTimeRefresh > 0 && currentTimeMillisRefresh < expirationTimeRefresh - refreshTimeInterval) {
                Intent intent = new Intent(this, VideoPickerActivity.class);
                startActivity(intent);
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mTapDetector.onTouchEvent(motionEvent);
        // Returning true consumes every touch so that the video view gets none, while the detector
        // still sees the whole gesture.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The base class rewinds and shows the play icon before leaving.
        super.onCompletion(mediaPlayer);
        onBackPressed();
    }
}
