/*
 * Forwards each received transport message, together with its sender, to the handlers of the
 * Received event created in the constructor.
 */
package com.dorsaza.core.cplatform.transport.Implementation;

import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.IMessageListener;
import com.dorsaza.core.cplatform.transport.IMessageSender;

public class MessageListener implements IMessageListener {
    public MessageListener() {
        Received = new ReceivedDelegate();
    }
    ReceivedDelegate Received;
    /**
     * 接收到消息事件。
     *
     * @return 返回一个事件。
     */
    public ReceivedDelegate getReceived() {
        return Received;
    }

    public void onReceived(IMessageSender sender, TransportMessage message)

    {
        // Received is package-visible, so code in this package can set it to null, and messages
        // are then dropped.
        if (Received == null) {
            return;
        }
        Received.notifyX(sender, message);
    }
}
