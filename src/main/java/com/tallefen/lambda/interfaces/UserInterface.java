/*
 * Declares remote Lambda functions for account creation, login, password recovery, verification
 * and credential refresh.
 */
package com.tallefen.lambda.interfaces;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.tallefen.lambda.models.TokenModel;
import com.tallefen.lambda.models.UserModel;
import com.tallefen.lambda.models.VerificationModel;

/**
 * Lambda functions for user accounts
 */
public interface UserInterface {

    /**
     * The invoker serializes the argument into the request and turns the function's response into
     * the declared return type.
     */
    @LambdaFunction(functionName = "create-user", qualifier = "master")
    VerificationModel createUser(UserModel params);

    @LambdaFunction(functionName = "login-user", qualifier = "master")
    TokenModel loginUser(UserModel params);

    @LambdaFunction(functionName = "lost-password", qualifier = "master")
    VerificationModel lostPassword(UserModel params);

    @LambdaFunction(functionName = "verify-user", qualifier = "master")
    VerificationModel verifyUser(VerificationModel params);

    /**
     * Sends a TokenModel and receives a new TokenModel from the refresh-aws-creds function.
     */
    @LambdaFunction(functionName = "refresh-aws-creds", qualifier = "master")
    TokenModel refreshToken(TokenModel params);
}
