/*
 * Byte-array serializer that delegates to an injected String serializer and converts between its
 * text and UTF-8 bytes in both directions.
 */
package com.dorsaza.core.cplatform.serialization.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.serialization.ISerializer;

import java.io.UnsupportedEncodingException;

public class StringByteArraySerializer implements ISerializer<byte[]> {

    @Inject
    private ISerializer<String> serializer;

    @Inject
    public StringByteArraySerializer(ISerializer<String> serializer) {
        this.serializer = serializer;
    }

    @Override
    public byte[] Serialize(Object instance) throws UnsupportedEncodingException {
        // The delegate's String is encoded as UTF-8, so non-ASCII characters become multi-byte
        // sequences.
        return serializer.Serialize(instance).getBytes("UTF-8");
    }

    @Override
    public byte[] Serialize(Object instance, Class<?> type) throws UnsupportedEncodingException {
        return serializer.Serialize(instance, type).getBytes("UTF-8");

    }

    @Override
    public <R> R Deserialize(byte[] content, Class<R> type) throws UnsupportedEncodingException {
        // Bytes are decoded as UTF-8 before delegating, matching the encoding that Serialize uses.
        return serializer.Deserialize(new String(content, "UTF-8"), type);
    }


}
