// Stand-in for the AWS SDK's AmazonDynamoDBClient (the SDK talks only to AWS): the client a
// DynamoDBMapper reads through; it reaches the stand-in cloud's tables.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.standin.StandInCloud;

import com.google.gson.JsonObject;

import java.util.List;

public class AmazonDynamoDBClient {

    private final StandInCloud mCloud;

    public AmazonDynamoDBClient(CognitoCachingCredentialsProvider provider) {
        mCloud = StandInCloud.current();
    }

    /**
     * The items of the table whose hash key attribute holds the value (stand-in only: the real
     * client speaks DynamoDB's wire protocol here).
     */
    public List<JsonObject> queryByHashKey(String tableName, String hashKeyName, String value) {
        return mCloud.query(tableName, hashKeyName, value);
    }
}
