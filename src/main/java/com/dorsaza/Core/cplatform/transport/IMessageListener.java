/*
 * Contract for receiving transport messages: onReceived is given each message with its sender, and
 * getReceived exposes the event handlers subscribe to.
 */
package com.dorsaza.core.cplatform.transport;

import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.Implementation.ReceivedDelegate;

public interface IMessageListener {

	abstract ReceivedDelegate getReceived();

	abstract void onReceived(IMessageSender sender, TransportMessage message);

}
