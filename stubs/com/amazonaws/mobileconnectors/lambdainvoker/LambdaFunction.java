// Stand-in for the AWS SDK's @LambdaFunction (the SDK talks only to AWS): names the cloud function
// (and its qualifier) that a method of a LambdaInvokerFactory proxy interface runs; without a name
// the method's name is used.
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    String functionName() default "";

    String qualifier() default "";
}
