/*
 * Builds one JSON encoder and one JSON decoder when the factory is constructed and hands out those
 * same two instances on every GetEncoder and GetDecoder call, so every caller of one factory
 * shares them.
 */
package com.dorsaza.core.cplatform.transport.codec.implementation;

import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageDecoder;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

/**
 * 基于 json 的消息编解码器工厂的实现。
 */
public class JsonTransportMessageCodecFactory implements ITransportMessageCodecFactory {
    /**
     * Set once in the constructor and never replaced.
     */
    private final ITransportMessageEncoder transportMessageEncoder;

    private final ITransportMessageDecoder transportMessageDecoder;

    /**
     * 初始化一个 基于 json 的消息编解码器工厂的实例。
     */
    public JsonTransportMessageCodecFactory() {
        transportMessageEncoder = new JsonTransportMessageEncoder();
        transportMessageDecoder = new JsonTransportMessageDecoder();
    }

    /**
     * 获取一个编码器实例。
     *
     * @return {@link ITransportMessageEncoder} 实例。
     */
    @Override
    public ITransportMessageEncoder GetEncoder() {
        // No new encoder is made per call; repeated calls return this one object.
        return transportMessageEncoder;
    }

    /**
     * 获取一个解码器实例。
     *
     * @return {@link ITransportMessageDecoder} 实例。
     */
    @Override
    public ITransportMessageDecoder GetDecoder() {
        return transportMessageDecoder;
    }
}
