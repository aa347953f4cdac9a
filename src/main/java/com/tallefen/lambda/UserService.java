/*
 * Runs user-account requests on the IntentService worker thread. onCreate builds a Lambda proxy
 * from the application's cached Cognito credentials. Each incoming intent names an event and
 * carries a Parcelable argument. onHandleIntent picks the matching call, and every outcome is sent
 * back as a local broadcast. That broadcast has the same event name plus either a result or an
 * error message.
 */
package com.tallefen.lambda;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.tallefen.IntercomWrapper;
import com.tallefen.R;
import com.tallefen.UnclipApplication;
import com.tallefen.lambda.interfaces.UserInterface;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.UserModel;
import com.tallefen.lambda.models.VerificationModel;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UserService extends IntentService {
    private static final String TAG = "UserService";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private UnclipApplication mContext;

    /**
     * Proxy whose methods invoke the remote functions declared on UserInterface.
     */
    private UserInterface mInterface;

    public static final String CREATE_USER = "create_user";
    public static final String LOGIN_USER = "login_user";
    public static final String LOST_PASSWORD = "lost_password";
    public static final String VERIFY_USER = "verify_user";

    /**
     * Action of every reply broadcast, so one receiver filter catches all events.
     */
    public static final String ACTION = "com.tallefen.lambda";

    /**
     * Extra keys shared by request intents (EVENT, PARAMS) and reply broadcasts (EVENT, RESULT,
     * ERROR).
     */
    public static final String EVENT = "event";
    public static final String ERROR = "error";
    public static final String RESULT = "result";
    public static final String PARAMS = "params";

    public UserService() {
        super("UserService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = (UnclipApplication) getApplicationContext();
        CognitoCachingCredentialsProvider provider = mContext.getCachingCredentialsProvider();
        // Create a LambdaInvokerFactory, to be used to instantiate the Lambda proxy.
        LambdaInvokerFactory factory = new LambdaInvokerFactory(mContext, Regions.US_EAST_1, provider);
        mInterface = factory.build(UserInterface.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without an event extra is dropped with no reply.
        if (intent.hasExtra(EVENT)) {
            String event = intent.getStringExtra(EVENT);
            Parcelable params = intent.getParcelableExtra(PARAMS);

            try {
                // An event name matching no case runs nothing and sends no broadcast.
                switch (event) {
                    case LOGIN_USER:
                        loginUser((UserModel)params);
                        break;

                    case VERIFY_USER:
                        verifyUser((VerificationModel)params);
                        break;

                    case LOST_PASSWORD:
                        lostPassword((UserModel)params);
                        break;

                    case CREATE_USER:
                        createUser((UserModel)params);
                        break;
                }
            } catch (LambdaFunctionException lfe) {
                sendBroadcast(event, null, mContext.getString(R.string.lambda_error));
            } catch (Exception e) {
                sendBroadcast(event, null, mContext.getString(R.string.network_error));
            }
        }
    }

    private void createUser(UserModel userModel) {
        VerificationModel result = mInterface.createUser(userModel);
        sendBroadcast(CREATE_USER, result, null);
    }

    private void verifyUser(VerificationModel verificationModel) {
        VerificationModel result = mInterface.verifyUser(verificationModel);
        sendBroadcast(VERIFY_USER, result, null);
    }

    private void loginUser(UserModel userModel) {
        TokenModel result = mInterface.loginUser(userModel);
        // Registration with IntercomWrapper happens only when the token holds a Cognito id; the
        // broadcast is sent either way, even with a null result.
        if (result != null && result.getCognitoId() != null) {
            IntercomWrapper.registerIdentifiedUser(result.getCognitoId(), userModel.getEmail());
        }
        sendBroadcast(LOGIN_USER, result, null);
    }

    private void lostPassword(UserModel userModel) {
        VerificationModel result = mInterface.lostPassword(userModel);
        sendBroadcast(LOST_PASSWORD, result, null);
    }

    /**
     * Success sends a result with a null message, and failure sends a null result with a message.
     * Receivers can tell the two apart by checking ERROR. The broadcast stays inside the app.
     */
    private void sendBroadcast(String event, Parcelable result, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION);
        localIntent.putExtra(EVENT, event);
        localIntent.putExtra(RESULT, result);
        localIntent.putExtra(ERROR, message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(localIntent);
    }
}
