package com.dorsaza.core.cplatform.transport.Implementation;

import com.dorsaza.core.cplatform.utilities.Delegate;

/**
 * 消息接收事件: listeners take (IMessageSender, TransportMessage).
 */
public class ReceivedDelegate extends Delegate {
}
