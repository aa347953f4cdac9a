/*
 * Sign-in's email step: the shared email-step check runs on the next button, and a valid address
 * goes to the hosting activity, which must implement SignInFragmentListener or attaching fails
 * with a RuntimeException.
 */
package com.tallefen.account;

import android.content.Context;

import com.tallefen.account.interfaces.SignInFragmentListener;

/**
 * First sign-in step: the email address, passed on to the listener's onNext.
 */
public class SignInEmailFragment extends EmailStepFragment {

    private SignInFragmentListener mListener;

    public SignInEmailFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments carry the email step's texts and validation pattern from getEmailParam.
     */
    public static SignInEmailFragment newInstance(Context context) {
        SignInEmailFragment fragment = new SignInEmailFragment();
        fragment.setArguments(getEmailParam(context));
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (SignInFragmentListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(
                    context.toString() + " must implement SignInFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the activity; onEmail only works
        // while attached.
        mListener = null;
    }

    @Override
    protected void onEmail(String email) {
        mListener.onNext(email);
    }
}
