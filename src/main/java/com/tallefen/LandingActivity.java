/*
 * Entry screen that plays a looping background clip without controls and offers sign-in, sign-up
 * and a tutorial. On creation it processes a pending Intercom push and starts the registration
 * service. It then either warns that the session expired or checks for a still-valid login. A
 * valid login opens the video picker and closes this screen. A successful sign-in or sign-up
 * result also closes it.
 */
package com.tallefen;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.tallefen.account.SignInActivity;
import com.tallefen.account.SignUpActivity;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.utils.PrefsHelper;

import java.util.Date;

public class LandingActivity extends BaseLandingActivity {
    private final int CODE_SIGN_UP = 1;
    private final int CODE_SIGN_IN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntercomWrapper.openGCMMessage();
        Intent registrationService = new Intent(this, RegistrationIntentService.class);
        startService(registrationService);

        setContentView(R.layout.activity_initial_landing);

        // The font file is loaded from the app's assets.
        Typeface font = Typeface.createFromAsset(getAssets(), "SofiaProBold.otf");
        TextView learnAbout = (TextView) findViewById(R.id.text_learn_about);
        learnAbout.setTypeface(font);

        VideoView videoView = (VideoView) findViewById(R.id.video_view_initial);
        new BaseLandingActivity.VideoPlayerBuilder(videoView, true)
                .buildAndRun(Uri.parse("android.resource://" + getPackageName() + "/"
                        + R.raw.loop_pool));

        Intent intent = getIntent();
        if (intent != null) {
            boolean isTokenExpired = intent.getBooleanExtra("refresh_credentials", false);
            // A caller that sets "refresh_credentials" gets the expiry toast and the automatic
            // login check is skipped.
            if (isTokenExpired) {
                Toast.makeText(LandingActivity.this, R.string.notification_token_expired, Toast.LENGTH_LONG).show();
            } else {
                checkLogin();
            }
        } else {
            checkLogin();
        }
    }

    public void checkLogin() {
        // checkLogin skips this screen only when both the session credentials and the stored
        // refresh token are still valid.
        UnclipApplication context = (UnclipApplication)getApplicationContext();
        CognitoCachingCredentialsProvider credentialsProvider = context.getCachingCredentialsProvider();
        Date expire = credentialsProvider.getSessionCredentitalsExpiration();
        long expirationTimeRefresh = PrefsHelper.readRefreshTokenExpiration(LandingActivity.this);
        // Five-minute margin in milliseconds: with a refresh expiry at T, the user stays signed in
        // only while now is before T minus 300000.
        long refreshTimeInterval = 5*60*1000;
        long currentTimeMillisRefresh = System.currentTimeMillis();

        // A null expiration means no cached session, so the user remains on the landing screen.
        if(expire != null){
            Date today = new Date();
            if(today.compareTo(expire) < 0 &&
                    expirationTimeRefresh > 0 && currentTimeMillisRefresh < expirationTimeRefresh - refreshTimeInterval) {
                Intent intent = new Intent(context, VideoPickerActivity.class);
                startActivity(intent);
                // Finishing removes the landing screen so Back from the picker does not return
                // here.
                finish();
            }
        }
    }

    public void onClickSignIn(View view) {
        Intent mainIntent = new Intent(this, SignInActivity.class);
        startActivityForResult(mainIntent, CODE_SIGN_IN);
    }

    public void onClickLearn(View view) {
        Intent mainIntent = new Intent(this, LearnAboutActivity.class);
        startActivity(mainIntent);
    }

    public void onClickSignUp(View view) {
        Intent mainIntent = new Intent(this, SignUpActivity.class);
        startActivityForResult(mainIntent, CODE_SIGN_UP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed sign-in or sign-up leaves the landing screen open.
        if ((requestCode == CODE_SIGN_UP || requestCode == CODE_SIGN_IN) && resultCode == RESULT_OK) {
            finish();
        }
    }
}
