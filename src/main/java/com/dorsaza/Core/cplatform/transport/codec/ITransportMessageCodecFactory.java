package com.dorsaza.core.cplatform.transport.codec;

public interface ITransportMessageCodecFactory {
    /// <summary>
    /// 获取一个 编码器。
    /// </summary>
    /// <returns>编码器实例。</returns>
    ITransportMessageEncoder GetEncoder();

    /// <summary>
    /// 获取一个 解码器。
    /// </summary>
    /// <returns>解码器实例。</returns>
    ITransportMessageDecoder GetDecoder();
}
