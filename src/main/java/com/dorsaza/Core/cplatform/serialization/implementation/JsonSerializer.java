/*
 * JSON serializer in String form, backed by one shared Gson instance used for both directions.
 */
package com.dorsaza.core.cplatform.serialization.implementation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorsaza.core.cplatform.serialization.ISerializer;

import java.io.UnsupportedEncodingException;

public class JsonSerializer implements ISerializer<String> {

    /**
     * serializeNulls writes null fields as explicit nulls instead of omitting them, so a null name
     * appears as "name":null.
     */
    private static final Gson _jsonConvert = new GsonBuilder().serializeNulls().create();

    @Override
    public String Serialize(Object instance) {
        return _jsonConvert.toJson(instance);
    }

    @Override
    public String Serialize(Object instance, Class<?> type) throws UnsupportedEncodingException {
        // Gson serializes instance as the given type rather than its runtime class.
        return _jsonConvert.toJson(instance, type);
    }

    @Override
    public <R> R Deserialize(String content, Class<R> type) {
        return _jsonConvert.fromJson(content, type);
    }

}
