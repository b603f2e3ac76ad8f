package com.dorsaza.core.netty;

import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

/**
 * 基于 netty 的消息发送器基类。
 */
public abstract class NettyMessageSender {
    private ITransportMessageEncoder transportMessageEncoder;

    protected NettyMessageSender(ITransportMessageEncoder transportMessageEncoder) {
        this.transportMessageEncoder = transportMessageEncoder;
    }

    /**
     * 将 {@link TransportMessage}  转换成 ByteBuf.
     *
     * @param message 要转换的 {@link TransportMessage} 实例。
     * @return ByteBuf 实例。Netty 所识别的 byte 容器。
     */
    protected ByteBuf GetByteBuffer(TransportMessage message) throws IOException {
        byte[] data = transportMessageEncoder.encode(message);
        return Unpooled.wrappedBuffer(data);
    }

}
