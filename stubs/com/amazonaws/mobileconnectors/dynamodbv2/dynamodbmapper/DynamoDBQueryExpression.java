// Stand-in for the AWS SDK's DynamoDBQueryExpression (the SDK talks only to AWS): a query by hash
// key, given as a model object whose hash key getter holds the value.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

public class DynamoDBQueryExpression<T> {

    private T mHashKeyValues;

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        mHashKeyValues = hashKeyValues;
        return this;
    }

    public T getHashKeyValues() {
        return mHashKeyValues;
    }
}
