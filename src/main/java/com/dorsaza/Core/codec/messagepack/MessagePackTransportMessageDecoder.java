/*
 * Turns received bytes back into a TransportMessage in two stages: the outer
 * MessagePackTransportMessage is unpacked first, then its GetTransportMessage unpacks the inner
 * content bytes chosen by ContentType.
 */
package com.dorsaza.core.codec.messagepack;

import com.dorsaza.core.codec.messagepack.messages.MessagePackTransportMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageDecoder;

import java.io.IOException;

import org.msgpack.MessagePack;

public class MessagePackTransportMessageDecoder implements ITransportMessageDecoder {
    /**
     * One packer is shared by all decoder instances.
     */
    private static final MessagePack _messagePack = new MessagePack();
    @Override
    public TransportMessage Decode(byte[] data) throws IOException {
        MessagePackTransportMessage message = _messagePack.read(data, MessagePackTransportMessage.class);
        return message.GetTransportMessage();
    }
}
