// Stand-in for the AWS SDK's LambdaFunctionException (the SDK talks only to AWS): a cloud function
// ran and answered with a failure (wrong password, unknown e-mail, missing file...).
package com.amazonaws.mobileconnectors.lambdainvoker;

public class LambdaFunctionException extends RuntimeException {

    public LambdaFunctionException(String message) {
        super(message);
    }
}
