// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (the SDK talks only to AWS): keeps
// the signed-in session (identity id, session token, expiration in epoch ms) in the preferences
// file "com.amazonaws.android.auth" under the keys that PrefsHelper.writeToken writes, so a session
// survives a restart of the app; clearCredentials removes it. Building one opens the stand-in cloud
// of the app's files folder.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;
import com.amazonaws.standin.StandInCloud;

import java.util.Date;

public class CognitoCachingCredentialsProvider {

    private static final String PREFS_NAME = "com.amazonaws.android.auth";
    private static final String KEY_IDENTITY_ID = "identityId";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_EXPIRATION = "expirationDate";

    private final Context mContext;
    private final AWSCognitoIdentityProvider mIdentityProvider;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this(context, (AWSCognitoIdentityProvider) null, region);
    }

    public CognitoCachingCredentialsProvider(Context context, AWSCognitoIdentityProvider provider, Regions region) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIdentityProvider = provider;
        StandInCloud.get(mContext);
    }

    /**
     * The identity provider's id when the provider was built from one, else the cached one.
     */
    public String getIdentityId() {
        if (mIdentityProvider != null && mIdentityProvider.getIdentityId() != null) {
            return mIdentityProvider.getIdentityId();
        }
        return prefs().getString(KEY_IDENTITY_ID, null);
    }

    /**
     * Null when no session is cached.
     */
    public Date getSessionCredentitalsExpiration() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(KEY_EXPIRATION) || getIdentityId() == null) {
            return null;
        }
        return new Date(prefs.getLong(KEY_EXPIRATION, 0));
    }

    public void setSessionCredentialsExpiration(Date expiration) {
        prefs().edit().putLong(KEY_EXPIRATION, expiration.getTime()).commit();
    }

    public void clearCredentials() {
        prefs().edit()
                .remove(KEY_IDENTITY_ID)
                .remove(KEY_SESSION_TOKEN)
                .remove(KEY_EXPIRATION)
                .commit();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
