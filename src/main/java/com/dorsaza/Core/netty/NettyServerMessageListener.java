/*
 * TCP server that listens on a background thread, cuts the byte stream into frames with a 4-byte
 * length prefix, and decodes each frame into a TransportMessage. It hands the message to a thread
 * pool, where a per-message copy of a ReadAction wraps the connection in a
 * NettyServerMessageSender for replies. That copy then raises the Received event with the sender
 * and the message. The encoder and decoder from the codec factory are shared by every connection.
 */
package com.dorsaza.core.netty;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.IMessageListener;
import com.dorsaza.core.cplatform.transport.IMessageSender;
import com.dorsaza.core.cplatform.transport.Implementation.ReceivedDelegate;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageDecoder;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;
import com.dorsaza.core.netty.utilities.ThreadPoolUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于 netty 的服务端消息监听者。
 */
public class NettyServerMessageListener implements IMessageListener {

    /**
     * The logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NettyServerMessageListener.class);

    /**
     * The longest frame a peer may announce (16 MB); a longer one closes the connection.
     */
    static final int maxFrameLength = 16 * 1024 * 1024;

    /**
     * Assigned only after bind succeeds; stays null if binding fails.
     */
    private ChannelFuture channel;

    private final ITransportMessageDecoder transportMessageDecoder;

    private final ITransportMessageEncoder transportMessageEncoder;

    /**
     * Subscribers registered on this delegate receive (IMessageSender, TransportMessage) for each
     * decoded message.
     */
    ReceivedDelegate Received = new ReceivedDelegate();

    /**
     * 初始化一个 netty 消息监听者的实例。
     */
    @Inject
    public NettyServerMessageListener(ITransportMessageCodecFactory codecFactory) {
        transportMessageEncoder = codecFactory.GetEncoder();
        transportMessageDecoder = codecFactory.GetDecoder();
    }

    private Thread thread;

