// Stand-in for the AWS SDK's DynamoDBMapper (the SDK talks only to AWS): maps the stand-in cloud's
// table items onto model objects through the @DynamoDBTable, @DynamoDBHashKey, @DynamoDBRangeKey
// and @DynamoDBAttribute annotations on the model's getters; each value goes to the setter of the
// same property (getX/isX -> setX) as the getter's type.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DynamoDBMapper {

    private final AmazonDynamoDBClient mClient;
    private final Gson mGson = new Gson();

    public DynamoDBMapper(AmazonDynamoDBClient client) {
        mClient = client;
    }

    /**
     * Every item of the class's table whose hash key equals the one held by the expression's
     * object.
     */
    public <T> List<T> query(Class<T> clazz, DynamoDBQueryExpression<T> expression) {
        DynamoDBTable table = clazz.getAnnotation(DynamoDBTable.class);
        if (table == null) {
            throw new IllegalArgumentException(clazz + " is not annotated with @DynamoDBTable");
        }
        try {
            Method hashGetter = null;
            for (Method method : clazz.getMethods()) {
                if (method.isAnnotationPresent(DynamoDBHashKey.class)) {
                    hashGetter = method;
                }
            }
            if (hashGetter == null) {
                throw new IllegalArgumentException(clazz + " has no @DynamoDBHashKey getter");
            }
            Object hashValue = hashGetter.invoke(expression.getHashKeyValues());
            List<T> result = new ArrayList<>();
            for (JsonObject item : mClient.queryByHashKey(table.tableName(), attributeName(hashGetter), String.valueOf(hashValue))) {
                T object = clazz.getDeclaredConstructor().newInstance();
                for (Method getter : clazz.getMethods()) {
                    String name = attributeName(getter);
                    JsonElement value = name != null ? item.get(name) : null;
                    if (value != null && !value.isJsonNull()) {
                        Method setter = clazz.getMethod("set" + propertyName(getter), getter.getReturnType());
                        setter.invoke(object, mGson.fromJson(value, getter.getReturnType()));
                    }
                }
                result.add(object);
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot map " + clazz + " from table " + table.tableName(), e);
        }
    }

    /**
     * The attribute a getter maps, or null when it is not annotated.
     */
    private static String attributeName(Method getter) {
        String name = null;
        if (getter.isAnnotationPresent(DynamoDBHashKey.class)) {
            name = getter.getAnnotation(DynamoDBHashKey.class).attributeName();
        } else if (getter.isAnnotationPresent(DynamoDBRangeKey.class)) {
            name = getter.getAnnotation(DynamoDBRangeKey.class).attributeName();
        } else if (getter.isAnnotationPresent(DynamoDBAttribute.class)) {
            name = getter.getAnnotation(DynamoDBAttribute.class).attributeName();
        } else {
            return null;
        }
        if (name.isEmpty()) {
            String property = propertyName(getter);
            name = Character.toLowerCase(property.charAt(0)) + property.substring(1);
        }
        return name;
    }

    private static String propertyName(Method getter) {
        String name = getter.getName();
        return name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
    }
}
