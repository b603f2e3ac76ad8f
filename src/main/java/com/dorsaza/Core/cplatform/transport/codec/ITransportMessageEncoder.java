package com.dorsaza.core.cplatform.transport.codec;

import com.dorsaza.core.cplatform.messages.TransportMessage;

import java.io.IOException;

/**
 * 传输消息编码器。
 */
public interface ITransportMessageEncoder {
    /**
     * 编码传输消息实例。
     *
     * @param message 消息实例。
     * @return 编码后的消息字节数组。
     */
    byte[] encode(TransportMessage message) throws IOException;
}
