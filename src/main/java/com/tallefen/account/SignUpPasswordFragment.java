/*
 * Collects the sign-up password on the shared account screen and hands it to the host activity.
 * newInstance packs the message, error text, field label, terms link text, validation regex and
 * button label into arguments that AccountFragment reads back when the activity is created.
 * onAttach requires the host to implement SignUpFragmentListener, and onStart and onStop add and
 * remove the click listener on the toolbar button and the option link. A tap on next checks the
 * whole password against the pattern, then either passes it to onCreate or shows the error text in
 * the input layout.
 */
package com.tallefen.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import com.tallefen.R;
import com.tallefen.account.interfaces.AccountFragment;
import com.tallefen.account.interfaces.SignUpFragmentListener;

public class SignUpPasswordFragment extends AccountFragment implements View.OnClickListener {
    /**
     * Host activity, assigned in onAttach and nulled in onDetach, so it can be used only between
     * those two calls.
     */
    private SignUpFragmentListener mListener;

    public static SignUpPasswordFragment newInstance(Context context) {
        // Arguments are positional: message, error, step, hint, option, pattern, button. The empty
        // step leaves the toolbar step label blank. Because the pattern is applied with matches(),
        // "abc12345" passes, while "abcdefgh" fails the digit lookahead and any 21-character
        // string fails the length bound.
        Bundle param = getParam(Html.fromHtml(context.getString(R.string.account_password_hint)),
            context.getString(R.string.account_password_error),
            "",
            context.getString(R.string.account_password),
            context.getString(R.string.account_terms),
            "((?=.*\\d)(?=.*[A-Za-z]).{8,20})",//at least one digit, at least one letter, min length: 8, max length 20
            context.getString(R.string.account_create));
        SignUpPasswordFragment fragment = new SignUpPasswordFragment();
        fragment.setArguments(param);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SignUpFragmentListener) {
            mListener = (SignUpFragmentListener) context;
        } else {
            // A host that cannot receive onCreate or onTerms fails at attach time, not on the
            // first click.
            throw new RuntimeException(context.toString() + " must implement SignUpFragmentListener");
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
        // The password variation masks the typed characters, and the multi-line flag is combined
        // with it on the same field.
        mData.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // mNextButton comes from the action bar custom view bound in onActivityCreated, which runs
        // before onStart.
        mNextButton.setOnClickListener(this);
        mOption.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listeners registered in onStart, so a stopped fragment no longer receives
        // clicks.
        mNextButton.setOnClickListener(null);
        mOption.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                String password = mData.getText().toString();
                // The base onTextChanged enables next for any non-empty text, so the full pattern
                // is applied here before the password is submitted.
                if (isValid(password)) {
                    mListener.onCreate(password);
                } else {
                    showMessage(mError);
                }
                break;
            case R.id.option:
                mListener.onTerms();
                break;
        }
    }
}
