/*
 * Handles one incoming transport message on the server side. Messages that are not invoke messages
 * are ignored. Otherwise the payload is read as a RemoteInvokeMessage, the entry is located by
 * service Id, attachments are copied into the RPC context, and the entry's delegate runs. A result
 * message carrying the original message Id is then sent back. Failures before execution are only
 * logged and produce no reply, while failures during execution reach the caller as
 * ExceptionMessage.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryLocate;
import com.dorsaza.core.cplatform.runtime.server.IServiceExecutor;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;
import com.dorsaza.core.cplatform.transport.IMessageSender;
import com.dorsaza.core.cplatform.transport.Implementation.RpcContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认服务执行器。
 */

public class DefaultServiceExecutor implements IServiceExecutor {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultServiceExecutor.class);

	private final IServiceEntryLocate serviceEntryLocate;

	@Inject
	public DefaultServiceExecutor(IServiceEntryLocate serviceEntryLocate) {
		this.serviceEntryLocate = serviceEntryLocate;
	}

	@Override
	public void executeAsync(IMessageSender sender, TransportMessage message) {
		LOGGER.trace("服务提供者接收到消息。");
		if (!message.isInvokeMessage()) {
			return;
		}
		RemoteInvokeMessage remoteInvokeMessage;
		try {
			// Content of any other type fails the cast, and the call is dropped without a reply.
			remoteInvokeMessage = (RemoteInvokeMessage)message.getContent();
		} catch (Exception exception) {
			LOGGER.error("将接收到的消息反序列化成 TransportMessage<RemoteInvokeMessage> 时发送了错误。", exception);
			return;
		}
		ServiceEntry entry = this.serviceEntryLocate.Locate(remoteInvokeMessage);
		// Returning here sends nothing back, so a caller with an unknown service Id receives no
		// result message.
		if (entry == null) {
			LOGGER.error("根据服务Id：" + remoteInvokeMessage.ServiceId + "，找不到服务条目。");
			return;
		}
		if ((remoteInvokeMessage.Attachments != null)) {
			// Attachments are copied before execution so that the invoked method can read them
			// from the context.
			for ( Map.Entry<String,Object> attachment : remoteInvokeMessage.Attachments.entrySet()) {
				RpcContext.GetContext().SetAttachment(attachment.getKey(), attachment.getValue());
			}
		}
		LOGGER.debug("准备执行本地逻辑。");
		RemoteInvokeResultMessage resultMessage = new RemoteInvokeResultMessage();
		// Always followed by a send; if execution failed, the result message carries the exception
		// text instead of a result.
		LocalExecuteAsync(entry, remoteInvokeMessage, resultMessage);
		SendRemoteInvokeResult(sender, message.Id, resultMessage);
	}

	/**
	 * 本地执行。
	 * @param entry 服务条目。
	 * @param remoteInvokeMessage 远程调用消息。
	 * @param resultMessage 远程调用结果消息。
	 */
	private void LocalExecuteAsync(ServiceEntry entry, RemoteInvokeMessage remoteInvokeMessage,
			RemoteInvokeResultMessage resultMessage) {
		try {
			// Result is assigned first, so if the JSON step below throws, Result keeps the raw
			// value and ExceptionMessage is also set.
			resultMessage.Result = entry.Func.invoke(remoteInvokeMessage.ServiceKey, remoteInvokeMessage.Parameters);
			// 如果要解码，则设置结果
			Object lang = remoteInvokeMessage.Attachments == null ? null : remoteInvokeMessage.Attachments.get("lang");
			// Encodes to JSON only when the caller asked for decoding and the "lang" attachment is
			// not "j". For example, DecodeJOject true with lang "j" returns the object unchanged.
			if (remoteInvokeMessage.DecodeJOject
					&& (lang == null || !"j".equals(lang.toString()))) {
				Gson gson = new Gson();
				resultMessage.Result = gson.toJson(resultMessage.Result);
			}
		} catch (Exception exception) {
			LOGGER.error("执行本地逻辑时候发生了错误。", exception);
			resultMessage.ExceptionMessage = exception.getMessage();
		}
	}

	/**
	 * 发送远程调用结果消息。
	 * @param sender 消息发送者。
	 * @param messageId 之前收到的消息Id。
	 * @param resultMessage 远程调用结果消息。
	 */
	private void SendRemoteInvokeResult(IMessageSender sender, String messageId,
			RemoteInvokeResultMessage resultMessage) {
		try {
			LOGGER.debug("准备发送响应消息。");
			// Send failures are only logged, and the send is not retried.
			sender.sendAndFlushAsync(TransportMessage.createInvokeResultMessage(messageId, resultMessage));
			LOGGER.debug("响应消息发送成功。");
		} catch (Exception exception) {
			LOGGER.error("发送响应消息时候发生了异常。", exception);
		}
	}
}
