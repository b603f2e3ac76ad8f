/*
 * Carries one value of any supported type as its simple class name plus its packed bytes, so the
 * value can travel inside a MessagePack message and be rebuilt by get().
 */
package com.dorsaza.core.codec.messagepack.messages;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.istack.internal.NotNull;

import java.io.IOException;

import lombok.val;
import org.msgpack.MessagePack;
import org.msgpack.annotation.Message;

@Message
public class DynamicItem {
    private static final MessagePack _messagePack = new MessagePack();
    private static final Gson _jsonConvert = new Gson();

    public DynamicItem() {
    }

    /**
     * Example: an Integer 42 gives TypeName "Integer" and the packed 42, while a Gson JsonObject
     * is packed as its JSON text instead.
     */
    public DynamicItem(@NotNull Object value) throws IOException {
        TypeName = value.getClass().getSimpleName();
        // Gson trees are stored as their JSON text
        if (TypeName.equals(JsonObject.class.getSimpleName()) || TypeName.equals(JsonArray.class.getSimpleName()))
            Content = _messagePack.write(value.toString());
        else
            Content = _messagePack.write(value);
    }

    public String TypeName;

    public byte[] Content;

    public Object get() throws IOException {
        // An item made by the no-arg constructor and never filled reads back as null.
        if (Content == null || TypeName == null)
            return null;

        if (TypeName.equals(JsonObject.class.getSimpleName()) || TypeName.equals(JsonArray.class.getSimpleName())) {
            val strContent = _messagePack.read(Content, String.class);
            return _jsonConvert.fromJson(strContent,
                    TypeName.equals(JsonObject.class.getSimpleName()) ? JsonObject.class : JsonArray.class);
        }
        // Matches "Boolean", or any name containing it in any case, and reads a primitive boolean,
        // which comes back boxed.
        if (TypeName.toLowerCase().contains(boolean.class.getSimpleName()))
            return _messagePack.read(Content, boolean.class);

        // TypeName is a simple name, so the other values are read as the java.lang type it names.
        try {
            // A value whose class is outside java.lang, such as a HashMap, gets TypeName
            // "HashMap", and the lookup of java.lang.HashMap fails here, so it surfaces as
            // IOException.
            return _messagePack.read(Content, Class.forName("java.lang." + TypeName));
        } catch (ClassNotFoundException e) {
            throw new IOException("无法解码的类型：" + TypeName, e);
        }
    }
}
