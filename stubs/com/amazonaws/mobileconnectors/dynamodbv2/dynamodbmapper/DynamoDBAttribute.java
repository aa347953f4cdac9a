// Stand-in for the AWS SDK's DynamoDB mapper annotation @DynamoDBAttribute (the SDK talks only to AWS):
// marks the getter of an attribute; DynamoDBMapper fills the matching setter from the item's attribute of
// that name (the property name when none is given).
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DynamoDBAttribute {
    String attributeName() default "";
}
