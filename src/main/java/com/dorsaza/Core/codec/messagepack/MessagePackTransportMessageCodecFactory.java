/*
 * Supplies the MessagePack encoder and decoder for transport messages. Each factory builds one of
 * each in its constructor and hands out those same instances on every call, so all callers of one
 * factory share them. MessagePackModule binds this class as the codec factory.
 */
package com.dorsaza.core.codec.messagepack;

import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageDecoder;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

public class MessagePackTransportMessageCodecFactory implements ITransportMessageCodecFactory {
    private final ITransportMessageEncoder transportMessageEncoder;
    private final ITransportMessageDecoder transportMessageDecoder;

    public MessagePackTransportMessageCodecFactory(){
        this.transportMessageEncoder = new MessagePackTransportMessageEncoder();
        this.transportMessageDecoder = new MessagePackTransportMessageDecoder();
    }

    @Override
    public ITransportMessageEncoder GetEncoder() {
        return transportMessageEncoder;
    }

    @Override
    public ITransportMessageDecoder GetDecoder() {
        return transportMessageDecoder;
    }
}
