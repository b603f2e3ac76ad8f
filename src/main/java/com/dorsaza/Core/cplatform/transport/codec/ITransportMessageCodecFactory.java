package com.dorsaza.core.cplatform.transport.codec;

public interface ITransportMessageCodecFactory {
    /**
     * 获取一个 编码器。
     * @return 编码器实例。
     */
    ITransportMessageEncoder GetEncoder();

    /**
     * 获取一个 解码器。
     * @return 解码器实例。
     */
    ITransportMessageDecoder GetDecoder();
}
