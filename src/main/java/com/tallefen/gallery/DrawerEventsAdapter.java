/*
 * Sends analytics events when the navigation drawer opens or closes, and skips the close event
 * when the close follows a navigation selection. onNavigationItemSelected sets a flag that the
 * next onDrawerClosed reads and clears. To leave a close unreported, callers must call it before
 * that close finishes.
 */
package com.tallefen.gallery;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.tallefen.engine.utils.AnalyticsHelper;

public class DrawerEventsAdapter implements DrawerLayout.DrawerListener {

    private Context mContext;
    private boolean mDrawerClosedAutomatically;

    DrawerEventsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Nothing to do here;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        AnalyticsHelper.sendEvent(mContext, "open", "drawer", null);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (!mDrawerClosedAutomatically) {
            AnalyticsHelper.sendEvent(mContext, "close", "drawer", null);
        }
        // The flag is reset on every close, so only the single close that follows a selection goes
        // unreported.
        mDrawerClosedAutomatically = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Nothing to do here;
    }

    public void onNavigationItemSelected() {
        mDrawerClosedAutomatically = true;
    }
}
