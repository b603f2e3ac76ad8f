/*
 * One named parameter or attachment on the wire: the map key plus its value wrapped in a
 * DynamicItem, or null when the value is null.
 */
package com.dorsaza.core.codec.messagepack.messages;

import java.io.IOException;
import java.util.Map;

import org.msgpack.annotation.Message;

@Message
public class ParameterItem {
    public ParameterItem(Map.Entry<String, Object> item) throws IOException {
        Key = item.getKey();
        Value = item.getValue() == null ? null : new DynamicItem(item.getValue());
    }

    public ParameterItem() {

    }

    public String Key;

    public DynamicItem Value;
}
