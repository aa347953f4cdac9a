/*
 * Keeps session data in the app's default SharedPreferences: a set of pending download request ids
 * and the login token fields. Ids are stored as strings, and every add or remove copies the stored
 * set before writing it back. writeToken(Context, String, TokenModel) and refreshToken also write
 * the session into the "com.amazonaws.android.auth" preferences file. They then wrap a
 * UserCredentialsProvider in a CognitoCachingCredentialsProvider and install it on the application
 * object. The read methods return null or 0 for keys never written.
 */
package com.tallefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.IdentityChangedListener;
import com.amazonaws.regions.Regions;
import com.tallefen.UnclipApplication;
import com.tallefen.lambda.models.TokenModel;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefsHelper
{
    private static final String TAG = PrefsHelper.class.getName();
    /**
     * Keys are prefixed with the class name so they stay apart from other entries in the shared
     * default preferences file.
     */
    private static final String KEY_PENDING_DOWNLOADS = TAG + ".PENDING_DOWNLOADS";
    private static final String KEY_TOKEN = TAG + ".TOKEN";
    private static final String KEY_REFRESH_TOKEN = TAG + ".REFRESH_TOKEN";
    private static final String KEY_TOKEN_EXP = TAG + ".TOKEN_EXP";
    private static final String KEY_REFRESH_TOKEN_EXP = TAG + ".REFRESH_TOKEN_EXP";
    private static final String KEY_USER = TAG + ".USER";
    private static final String KEY_CLOUDFRONT_URL = TAG + ".CLOUDFRONT-URL";
    private static final String KEY_COGNITO_ID = TAG + ".COGNITO-ID";
    private static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // region Pending downloads
    private static Set<String> readPendingDownloadsString(Context context)
    {
        // Returns an empty set when nothing has been stored yet, so callers need no null check.
        return prefs(context).getStringSet(KEY_PENDING_DOWNLOADS, new HashSet<String>());
    }
    private static Set<String> toStringSet(Set<Long> s)
    {
        HashSet<String> result = new HashSet<>();
        for (Long x : s)
            result.add(x.toString());
        return result;
    }
    /**
     * Long.valueOf throws NumberFormatException for any stored string that is not a decimal
     * number; the writers here only store Long.toString values.
     */
    private static Set<Long> toLongSet(Set<String> s)
    {
        HashSet<Long> result = new HashSet<>();
        for (String x : s)
            result.add(Long.valueOf(x));
        return result;
    }   // endregion

    /**
     * Builds a new Long set on each call, so changing the result does not touch what is stored.
     */
    public static Set<Long> readPendingDownloads(Context context)
    {
        return toLongSet(readPendingDownloadsString(context));
    }

    /**
     * Adds one id to the stored set rather than replacing the set.
     */
    public static void writePendingDownload(Context context, Long requestId)
    {
        writePendingDownloads(context, new HashSet<Long>(Arrays.asList(requestId)));
    }

    /**
     * Merges with what is already stored; duplicates collapse in the set. For example, stored
     * {"5"} plus {5, 7} is written back as {"5", "7"}.
     */
    public static void writePendingDownloads(Context context, Set<Long> requestIds)
    {
        SharedPreferences prefs = prefs(context);
        // The set returned by SharedPreferences must not be modified in place
        Set<String> s = new HashSet<>(readPendingDownloadsString(context));

        for (Long x : requestIds)
            s.add(x.toString());

        prefs.edit().putStringSet(KEY_PENDING_DOWNLOADS, s).apply();
    }

    /**
     * Compares string forms, so the id 5L matches the stored "5".
     */
    public static boolean isPendingDownload(Context context, Long requestId)
    {
        return readPendingDownloadsString(context).contains(requestId.toString());
    }

    /**
     * Removing an id that is not stored just rewrites the same set.
     */
    public static void removePendingDownload(Context context, Long requestId)
    {
        SharedPreferences prefs = prefs(context);
        Set<String> s = new HashSet<>(readPendingDownloadsString(context));

        s.remove(requestId.toString());

        prefs.edit().putStringSet(KEY_PENDING_DOWNLOADS, s).apply();
    }

    public static void clearCache(Context context)
    {
        // Clears the whole default preferences file: pending downloads, tokens, user and any other
        // key the app keeps there. commit writes synchronously.
        prefs(context).edit().clear().commit();
    }
    /**
     * Hands the AWS SDK a token and identity id obtained elsewhere instead of fetching them. It
     * always reports itself as authenticated, returns null logins and ignores identity-changed
     * listeners.
     */
    public static class UserCredentialsProvider implements AWSCognitoIdentityProvider
    {
        private String identityToken;
        private String identityId;
        private String identityPoolId;
        private String newIdentity;

        public UserCredentialsProvider(String token, String identityId, String identityPoolId)
        {
            this.identityToken = token;
            this.identityId = identityId;
            this.identityPoolId = identityPoolId;
        }

        @Override
        public String getIdentityId() {
            return this.identityId;
        }

        @Override
        public String getIdentityPoolId() {
            return this.identityPoolId;
        }

        @Override
        public void setLogins(Map<String, String> loginsMap) {}

        @Override
        public Map<String, String> getLogins() {return null;}

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public void registerIdentityChangedListener (IdentityChangedListener listener) {
        }

        @Override
        public void unregisterIdentityChangedListener (IdentityChangedListener listener) {
        }

        /**
         * Only records the new id; it takes effect on the next refresh.
         */
        @Override
        public void identityChanged(String newIdentity) {
            this.newIdentity = newIdentity;
        }

        @Override
        public void clearListeners() {
        }

        @Override
        public String getToken()
        {
            return this.identityToken;
        }

        @Override
        public String refresh()
        {
            // If identityChanged was not called since the last refresh, the identity id stays.
            if (newIdentity != null) identityId = newIdentity;
            newIdentity = null;
            // Returns the same stored token every time; nothing is fetched.
            return this.identityToken;
        }
    }
    /**
     * Stores every token field plus the email, then rebuilds the AWS credentials provider from the
     * same TokenModel.
     */
    public static void writeToken(Context context, String email, TokenModel tokenModel)
    {
        prefs(context).edit()
                .putString(KEY_TOKEN, tokenModel.getToken())
                .putString(KEY_REFRESH_TOKEN, tokenModel.getRefreshToken())
                .putString(KEY_USER, email)
                .putLong(KEY_TOKEN_EXP, tokenModel.getTokenExpiration())
                .putLong(KEY_REFRESH_TOKEN_EXP, tokenModel.getRefreshTokenExpiration())
                .putString(KEY_CLOUDFRONT_URL, tokenModel.getCloudfrontUrl()).apply();

        UnclipApplication application = (UnclipApplication)context.getApplicationContext();
        // commit blocks until the identity id, session token and expiry are written to this file,
        // before the provider below is created.
        SharedPreferences prefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        prefs.edit().putString("identityId", tokenModel.getCognitoId())
                .putString("sessionToken", tokenModel.getToken())
                .putLong("expirationDate", tokenModel.getTokenExpiration())
                .commit();

        UserCredentialsProvider credentialsProvider = new UserCredentialsProvider(
                tokenModel.getToken(),
                tokenModel.getCognitoId(),
                "YOUR_COGNITO_IDENTITY_POOL_ID");

        CognitoCachingCredentialsProvider cachingCredentialsProvider =
                new CognitoCachingCredentialsProvider(
                        application,
                        credentialsProvider,
                        Regions.US_EAST_1);
        // new Date(long) reads the value as milliseconds since the epoch, so the token expiry must
        // be in milliseconds.
        cachingCredentialsProvider.setSessionCredentialsExpiration(new Date(tokenModel.getTokenExpiration()));

        // Replaces whatever provider the application held before.
        application.setCachingCredentialsProvider(cachingCredentialsProvider);
    }
    /**
     * Updates only the token and its expiry; the refresh token, user, CloudFront URL and stored
     * identity id are kept. A new provider is built from the given cognitoId and installed on the
     * application.
     */
    public static void refreshToken(Context context, String cognitoId, String token, long expiration) {
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putLong(KEY_TOKEN_EXP, expiration).apply();

        UnclipApplication application = (UnclipApplication)context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        prefs.edit().putString("sessionToken", token)
                .putLong("expirationDate", expiration)
                .commit();

        UserCredentialsProvider credentialsProvider = new UserCredentialsProvider(
                token, cognitoId, "YOUR_COGNITO_IDENTITY_POOL_ID");

        CognitoCachingCredentialsProvider cachingCredentialsProvider =
                new CognitoCachingCredentialsProvider(
                        application,
                        credentialsProvider,
                        Regions.US_EAST_1);

        application.setCachingCredentialsProvider(cachingCredentialsProvider);
    }

    /**
     * Stores only token and user; expiries and the AWS provider are left unchanged.
     */
    public static void writeToken(Context context, String token, String user)
    {
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER, user).apply();
    }

    public static String readToken(Context context)
    {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static String readRefreshToken(Context context)
    {
        return prefs(context).getString(KEY_REFRESH_TOKEN, null);
    }

    public static long readTokenExpiration(Context context)
    {
        // Returns 0 when no expiry has been stored.
        return prefs(context).getLong(KEY_TOKEN_EXP, 0);
    }

    public static long readRefreshTokenExpiration(Context context)
    {
        return prefs(context).getLong(KEY_REFRESH_TOKEN_EXP, 0);
    }

    public static String readCognitoId(Context context)
    {
        return prefs(context).getString(KEY_COGNITO_ID, null);
    }

    public static String readUser(Context context)
    {
        return prefs(context).getString(KEY_USER, null);
    }

    public static String readCloudfrontUrl(Context context)
    {
        return prefs(context).getString(KEY_CLOUDFRONT_URL, null);
    }
}
