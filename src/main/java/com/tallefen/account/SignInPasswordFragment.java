/*
 * Password step of sign-in: builds its arguments through the inherited getParam. On the next
 * button it checks the typed password and passes it to the host, or shows the error message. The
 * option button asks the host to start a password reset.
 */
package com.tallefen.account;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.tallefen.R;
import com.tallefen.account.interfaces.AccountFragment;
import com.tallefen.account.interfaces.SignInFragmentListener;

public class SignInPasswordFragment extends AccountFragment implements View.OnClickListener {

    private SignInFragmentListener mListener;

    public SignInPasswordFragment() {
        // Required empty public constructor
    }

    public static SignInPasswordFragment newInstance(Context context) {
        // The pattern requires at least one digit, at least one character in the A-z range, and a
        // length of 8 to 20 characters.
        Bundle params = getParam("", context.getString(R.string.account_login_error), "",
                context.getString(R.string.account_password),
                context.getString(R.string.account_forgot),
                "((?=.*\\d)(?=.*[A-z]).{8,20})",
                context.getString(R.string.account_sign));

        SignInPasswordFragment fragment = new SignInPasswordFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement SignInFragmentListener; otherwise attaching throws a
            // RuntimeException.
            mListener = (SignInFragmentListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Masks the input as a password. Listeners are set here and cleared in onStop, so clicks
        // reach mListener only while the fragment is started.
        mData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mNextButton.setOnClickListener(this);
        mOption.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mNextButton.setOnClickListener(null);
        mOption.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                String password = mData.getText().toString();
                // When the check fails, the inherited mError text is shown and the host is not
                // called.
                if (isValid(password)) {
                    mListener.onSignIn(password);
                } else {
                    showMessage(mError);
                }
                break;
            case R.id.option:
                mListener.onForgotPassword();
                break;
        }
    }
}
