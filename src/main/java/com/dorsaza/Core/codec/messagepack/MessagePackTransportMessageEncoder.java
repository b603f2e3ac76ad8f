/*
 * Packs a TransportMessage into bytes. The wrapper constructor first packs the invoke or result
 * content into its own byte field, and the wrapper itself is then packed with Id, Content and
 * ContentType in index order.
 */
package com.dorsaza.core.codec.messagepack;

import com.dorsaza.core.codec.messagepack.messages.MessagePackTransportMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageEncoder;

import java.io.IOException;

import org.msgpack.MessagePack;

public class MessagePackTransportMessageEncoder implements ITransportMessageEncoder {
    private static final MessagePack _messagePack = new MessagePack();

    @Override
    public byte[] encode(TransportMessage message) throws IOException {
        MessagePackTransportMessage transportMessage = new MessagePackTransportMessage(message);
        transportMessage.Id = message.Id;
        transportMessage.ContentType = message.ContentType;
        return _messagePack.write(transportMessage);
    }
}
