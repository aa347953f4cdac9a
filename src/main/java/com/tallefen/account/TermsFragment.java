package com.tallefen.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallefen.R;
import com.tallefen.account.interfaces.AccountActivity;

/**
 * The terms of use, opened from the sign-up password step. Accepting goes back to that step,
 * where creating the account completes the sign-up.
 */
public class TermsFragment extends Fragment implements View.OnClickListener {

    public TermsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);
        TextView terms = (TextView) rootView.findViewById(R.id.terms_text);
        // The terms string holds HTML markup, shown as styled text.
        terms.setText(Html.fromHtml(getString(R.string.account_terms_text)));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set once the activity exists; the cast requires an AccountActivity host.
        super.onActivityCreated(savedInstanceState);
        ((AccountActivity) getActivity()).showToolbarButton(getString(R.string.account_terms_title),
                getString(R.string.account_accept), this);
    }

    @Override
    public void onClick(View v) {
        // Accepting records nothing here; it only pops back to the step that opened the terms.
        getFragmentManager().popBackStack();
    }
}
