/*
 * Callbacks a sign-in host receives for email, password and forgotten-password steps.
 */
package com.tallefen.account.interfaces;

public interface SignInFragmentListener {

    void onNext(String email);

    void onSignIn(String password);

    void onForgotPassword();
}
