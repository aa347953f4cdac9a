// Stand-in for the AWS SDK's AWSCognitoIdentityProvider (the SDK talks only to AWS): the source of
// a signed-in identity id and token that a CognitoCachingCredentialsProvider is built from.
package com.amazonaws.auth;

import java.util.Map;

public interface AWSCognitoIdentityProvider {

    String getIdentityId();

    String getIdentityPoolId();

    void setLogins(Map<String, String> logins);

    Map<String, String> getLogins();

    boolean isAuthenticated();

    void registerIdentityChangedListener(IdentityChangedListener listener);

    void unregisterIdentityChangedListener(IdentityChangedListener listener);

    void identityChanged(String newIdentity);

    void clearListeners();

    String getToken();

    String refresh();
}
