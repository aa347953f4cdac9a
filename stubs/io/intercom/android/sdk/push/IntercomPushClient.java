// Stand-in for Intercom's IntercomPushClient (no registry serves the Intercom SDK): nothing goes
// over the network; the last token sent is kept for the process, readable by getSentToken().
package io.intercom.android.sdk.push;

import android.app.Application;

public class IntercomPushClient {

    private static volatile String sSentToken;

    public void sendTokenToIntercom(Application application, String token) {
        if (application == null || token == null || token.isEmpty()) {
            throw new IllegalArgumentException("An application and a non-empty push token are required");
        }
        sSentToken = token;
    }

    public static String getSentToken() {
        return sSentToken;
    }
}
