package com.dorsaza.core.cplatform.transport.codec;

import com.dorsaza.core.cplatform.messages.TransportMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 传输消息解码器。
 */
public interface ITransportMessageDecoder {
    /**
     * 解码。
     *
     * @param data 要解码的字节数组。
     * @return 解码后的消息模型。
     */
    TransportMessage Decode(byte[] data) throws UnsupportedEncodingException, IOException;
}
