/*
 * Shows the address a password reset link went to, read back from the arguments that newInstance
 * sets, and puts a single enabled button in the host's toolbar that pops this step off the back
 * stack; the host must be an AccountActivity.
 */
package com.tallefen.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallefen.R;
import com.tallefen.account.interfaces.AccountActivity;

/**
 * Last step of a forgotten password: says where the reset link was sent. Its toolbar button goes
 * back to the password step, to sign in with the new password.
 */
public class EmailFragment extends Fragment implements View.OnClickListener {
    private static final String EMAIL = "email";

    /**
     * The address travels in the arguments, which the platform keeps when it recreates the
     * fragment, and onCreateView reads it under the same key.
     */
    public static EmailFragment newInstance(String email) {
        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        EmailFragment fragment = new EmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_sent, container, false);
        TextView message = (TextView) rootView.findViewById(R.id.email_sent_message);
        message.setText(getString(R.string.account_email_sent, getArguments().getString(EMAIL)));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The cast host exists by now; the empty step text leaves the toolbar's step label blank.
        super.onActivityCreated(savedInstanceState);
        ((AccountActivity) getActivity()).showToolbarButton("", getString(R.string.account_done), this);
    }

    @Override
    public void onClick(View v) {
        getFragmentManager().popBackStack();
    }
}
