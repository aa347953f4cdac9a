package com.tallefen.account.interfaces;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tallefen.R;
import com.tallefen.engine.BaseActivity;
import com.tallefen.lambda.UserService;

/**
 * Host of the sign-in and sign-up steps: a toolbar, used as the action bar whose custom view the
 * AccountFragments fill, over the container R.id.content. While started, mReceiver gets the
 * UserService results.
 */
public class AccountActivity extends BaseActivity {

    /**
     * Set by subclasses in onCreate, after super.onCreate.
     */
    protected BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The custom toolbar view shows the step text, so the title stays hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null unless a subclass set it. Registering in onStart and unregistering in onStop keeps
        // the two paired, so results only arrive while the activity is started.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(UserService.ACTION));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mReceiver != null) {
            // Guarded like the registration, so an unset receiver is never unregistered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    /**
     * For the steps that are not AccountFragments: puts a fresh account toolbar in the action bar
     * with the given step text and one enabled button (the step before has removed its listeners
     * from the toolbar it set).
     */
    public void showToolbarButton(String step, String button, View.OnClickListener listener) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar nothing is shown and the listener is never set.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // Inflates a new view on every call, so no hidden button or progress from the previous
            // step carries over.
            actionBar.setCustomView(R.layout.view_account_toolbar);
            View toolbar = actionBar.getCustomView();
            ((TextView) toolbar.findViewById(R.id.step)).setText(step);
            toolbar.findViewById(R.id.progress).setVisibility(View.GONE);
            TextView next = (TextView) toolbar.findViewById(R.id.next);
            next.setVisibility(View.VISIBLE);
            next.setEnabled(true);
            next.setText(button);
            // The listener passed here is the only one on the new view.
            next.setOnClickListener(listener);
        }
    }
}
