package com.dorsaza.core.cplatform.runtime.server;

import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.IMessageSender;

/**
 * 表示服务执行器。
 */
public interface IServiceExecutor {
	/**
	 * 通过一个代表服务参数的消息调用本地方法。
	 * 
	 * @param sender 消息发送者。
	 * @param message 传输消息。
	 */
	void executeAsync(IMessageSender sender, TransportMessage message);
}
