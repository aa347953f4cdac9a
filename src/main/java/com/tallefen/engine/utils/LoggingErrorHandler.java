/*
 * Reports errors by broadcasting the Throwable inside an "error_event" intent through
 * LocalBroadcastManager, so receivers in the same process can react.
 */
package com.tallefen.engine.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class LoggingErrorHandler implements ErrorHandler {
    private final Context context;

    public LoggingErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(Throwable throwable) {
        final Intent intent = new Intent();
        intent.setAction("error_event");
        // The Throwable is stored as a Serializable extra.
        intent.putExtra("error_value", throwable);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
