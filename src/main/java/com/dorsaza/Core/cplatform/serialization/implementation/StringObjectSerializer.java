/*
 * Object-typed serializer that delegates to an injected String serializer. Serializing returns the
 * delegate's String typed as Object.
 */
package com.dorsaza.core.cplatform.serialization.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.serialization.ISerializer;

import java.io.UnsupportedEncodingException;

public class StringObjectSerializer implements ISerializer<Object> {

    @Inject
    private ISerializer<String> serializer;

    @Inject
    public StringObjectSerializer(ISerializer<String> serializer) {
        this.serializer = serializer;
    }

    @Override
    public Object Serialize(Object instance) throws UnsupportedEncodingException {
        return serializer.Serialize(instance);
    }

    @Override
    public Object Serialize(Object instance, Class<?> type) throws UnsupportedEncodingException {
        return serializer.Serialize(instance, type);

    }

    @Override
    public <R> R Deserialize(Object content, Class<R> type) throws UnsupportedEncodingException {
        // Content is turned into text with toString before delegating. A null content therefore
        // throws, and other types must print as input the delegate can parse.
        return serializer.Deserialize(content.toString(), type);
    }


}
