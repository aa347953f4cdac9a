/*
 * Drives sign-in as a fragment flow inside R.id.content: an email step, then a password step
 * tagged "password", with a lost-password branch. User input arrives through
 * SignInFragmentListener callbacks and requests go to UserService as intents. Replies come back to
 * the receiver set up in onCreate, which updates the password fragment or completes the sign-in.
 * mEmail is shared by every step and survives recreation through the saved-state bundle.
 */
package com.tallefen.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.tallefen.R;
import com.tallefen.account.interfaces.AccountActivity;
import com.tallefen.account.interfaces.AccountFragment;
import com.tallefen.account.interfaces.SignInFragmentListener;
import com.tallefen.engine.utils.UiHelper;
import com.tallefen.gallery.VideoPickerActivity;
import com.tallefen.lambda.UserService;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.UserModel;
import com.tallefen.lambda.models.VerificationModel;
import com.tallefen.utils.PrefsHelper;

import java.io.File;
import java.util.Locale;

public class SignInActivity extends AccountActivity implements SignInFragmentListener {

    public static final String DEV_CREDENTIALS_FILE = "unclip-developer-credentials";

    private static final String TAG = SignInActivity.class.getName();
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start adds the email fragment; after recreation the fragment manager
        // restores the existing fragments and only mEmail needs restoring.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, SignInEmailFragment.newInstance(this), "email")
                    .commit();
        } else {
            mEmail = savedInstanceState.getString("email");
        }

        // Assigned to the mReceiver field inherited from AccountActivity. Messages go to the
        // fragment tagged "password"; when it is absent, a login failure is silent, a login
        // success still signs in, and a lost-password reply is ignored entirely.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(UserService.EVENT)) {
                    String error = intent.getStringExtra(UserService.ERROR);
                    AccountFragment fragment = (AccountFragment) getSupportFragmentManager()
                            .findFragmentByTag("password");
                    switch (intent.getStringExtra(UserService.EVENT)) {
                        case UserService.LOGIN_USER: {
                            TokenModel token = intent.getParcelableExtra(UserService.RESULT);
                            // A missing token and any error string both count as failure.
                            if (token == null || error != null) {
                                if (fragment != null) {
                                    fragment.showMessage(getString(R.string.account_login_error));
                                    fragment.showProgress(false);
                                }
                            } else {
                                signIn(token);
                            }
                            break;
                        }
                        case UserService.LOST_PASSWORD: {
                            if (fragment != null) {
                                VerificationModel result = intent.getParcelableExtra(UserService.RESULT);
                                fragment.showProgress(false);
                                if (result == null || !result.isSuccess()) {
                                    onResetPasswordError();
                                } else {
                                    onPassword();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        checkDeveloperMode();
    }

    private void checkDeveloperMode() {
        new File(Environment.getExternalStorageDirectory(), DEV_CREDENTIALS_FILE);
    }

    /**
     * Stores the token with mEmail as entered, opens the video picker, and finishes with
     * RESULT_OK.
     */
    private void signIn(TokenModel tokenModel) {
        PrefsHelper.writeToken(this, mEmail, tokenModel);

        Intent intent = new Intent(this, VideoPickerActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Reached after a successful reset request: pushes EmailFragment with the address onto the
     * back stack.
     */
    private void onPassword() {
        UiHelper.closeKeyboard(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, EmailFragment.newInstance(mEmail))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Pops the top back-stack entry and shows the reset error on the email fragment, but only if
     * that fragment exists and the pop succeeded.
     */
    private void onResetPasswordError() {
        AccountFragment fragment = (AccountFragment) getSupportFragmentManager()
                .findFragmentByTag("email");
        if (fragment != null && getSupportFragmentManager().popBackStackImmediate(null, 0)) {
            fragment.showMessage(getString(R.string.account_forgot_error));
        }
    }

    /**
     * Saves the address, then pushes the password step so Back returns to the email step.
     */
    @Override
    public void onNext(String email) {
        mEmail = email;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, SignInPasswordFragment.newInstance(this), "password")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSignIn(String password) {
        ((AccountFragment) getSupportFragmentManager().findFragmentById(R.id.content)).showProgress(true);
        signIn(password);
    }

    private void signIn(String password) {
        UserModel user = new UserModel()
                .setEmail(mEmail.toLowerCase(Locale.US))
                .setPassword(password);

        Intent intent = new Intent(getApplicationContext(), UserService.class);
        intent.putExtra(UserService.EVENT, UserService.LOGIN_USER);
        intent.putExtra(UserService.PARAMS, user);
        startService(intent);
    }

    @Override
    public void onForgotPassword() {
        ((AccountFragment) getSupportFragmentManager().findFragmentById(R.id.content)).showProgress(true);
        // Unlike login, the reset request sends mEmail without lower-casing.
        UserModel user = new UserModel().setEmail(mEmail);

        Intent intent = new Intent(getApplicationContext(), UserService.class);
        intent.putExtra(UserService.EVENT, UserService.LOST_PASSWORD);
        intent.putExtra(UserService.PARAMS, user);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the address for the restore branch in onCreate.
        outState.putString("email", mEmail);
    }
}
