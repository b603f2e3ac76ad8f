/*
 * Server-side reply sender created for each received message around the channel context of the
 * connection the message came on. Both send methods encode the message, write it and flush at
 * once, returning Netty's write future.
 */
package com.dorsaza.core.netty;

import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.IMessageSender;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * 基于 netty 的服务端消息发送器。
 */
public class NettyServerMessageSender extends NettyMessageSender implements IMessageSender {

    /**
     * The context of the ServerHandler on the connection the message arrived on.
     */
    private ChannelHandlerContext channel;

    /**
     * 初始化一个 netty 消息发送者的实例。
     */
    public NettyServerMessageSender(ITransportMessageEncoder transportMessageEncoder, ChannelHandlerContext channel) {
        super(transportMessageEncoder);
        this.channel = channel;
    }

    @Override
    public Future sendAsync(TransportMessage message) throws IOException {
        ByteBuf buffer = GetByteBuffer(message);
        // Writing through channel() starts at the pipeline tail, so the reply passes
        // LengthFieldPrepender and reaches the peer with its 4-byte length header.
        return channel.channel().writeAndFlush(buffer);
    }

    @Override
    public Future sendAndFlushAsync(TransportMessage message) throws IOException {
        // Same steps as sendAsync.
        ByteBuf buffer = GetByteBuffer(message);
        return channel.channel().writeAndFlush(buffer);
    }
}
