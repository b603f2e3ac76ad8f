/*
 * Wire form of an invoke result: it keeps the exception text as it is and wraps the result value
 * in a DynamicItem, which GetRemoteInvokeResultMessage unwraps again.
 */
package com.dorsaza.core.codec.messagepack.messages;

import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;

import java.io.IOException;

import lombok.val;
import org.msgpack.annotation.Message;

@Message
public class MessagePackRemoteInvokeResultMessage {
    public MessagePackRemoteInvokeResultMessage(RemoteInvokeResultMessage message) throws IOException {
        ExceptionMessage = message.ExceptionMessage;
        // A null result is left null here and stays null on decode, because get() is never called
        // for it.
        Result = message.Result == null?null:new DynamicItem(message.Result);
    }

    public MessagePackRemoteInvokeResultMessage() {
    }

    public String ExceptionMessage;

    public DynamicItem Result;

    public RemoteInvokeResultMessage GetRemoteInvokeResultMessage() throws IOException {
        val remoteInvokeResultMessage = new RemoteInvokeResultMessage();
        remoteInvokeResultMessage.ExceptionMessage = ExceptionMessage;
        if (Result != null)
            remoteInvokeResultMessage.Result = Result.get();

        return remoteInvokeResultMessage;
    }
}
