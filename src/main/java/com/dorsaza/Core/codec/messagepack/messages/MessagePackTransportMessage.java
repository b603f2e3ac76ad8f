/*
 * Outer envelope that goes on the wire: Id, ContentType, and the content packed as a nested byte
 * array. Encoding picks the content wrapper from the TransportMessage's own type checks. Decoding
 * picks it from the last dot-separated part of ContentType, so both sides must agree on that name.
 * Any other content type throws NotImplementedException in both directions.
 */
package com.dorsaza.core.codec.messagepack.messages;

import com.dorsaza.core.cplatform.messages.MessagePackTransportMessageType;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;

import java.io.IOException;

import lombok.val;
import org.apache.commons.lang3.NotImplementedException;
import org.msgpack.MessagePack;
import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessagePackTransportMessage {

    private static final MessagePack _messagePack = new MessagePack();

    public MessagePackTransportMessage(TransportMessage transportMessage) throws IOException {
        Id = transportMessage.Id;
        ContentType = transportMessage.ContentType;
        Object contentObject;
        // The content is cast to the type that the matching check names, so content of another
        // class under that check fails with ClassCastException.
        if (transportMessage.isInvokeMessage())
            contentObject = new MessagePackRemoteInvokeMessage((RemoteInvokeMessage) transportMessage.getContent());
        else if (transportMessage.isInvokeResultMessage())
            contentObject = new MessagePackRemoteInvokeResultMessage((RemoteInvokeResultMessage) transportMessage.getContent());
        else
            throw new NotImplementedException(String.format("无法支持的消息类型：%s！", ContentType));

        // Content is packed on its own, so the envelope can be read before the content type is
        // known.
        Content = _messagePack.write(contentObject);
    }

    public MessagePackTransportMessage() {
    }

    /**
     * The indexes fix the packed field order as Id, then Content, then ContentType; reordering
     * them changes the wire format.
     */
    @Index(0)
    public String Id;

    @Index(1)
    public byte[] Content;

    @Index(2)
    public String ContentType;

    public boolean IsInvokeMessage() {
        // Example: "a.b.RemoteInvokeMessage" yields "RemoteInvokeMessage". With no dot,
        // lastIndexOf gives -1 and the whole string is compared. ContentType must not be null
        // here.
        val dotIndex = ContentType.lastIndexOf(".");
        val contentType = ContentType.substring(dotIndex + 1);
        return contentType.equals(MessagePackTransportMessageType.remoteInvokeMessageTypeName);
    }

    public boolean IsInvokeResultMessage() {
        val dotIndex = ContentType.lastIndexOf(".");
        val contentType = ContentType.substring(dotIndex + 1);
        return contentType.equals(MessagePackTransportMessageType.remoteInvokeResultMessageTypeName);
    }

    public TransportMessage GetTransportMessage() throws IOException {
        TransportMessage resultMessage = new TransportMessage();
        resultMessage.ContentType = ContentType;
        resultMessage.Id = Id;
        resultMessage.Content = null;

        Object contentObject;

        // The content bytes are read as the wrapper matching the suffix, then converted to the
        // platform message.
        if (IsInvokeMessage()) {
            val remoteInvokeMessage = _messagePack.read(Content, MessagePackRemoteInvokeMessage.class);
            contentObject = remoteInvokeMessage.GetRemoteInvokeMessage();
        } else if (IsInvokeResultMessage()) {
            val remoteInvokeResultMessage = _messagePack.read(Content, MessagePackRemoteInvokeResultMessage.class);
            contentObject = remoteInvokeResultMessage.GetRemoteInvokeResultMessage();
        } else
            throw new NotImplementedException(String.format("无法支持的消息类型：%s！", ContentType));

        resultMessage.Content = contentObject;
        return resultMessage;
    }
}
