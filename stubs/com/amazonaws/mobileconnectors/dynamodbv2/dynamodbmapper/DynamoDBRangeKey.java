// Stand-in for the AWS SDK's DynamoDB mapper annotation @DynamoDBRangeKey (the SDK talks only to AWS):
// marks the getter of the range key; DynamoDBMapper fills the matching setter from the item's attribute of
// that name (the property name when none is given).
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DynamoDBRangeKey {
    String attributeName() default "";
}
