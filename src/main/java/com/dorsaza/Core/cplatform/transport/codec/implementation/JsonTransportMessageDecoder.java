/*
 * Turns a UTF-8 JSON byte array into a TransportMessage in two passes. Gson first reads the whole
 * message; Gson does not know the concrete class of Content. So for invoke and invoke-result
 * messages, Jackson's convertValue then rebuilds Content as a RemoteInvokeMessage or a
 * RemoteInvokeResultMessage.
 */
package com.dorsaza.core.cplatform.transport.codec.implementation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageDecoder;

import java.io.UnsupportedEncodingException;

public class JsonTransportMessageDecoder implements ITransportMessageDecoder {
    @Override
    public TransportMessage Decode(byte[] data) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Malformed UTF-8 sequences become replacement characters here rather than raising an
        // error.
        String content = new String(data, "UTF-8");
        TransportMessage message = gson.fromJson(content, TransportMessage.class);
        // The two checks are independent, so a message that reports both kinds is converted twice,
        // with the result-message conversion last.
        if (message.isInvokeMessage()) {
            ObjectMapper objectMapper = new ObjectMapper();
            message.Content = objectMapper.convertValue(message.Content, RemoteInvokeMessage.class);
        }
        if (message.isInvokeResultMessage()) {
            ObjectMapper objectMapper = new ObjectMapper();
            message.Content = objectMapper.convertValue(message.Content, RemoteInvokeResultMessage.class);
        }
        return message;
    }
}
