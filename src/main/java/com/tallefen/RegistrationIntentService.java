package com.tallefen;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the device for push messages: fetches the instance id token for the app's sender id
 * on the service's worker thread and hands it to Intercom, which delivers its messages through it.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on the network. On an IOException nothing is handed to Intercom, and
            // this attempt ends with the log below.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            IntercomWrapper.sendRegistrationToServer(getApplication(), token);
        } catch (IOException e) {
            // Registration is tried again on the next start of the landing screen.
            Log.e(TAG, "Failed to get the push registration token", e);
        }
    }
}
