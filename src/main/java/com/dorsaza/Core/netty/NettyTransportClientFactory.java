/*
 * Creates and caches Netty TCP clients, one per remote address string. The constructor builds a
 * single bootstrap shared by every connection. Its pipeline puts a 4-byte length in front of each
 * outgoing frame and strips it from each incoming frame, then passes the payload to the inner
 * handler. createClientAsync returns a cached client or connects synchronously, then stores a
 * listener, a sender and the address string as channel attributes and wraps them in a
 * TransportClient. The handler reads those attributes to decode and dispatch each frame, and
 * removes the cache entry when its channel goes inactive.
 */
package com.dorsaza.core.netty;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.runtime.server.IServiceExecutor;
import com.dorsaza.core.cplatform.transport.IMessageListener;
import com.dorsaza.core.cplatform.transport.IMessageSender;
import com.dorsaza.core.cplatform.transport.ITransportClient;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.transport.Implementation.MessageListener;
import com.dorsaza.core.cplatform.transport.Implementation.TransportClient;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageDecoder;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyTransportClientFactory implements ITransportClientFactory {
    private ITransportMessageEncoder transportMessageEncoder;
    private ITransportMessageDecoder transportMessageDecoder;

    private static final Logger logger
            = LoggerFactory.getLogger(NettyTransportClientFactory.class);

    /**
     * Keyed by address.toString(). The same string is stored on the channel under origEndPointKey
     * so that channelInactive can remove this entry.
     */
    private final ConcurrentHashMap<String, ITransportClient> clients = new ConcurrentHashMap<>();

    private Bootstrap bootstrap;

    private IServiceExecutor serviceExecutor;

    /**
     * The channel attributes let one handler class find the listener and sender that belong to the
     * channel a frame arrived on.
     */
    private static final AttributeKey<IMessageSender> messageSenderKey
            = AttributeKey.valueOf(NettyTransportClientFactory.class, "IMessageSender");

    private static final AttributeKey<IMessageListener> messageListenerKey
            = AttributeKey.valueOf(NettyTransportClientFactory.class, "IMessageListener");

    private static final AttributeKey<String> origEndPointKey
            = AttributeKey.valueOf(NettyTransportClientFactory.class, "EndPoint");

    @Inject
    public NettyTransportClientFactory(ITransportMessageCodecFactory codecFactory, IServiceExecutor serviceExecutor) {
        transportMessageEncoder = codecFactory.GetEncoder();
        transportMessageDecoder = codecFactory.GetDecoder();
        this.serviceExecutor = serviceExecutor;

        final NettyTransportClientFactory factory = this;
        bootstrap = GetBootstrap();
        bootstrap.handler(new ChannelInitializer<NioSocketChannel>() {
            @Override
            protected void initChannel(NioSocketChannel ch) throws Exception {
                // For example, a 10-byte payload goes out as 14 bytes whose prefix holds 10. On
                // input, the decoder reads a 4-byte length at offset 0 with no adjustment, then
                // skips those 4 bytes, so the handler gets only the payload. Frames longer than
                // the server's maxFrameLength are rejected.
                ch.pipeline().addLast(new LengthFieldPrepender(4))
                        .addLast(new LengthFieldBasedFrameDecoder(NettyServerMessageListener.maxFrameLength, 0, 4, 0, 4))
                        .addLast(new DefaultChannelHandler(factory));
            }
        });
    }

    @Override
    public ITransportClient createClientAsync(SocketAddress address) {
        logger.debug("准备为服务端地址：" + address + "创建客户端。");
        try {
            // Two concurrent calls can both miss the cache and each connect. putIfAbsent keeps
            // whichever client was stored first, while each call still returns the client it
            // built.
            ITransportClient result = clients.get(address.toString());
            if (result == null) {
                result = getTransportClient(address);
                clients.putIfAbsent(address.toString(), result);
            }
            return result;
        } catch (Exception ex) {
            clients.remove(address.toString());
            return null;
        }
    }

    private ITransportClient getTransportClient(SocketAddress address) throws InterruptedException {
        // sync blocks until the connection completes and rethrows its failure, so
        // createClientAsync blocks its caller until connected.
        ChannelFuture channel = bootstrap.connect(address).sync();

        IMessageListener messageListener = new MessageListener();
        channel.channel().attr(messageListenerKey).set(messageListener);

        NettyMessageClientSender messageSender = new NettyMessageClientSender(transportMessageEncoder, channel);
        channel.channel().attr(messageSenderKey).set(messageSender);

        // Stored so that channelInactive can evict the matching cache entry when this connection
        // closes.
        channel.channel().attr(origEndPointKey).set(address.toString());

        return new TransportClient(messageSender, messageListener, serviceExecutor);
    }

    /**
     * Each call creates a new NioEventLoopGroup. It is called only from the constructor, so all
     * channels of one factory share a group. TCP_NODELAY sends small messages without batching
     * delay.
     */
    private static Bootstrap GetBootstrap() {
        Bootstrap bootstrap = new Bootstrap();
        EventLoopGroup group = new NioEventLoopGroup();
        bootstrap.channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                .group(group);
        return bootstrap;
    }

    protected class DefaultChannelHandler extends ChannelDuplexHandler {
        private NettyTransportClientFactory factory;

        public DefaultChannelHandler(NettyTransportClientFactory factory) {
            this.factory = factory;
        }

        @Override
        public void channelInactive(ChannelHandlerContext context) {
            factory.clients.remove(context.channel().attr(origEndPointKey).get());
        }

        @Override
        public void channelRead(ChannelHandlerContext context, Object message) throws IOException {
            byte[] data;
            try {
                // Each message is one frame with its length prefix already removed. It is copied
                // into a byte array because the decoder takes bytes, not a buffer.
                ByteBuf buffer = (ByteBuf) message;
                data = new byte[buffer.readableBytes()];
                buffer.readBytes(data);
                TransportMessage transportMessage = transportMessageDecoder.Decode(data);

                IMessageListener messageListener = context.channel().attr(messageListenerKey).get();
                IMessageSender messageSender = context.channel().attr(messageSenderKey).get();
                messageListener.onReceived(messageSender, transportMessage);
            } finally {
                // Releasing in finally returns the pooled buffer even when decoding or the
                // listener throws.
                ReferenceCountUtil.release(message);
                data = null;
            }
        }
    }
}
