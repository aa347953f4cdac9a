// Stand-in for Intercom's Registration (no registry serves the Intercom SDK): the user id and
// email that Intercom.client().registerIdentifiedUser records.
package io.intercom.android.sdk.identity;

public class Registration {

    private String mUserId;
    private String mEmail;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        mEmail = email;
        return this;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getEmail() {
        return mEmail;
    }
}
