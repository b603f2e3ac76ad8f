/*
 * Writes a whole TransportMessage as JSON with Gson and returns its UTF-8 bytes, which is the
 * format JsonTransportMessageDecoder reads back.
 */
package com.dorsaza.core.cplatform.transport.codec.implementation;

import com.google.gson.Gson;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

import java.io.UnsupportedEncodingException;

/**
 * 基于 json 的消息编码器的默认实现。
 */
public class JsonTransportMessageEncoder implements ITransportMessageEncoder {
    @Override
    public byte[] encode(TransportMessage message) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        String content = gson.toJson(message);
        return content.getBytes("UTF-8");
    }
}
