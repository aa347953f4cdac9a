package com.tallefen.account.interfaces;

/**
 * The hosting activity must implement this. SignUpPasswordFragment.onAttach throws otherwise.
 */
public interface SignUpFragmentListener {
    void onNext(String creds);

    void onCreate(String hash);

    void onTerms();
}