    /**
     * Returns immediately; binding happens on a new thread. serverAddress must have the form
     * host:port, since both parts are indexed before binding.
     */
    public void StartAsync(final String serverAddress) {

        thread = new Thread(new Runnable() {

            // Built once per StartAsync call, when this Runnable is constructed, and shared by the
            // ServerHandler of every accepted connection.
            ThreadPoolExecutor threadPoolExecutor = ThreadPoolUtil.makeServerThreadPool("netty"
                    , 16, 32);

            @Override
            public void run() {
                String[] array = serverAddress.split(":");

                logger.debug("准备启动服务主机，监听地址：" + array[0] + "" + array[1] + "。");

                // The first group accepts connections; the second does the reads and writes of
                // accepted ones.
                EventLoopGroup bossGroup = new NioEventLoopGroup();
                EventLoopGroup workerGroup = new NioEventLoopGroup();
                ServerBootstrap bootstrap = new ServerBootstrap();

                bootstrap.group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<NioSocketChannel>() {
                            @Override
                            protected void initChannel(NioSocketChannel socketChannel) throws Exception {
                                // Outbound writes get a 4-byte length header from
                                // LengthFieldPrepender. Inbound, the frame decoder reads a 4-byte
                                // length at offset 0 and strips those 4 bytes. So bytes 00 00 00
                                // 05 followed by five body bytes reach ServerHandler as a 5-byte
                                // buffer. Each new connection gets its own handlers and its own
                                // ReadAction template.
                                socketChannel
                                        .pipeline()
                                        .addLast(new LengthFieldPrepender(4))
                                        .addLast(new LengthFieldBasedFrameDecoder(maxFrameLength, 0, 4, 0, 4))
                                        .addLast(new ServerHandler(threadPoolExecutor, new ReadAction<ChannelHandlerContext, TransportMessage>() {
                                            @Override
                                            public void run() {
                                                // parameter is the connection's context, so replies
                                                // go back on the connection the message arrived on.
                                                IMessageSender sender = new NettyServerMessageSender(transportMessageEncoder, parameter);

                                                onReceived(sender, parameter1);
                                            }
                                        }, transportMessageDecoder));
                            }
                        }).option(ChannelOption.SO_BACKLOG, 128)
                        .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);

                // A port that is not a number also ends up in the catch below and is only logged.
                try {
                    String host = array[0];
                    int port = Integer.parseInt(array[1]);
                    // sync blocks this thread until the bind completes; after that the thread ends
                    // and the event loop threads keep serving.
                    channel = bootstrap.bind(host, port).sync();
                    logger.debug("服务主机启动成功，监听地址：" + serverAddress + "。");
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        logger.info("Rpc server remoting server stop");
                    } else {
                        logger.error("Rpc server remoting server error", e);
                    }

                }
            }
        });
        //启动线程
        thread.start();
    }

    /**
     * 获取消息接收事件注册的委托实例。
     *
     * @return {@link ReceivedDelegate}
     */
    @Override
    public ReceivedDelegate getReceived() {
        return Received;
    }


    /**
     * Passes the sender and message to Received's notifyX; nothing happens when Received is null.
     */
    @Override
    public void onReceived(IMessageSender sender, TransportMessage message) {
        if (Received == null)
            return;
        Received.notifyX(sender, message);
    }

    /**
     * 带两个参数的线程任务，参数在执行前通过 setParameter 设置。
     *
     * @param <T>  第一个参数类型。
     * @param <T1> 第二个参数类型。
     */
    private class ReadAction<T, T1> implements Runnable, Cloneable {

        /**
         * Holds the channel context in the copies made by copy; the template itself leaves both
         * fields unset.
         */
        public T parameter;
        public T1 parameter1;

        /**
         * A copy of this task with its own parameters, so that messages handled at once on the pool
         * don't overwrite each other's.
         */
        @SuppressWarnings("unchecked")
        public ReadAction<T, T1> copy(T tParameter, T1 tParameter1) throws CloneNotSupportedException {
            // Object.clone keeps the runtime class, so the copy is the anonymous subclass and runs
            // its overridden run. Example: two frames on one connection give two copies, each
            // holding its own message, so one pool thread is unaffected when the next message is
            // set.
            ReadAction<T, T1> result = (ReadAction<T, T1>) clone();
            result.setParameter(tParameter, tParameter1);
            return result;
        }

        public void setParameter(T tParameter, T1 tParameter1) {
            parameter = tParameter;
            parameter1 = tParameter1;
        }

        /**
         * Empty here; the anonymous subclass in the pipeline setup supplies the work.
         */
        @Override
        public void run() {

        }
    }


    /**
     * netty 服务端处理程序实例。
     */
    private class ServerHandler extends ChannelInboundHandlerAdapter {
        private final ThreadPoolExecutor serverHandlerPool;
        /**
         * Used only as a template: it is never executed itself, only copied per message.
         */
        private final ReadAction<ChannelHandlerContext, TransportMessage> serverRunnable;
        private final ITransportMessageDecoder transportMessageDecoder;

        /**
         * 初始化服务端处理程序实例。
         *
         * @param threadPoolExecutor    线程池。
         * @param runnable              线程任务。
         * @param transportMessageDecoder 解码器。
         */
        public ServerHandler(final ThreadPoolExecutor threadPoolExecutor, ReadAction<ChannelHandlerContext, TransportMessage> runnable, ITransportMessageDecoder transportMessageDecoder) {
            this.serverHandlerPool = threadPoolExecutor;
            this.serverRunnable = runnable;
            this.transportMessageDecoder = transportMessageDecoder;
        }

        /**
         * Exceptions raised in this pipeline, including a decode failure thrown from channelRead
         * or an over-long frame, end up here and close that connection.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.warn("与服务器：" + ctx.channel().remoteAddress() + "通信时发送了错误。");
            ctx.close();
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext context) {
            // Flushes any writes queued on this connection once the current batch of reads is
            // done.
            context.flush();
        }

        /**
         * 管道读的时候调用，实际这个消息 msg 实际就是传递过来的数据包。
         *
         * @param channelHandlerContext 管道处理上下文。
         * @param message               接收到的客户端消息。
         */
        @Override
        public void channelRead(ChannelHandlerContext channelHandlerContext,
                                Object message) throws Exception {
            byte[] data = null;
            // The finally block releases the frame buffer whether or not decoding succeeds. As the
            // last inbound handler, this one owns the buffer, and its bytes are already copied
            // out.
            try {
                ByteBuf buffer = (ByteBuf) message;
                data = new byte[buffer.readableBytes()];
                buffer.readBytes(data);

                // Decoding runs on the event loop thread; only the Received subscribers run on the
                // pool.
                TransportMessage transportMessage = transportMessageDecoder.Decode(data);

                // A fresh copy per message keeps concurrent tasks from sharing the context and
                // message fields.
                serverHandlerPool.execute(serverRunnable.copy(channelHandlerContext, transportMessage));
            } finally {
                //释放内存，防止堆积及内存溢出。
                ReferenceCountUtil.release(message);
                data = null;
            }
        }
    }
}
