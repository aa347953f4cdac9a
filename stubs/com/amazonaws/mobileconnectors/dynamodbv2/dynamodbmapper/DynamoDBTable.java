// Stand-in for the AWS SDK's DynamoDB mapper annotation @DynamoDBTable (the SDK talks only to AWS):
// names the stand-in cloud's table that DynamoDBMapper reads a model class from.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DynamoDBTable {
    String tableName();
}
