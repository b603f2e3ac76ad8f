/*
 * Serializer contract that produces and consumes a representation of type T, such as String, a
 * byte array or a plain Object.
 */
package com.dorsaza.core.cplatform.serialization;

import java.io.UnsupportedEncodingException;

public interface ISerializer<T> {

    public T Serialize(Object instance) throws UnsupportedEncodingException;

    public T Serialize(Object instance, Class<?> type) throws UnsupportedEncodingException;

    public <R> R Deserialize(T content, Class<R> type) throws UnsupportedEncodingException;

}
