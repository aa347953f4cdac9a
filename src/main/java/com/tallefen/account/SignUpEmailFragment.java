/*
 * Sign-up's email step: it checks the address the same way as the sign-in step and hands a valid
 * one to the host, which must implement SignUpFragmentListener.
 */
package com.tallefen.account;

import android.content.Context;

import com.tallefen.account.interfaces.SignUpFragmentListener;

/**
 * First sign-up step: the email address of the new account, passed on to the listener's onNext.
 */
public class SignUpEmailFragment extends EmailStepFragment {
    private SignUpFragmentListener mListener;

    public static SignUpEmailFragment newInstance(Context context) {
        SignUpEmailFragment fragment = new SignUpEmailFragment();
        fragment.setArguments(getEmailParam(context));
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of the wrong type fails here at attach, with a message naming it, rather than at
        // the first valid address.
        if (context instanceof SignUpFragmentListener) {
            mListener = (SignUpFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SignUpFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    protected void onEmail(String email) {
        mListener.onNext(email);
    }
}
