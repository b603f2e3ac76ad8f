/*
 * Contract for sending transport messages asynchronously. Each method returns a Future for the
 * pending send, and one variant also flushes the stream.
 */
package com.dorsaza.core.cplatform.transport;

import com.dorsaza.core.cplatform.messages.TransportMessage;

import java.io.IOException;
import java.util.concurrent.Future;

public interface IMessageSender {

	/**
	 * 发送消息。
	 */
	Future sendAsync(TransportMessage message) throws IOException;

	/**
	 * 发送消息并刷新流。
	 *
	 * @param message 消息模型。
	 * @return 一个任务。
	 */
	Future sendAndFlushAsync(TransportMessage message) throws IOException;

}
