package com.tallefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.standin.StandInCloud;
import com.google.gson.Gson;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.UserModel;
import com.tallefen.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * What the phone does between the app's own steps in a test: runs the services the app started
 * (Robolectric records startService calls but runs no IntentService) and lets the main looper
 * deliver what they broadcast.
 */
public final class AppRobot {

    private AppRobot() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs each service the app asked to start, in order, until none is left. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // The loop drains the queue, so a service that another service starts is run in the same
        // pass.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Services that are not IntentServices are only taken off the queue, not run.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent)
                        .create().handleIntent().destroy();
            }
            // Lets what this service broadcast reach the app before the next service runs.
            idle();
        }
        // This idle also covers the case where no service was started.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs up (once) and signs in a user on the stand-in cloud and stores the session as the app does. */
    public static TokenModel signIn(String email, String password) {
        Gson gson = new Gson();
        StandInCloud cloud = StandInCloud.get(app());
        String user = gson.toJson(new UserModel().setEmail(email).setPassword(password));
        try {
            // The sign-up can be repeated, so tests can share an e-mail address and still sign in.
            cloud.invoke("create-user", StandInCloud.QUALIFIER, user);
        } catch (LambdaFunctionException alreadySignedUp) {
            // a second sign-up of the same e-mail fails; the user is there
        }
        TokenModel token = gson.fromJson(cloud.invoke("login-user", StandInCloud.QUALIFIER, user), TokenModel.class);
        // Stored under the e-mail address, as the app does after a sign-in, so a later start sees
        // a session.
        PrefsHelper.writeToken(app(), email, token);
        return token;
    }
}
