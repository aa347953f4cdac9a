/*
 * Base class for the single-field account screens. It inflates one text input, puts a custom
 * toolbar into the support action bar, and configures both from an argument Bundle built by
 * getParam. Subclasses call getParam from their factory methods, and onActivityCreated reads the
 * same keys back to set the message, hint, step label, button text, optional link and validation
 * pattern. While started, the fragment watches its own field: each edit enables next for non-empty
 * text, restores the original message, and shows the layout hint only once something is typed.
 */
package com.tallefen.account.interfaces;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.tallefen.R;
import com.tallefen.engine.uicommon.AutoSizeTextInput;

import java.util.regex.Pattern;

public abstract class AccountFragment extends Fragment implements TextWatcher {
    private static final String STEP = "step";
    private static final String MESSAGE = "message";
    private static final String ERROR = "error";
    private static final String HINT = "hint";
    private static final String OPTION = "option";
    private static final String PATTERN = "pattern";
    private static final String BUTTON = "button";

    /**
     * mInputLayout, mData and mOption are bound in onCreateView. mStep, mNextButton and mProgress
     * come from the action bar custom view and stay null if the activity has no support action
     * bar.
     */
    protected TextInputLayout mInputLayout;
    protected AutoSizeTextInput mData;
    protected TextView mOption;
    protected TextView mStep;
    protected TextView mNextButton;
    protected View mProgress;

    /**
     * Copied from the arguments in onActivityCreated. mMessage is shown again on every edit, which
     * replaces any error set through showMessage.
     */
    protected CharSequence mMessage;
    protected String mError;
    protected String mHint;
    /**
     * Stays null when no pattern argument is given, and then isValid accepts any text, including
     * empty text.
     */
    protected Pattern mPattern = null;

    /**
     * A null button, pattern or option is stored as null and treated as absent by
     * onActivityCreated. An empty string counts as present, so it would show an empty button or
     * link.
     */
    protected static Bundle getParam(CharSequence message, String error, String step, String hint, String option, String pattern, String button) {
        Bundle param = new Bundle();
        param.putCharSequence(MESSAGE, message);
        param.putString(ERROR, error);
        param.putString(HINT, hint);
        param.putString(OPTION, option);
        param.putString(PATTERN, pattern);
        param.putString(BUTTON, button);
        param.putString(STEP, step);
        return param;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        mInputLayout = (TextInputLayout) rootView.findViewById(R.id.input);
        mData = (AutoSizeTextInput) rootView.findViewById(R.id.data);
        mOption = (TextView) rootView.findViewById(R.id.option);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity for this cast. The custom toolbar replaces the
        // action bar content on every account screen.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.view_account_toolbar);
            View toolbar = actionBar.getCustomView();
            mStep = (TextView) toolbar.findViewById(R.id.step);
            mNextButton = (TextView) toolbar.findViewById(R.id.next);
            mProgress = toolbar.findViewById(R.id.progress);
        }
        Bundle args = getArguments();
        if (args != null) {
            mMessage = args.getCharSequence(MESSAGE);
            mError = args.getString(ERROR);
            mHint = args.getString(HINT);
            // The message goes into the layout's error slot, so it appears below the field in the
            // error style.
            mInputLayout.setError(mMessage);
            mData.setHint(mHint);
            mStep.setText(args.getString(STEP));
            if (args.getString(BUTTON) != null) {
                mNextButton.setVisibility(View.VISIBLE);
                mNextButton.setText(args.getString(BUTTON));
            }
            if (args.getString(PATTERN) != null) {
                // The regex is compiled once per view creation, and a malformed pattern string
                // throws PatternSyntaxException here.
                mPattern = Pattern.compile(args.getString(PATTERN));
            }
            if (args.getString(OPTION) != null) {
                mOption.setVisibility(View.VISIBLE);
                mOption.setText(args.getString(OPTION));
            }
        }
        // The field takes focus first, then the soft keyboard is requested. SHOW_IMPLICIT leaves
        // it to the system whether the keyboard actually appears.
        mData.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mData, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Text may already be present when the fragment restarts, so the button state is
        // recomputed before the watcher is attached. Here next is enabled by the full pattern,
        // while later edits enable it for any non-empty text.
        showNext(isValid(mData.getText()));
        // The layout hint is blank while the field is empty and becomes mHint once text exists.
        // onTextChanged keeps this in step afterwards.
        mInputLayout.setHint(mData.getText().length() == 0 ? "" : mHint);
        mData.addTextChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the watcher added in onStart, so repeated start/stop cycles never stack
        // duplicate watchers.
        mData.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing a single "a" enables next even if the pattern would reject it, so subclasses
        // validate again on click.
        boolean empty = s.length() == 0;
        showNext(!empty);
        showMessage(mMessage);
        mInputLayout.setHint(empty ? "" : mHint);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void showMessage(CharSequence message){
        mInputLayout.setError(message);
    }

    protected boolean isValid(CharSequence text) {
        // Returns true at once when no pattern is set. Otherwise the text must be non-empty and
        // match as a whole, because matches() anchors both ends.
        return mPattern == null || (!TextUtils.isEmpty(text) && mPattern.matcher(text).matches());
    }

    public void showProgress(boolean on){
        // Swaps the next button and the progress view, so exactly one of them is visible.
        mNextButton.setVisibility(on ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    public void showNext(boolean on){
        mNextButton.setEnabled(on);
        // A disabled button is dimmed to 40% opacity instead of being hidden.
        mNextButton.setAlpha(on ? 1.0f : 0.4f);
    }
}
