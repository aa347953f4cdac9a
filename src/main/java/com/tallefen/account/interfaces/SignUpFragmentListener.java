/*
 * Callbacks a sign-up host receives; SignUpPasswordFragment calls onCreate and onTerms.
 */
package com.tallefen.account.interfaces;

public interface SignUpFragmentListener {
    void onNext(String email);

    void onCreate(String password);

    void onTerms();
}
