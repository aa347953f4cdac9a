/*
 * Drives account creation as a chain of UserService requests. It creates the user, verifies it
 * with the token returned by creation, logs in with the same email and password, then stores the
 * token and opens LearnAboutActivity. Email and password come from an email fragment and a
 * password fragment tagged "password", are kept in fields, and are saved across recreation. The
 * receiver set up in onCreate moves the chain on after each success; on failure it stops the
 * progress and shows a message on the password fragment.
 */
package com.tallefen.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tallefen.LearnAboutActivity;
import com.tallefen.R;
import com.tallefen.account.interfaces.AccountActivity;
import com.tallefen.account.interfaces.AccountFragment;
import com.tallefen.account.interfaces.SignUpFragmentListener;
import com.tallefen.engine.utils.UiHelper;
import com.tallefen.lambda.UserService;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.UserModel;
import com.tallefen.lambda.models.VerificationModel;
import com.tallefen.utils.PrefsHelper;

public class SignUpActivity extends AccountActivity implements SignUpFragmentListener {

    private String mEmail;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start adds the email step; after recreation the saved email and password are
        // restored so a pending chain can still continue.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, SignUpEmailFragment.newInstance(this))
                    .commit();
        } else {
            mEmail = savedInstanceState.getString("email");
            mPassword = savedInstanceState.getString("password");
        }

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every event is ignored unless the fragment tagged "password" exists, so a reply
                // that arrives without it neither reports nor moves the chain on.
                if (intent.hasExtra(UserService.EVENT)) {
                    String error = intent.getStringExtra(UserService.ERROR);
                    AccountFragment fragment = (AccountFragment) getSupportFragmentManager()
                            .findFragmentByTag("password");
                    if (fragment != null) {
                        switch (intent.getStringExtra(UserService.EVENT)) {
                            case UserService.CREATE_USER: {
                                VerificationModel createModel = intent.getParcelableExtra(
                                        UserService.RESULT);
                                if (createModel == null || !createModel.isSuccess()) {
                                    fragment.showProgress(false);
                                    // The service's own error text is used first; the generic user
                                    // error is the fallback.
                                    if (error == null) {
                                        error = getString(R.string.account_user_error);
                                    }
                                    fragment.showMessage(error);
                                } else {
                                    // The verification token from the create reply feeds the next
                                    // request.
                                    verify(createModel.getToken());
                                }
                                break;
                            }
                            case UserService.VERIFY_USER: {
                                VerificationModel verifyModel = intent.getParcelableExtra(
                                        UserService.RESULT);
                                if (verifyModel == null || !verifyModel.isSuccess()) {
                                    fragment.showProgress(false);
                                    if (error == null) {
                                        error = getString(R.string.account_verification_error);
                                    }
                                    fragment.showMessage(error);
                                } else {
                                    login();
                                }
                                break;
                            }
                            case UserService.LOGIN_USER: {
                                TokenModel token = intent.getParcelableExtra(UserService.RESULT);
                                // Unlike the two steps above, any failure here shows the fixed
                                // login error, whatever the service reported.
                                if (token == null || error != null) {
                                    fragment.showProgress(false);
                                    fragment.showMessage(getString(R.string.account_login_error));
                                } else {
                                    signUp(token);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Shows progress on the current fragment and sends VERIFY_USER with mEmail and the given
     * token.
     */
    private void verify(String verificationKey) {
        ((AccountFragment) getSupportFragmentManager().findFragmentById(R.id.content)).showProgress(true);
        VerificationModel user = new VerificationModel().setEmail(mEmail).setToken(verificationKey);

        Intent intent = new Intent(getApplicationContext(), UserService.class);
        intent.putExtra(UserService.EVENT, UserService.VERIFY_USER);
        intent.putExtra(UserService.PARAMS, user);
        startService(intent);
    }

    /**
     * Stores the token with mEmail, opens LearnAboutActivity and finishes with RESULT_OK.
     */
    private void signUp(TokenModel tokenModel) {
        PrefsHelper.writeToken(this, mEmail, tokenModel);

        Intent intent = new Intent(this, LearnAboutActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void login() {
        ((AccountFragment) getSupportFragmentManager().findFragmentById(R.id.content)).showProgress(true);
        // Logs in with the same email and password used for creation; neither is lower-cased here.
        UserModel user = new UserModel().setEmail(mEmail).setPassword(mPassword);

        Intent intent = new Intent(getApplicationContext(), UserService.class);
        intent.putExtra(UserService.EVENT, UserService.LOGIN_USER);
        intent.putExtra(UserService.PARAMS, user);
        startService(intent);
    }

    @Override
    public void onNext(String email) {
        mEmail = email;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, SignUpPasswordFragment.newInstance(this), "password")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Overload taking the password. It starts the chain and is separate from the lifecycle
     * onCreate(Bundle).
     */
    @Override
    public void onCreate(String password) {
        mPassword = password;

        ((AccountFragment) getSupportFragmentManager().findFragmentById(R.id.content)).showProgress(true);
        UserModel user = new UserModel().setEmail(mEmail).setPassword(mPassword);

        Intent intent = new Intent(getApplicationContext(), UserService.class);
        intent.putExtra(UserService.EVENT, UserService.CREATE_USER);
        intent.putExtra(UserService.PARAMS, user);
        startService(intent);
    }

    @Override
    public void onTerms() {
        UiHelper.closeKeyboard(this);
        // The terms screen goes on the back stack, so Back returns to the current step.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new TermsFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("email", mEmail);
        // The password is kept in the bundle so login() can still run after recreation in the
        // middle of the chain.
        outState.putString("password", mPassword);
    }
}
