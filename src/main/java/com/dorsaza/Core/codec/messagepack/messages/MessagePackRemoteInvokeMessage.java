/*
 * Wire form of a remote invoke. The constructor flattens a RemoteInvokeMessage's parameter and
 * attachment maps into ParameterItem arrays that MessagePack can pack, and GetRemoteInvokeMessage
 * rebuilds the maps after reading. A null map stays a null array and comes back as a null map,
 * while an empty map round-trips as empty.
 */
package com.dorsaza.core.codec.messagepack.messages;

import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import lombok.val;
import org.msgpack.annotation.Message;

@Message
public class MessagePackRemoteInvokeMessage {
    public MessagePackRemoteInvokeMessage(RemoteInvokeMessage message) {
        ServiceId = message.ServiceId;
        DecodeJOject = message.DecodeJOject;
        ServiceKey = message.ServiceKey;

        if (message.Parameters != null){
            // Items follow the map's iteration order, and an entry whose value cannot be packed is
            // printed and becomes a null element of the array.
            Parameters = message
                    .Parameters
                    .entrySet()
                    .stream()
                    .map((i) -> {
                        try {
                            return new ParameterItem(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    })
                    .toArray(ParameterItem[]::new);
        }
        if (message.Attachments != null) {
            Attachments = message
                    .Attachments
                    .entrySet()
                    .stream()
                    .map((i) -> {
                        try {
                            return new ParameterItem(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    })
                    .toArray(ParameterItem[]::new);
        }
    }

    /**
     * Used when MessagePack reads this type; the public fields are filled afterwards.
     */
    public MessagePackRemoteInvokeMessage() {
    }

    public String ServiceId;

    public String Token;

    public Boolean DecodeJOject;

    public String ServiceKey;

    public ParameterItem[] Parameters;

    public ParameterItem[] Attachments;

    public RemoteInvokeMessage GetRemoteInvokeMessage() throws IOException {
        val result = new RemoteInvokeMessage();

        if (Parameters != null) {
            val parameters = new HashMap<String, Object>();
            // Entries with a null value are kept as null in the HashMap, and if two items share a
            // key, the later one wins.
            for (val item : Parameters)
                parameters.put(item.Key, item.Value == null ? null : item.Value.get());

            result.Parameters = parameters;
        }
        if (Attachments != null) {
            val attachments = new ConcurrentHashMap<String, Object>();
            // A ConcurrentHashMap holds no null values, so an attachment without a value is left out.
            for (val item : Attachments) {
                // Each value goes through DynamicItem.get, so one unreadable type name fails the
                // whole call with IOException.
                val value = item.Value == null ? null : item.Value.get();
                if (value != null)
                    attachments.put(item.Key, value);
            }

            result.Attachments = attachments;
        }
        result.ServiceId = ServiceId;
        result.DecodeJOject = DecodeJOject;
        result.ServiceKey = ServiceKey;
        return result;
    }
}
