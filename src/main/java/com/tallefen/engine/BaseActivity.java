/*
 * Common activity base that keeps the status bar hidden or shown according to mHideStatusBar and
 * tracks whether the activity is resumed. onCreate registers the activity and its window with
 * UiVisibilityHelper, and onDestroy unregisters it before the superclass teardown. Each onResume
 * reapplies the status bar choice, reports app activation, and sends a local broadcast with the
 * activity title under RESUME_EVENT. When system UI visibility changes, the timed hide or show
 * runs again to restore the chosen state.
 */
package com.tallefen.engine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tallefen.AppEventsLoggerWrapper;
import com.tallefen.engine.utils.UiVisibilityHelper;

public class BaseActivity extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Read on every resume and every visibility change, so a subclass change takes effect at the
     * next of those.
     */
    protected boolean mHideStatusBar = true;

    private boolean mIsActivityResumed;

    public boolean isActivityResumed(){
        return mIsActivityResumed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiVisibilityHelper.registerActivity(this,this);
        UiVisibilityHelper.addWindow(this,getWindow());
    }

    @Override
    protected void onDestroy() {
        UiVisibilityHelper.unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLoggerWrapper.deactivateApp(this);
        // Cleared after super.onPause, so isActivityResumed reports false from here until the next
        // onResume.
        mIsActivityResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLoggerWrapper.activateApp(this);
        mIsActivityResumed = true;
        if(mHideStatusBar){
            UiVisibilityHelper.hideStatusBar(this);
        }else{
            UiVisibilityHelper.showStatusBar(this);
        }
        // Only receivers registered with LocalBroadcastManager in this process get this title
        // broadcast.
        Intent resumeIntent = new Intent();
        resumeIntent.setAction(Constants.RESUME_EVENT);
        resumeIntent.putExtra(Constants.RESUME_VALUE, getTitle());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resumeIntent);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // When hiding, only a change that makes the bar visible schedules a re-hide. When showing,
        // every change schedules a re-show.
        if (mHideStatusBar && UiVisibilityHelper.statusBarIsVisible(visibility)){
            UiVisibilityHelper.hideStatusBarAfterTimeout(this);
        } else if(!mHideStatusBar){
            UiVisibilityHelper.showStatusBarAfterTimeout(this);
        }

    }

    public boolean isHideStatusBar() {
        return mHideStatusBar;
    }
}
