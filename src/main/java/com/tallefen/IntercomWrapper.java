/*
 * Static facade over the Intercom SDK for the message composer, push handling, user identity and
 * reset. All push token submissions go through one shared IntercomPushClient.
 */
package com.tallefen;

import android.app.Application;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.HashMap;
import java.util.Map;

public class IntercomWrapper {

    private static final IntercomPushClient intercomPushClient = new IntercomPushClient();

    public static void displayMessageComposer(){
        Intercom.client().displayMessageComposer();
    }

    public static void sendRegistrationToServer(Application app, String token) {
        intercomPushClient.sendTokenToIntercom(app, token);
    }

    public static void openGCMMessage(){
        Intercom.client().handlePushMessage();
    }

    public static void registerIdentifiedUser(String userId, String email){
        // The user is registered by id and email, and the same two values are then sent as user
        // attributes.
        Intercom.client().registerIdentifiedUser(Registration.create().withUserId(userId).withEmail(email));

        Map userMap = new HashMap();
        userMap.put("user_id", userId);
        userMap.put("email", email);

        Intercom.client().updateUser(userMap);
    }

    public static void reset() {
        Intercom.client().reset();
    }
}
