/*
 * Sends remote invoke messages and blocks until the matching reply arrives. sendAsync registers a
 * future under the outgoing message Id in _resultDictionary, sends and flushes, and then waits on
 * that future. MessageListener_Received, registered on the listener's Received event in the
 * constructor, completes or fails the future when a reply with the same Id comes back. The finally
 * block removes the Id however the call ends, so late replies find no future and are ignored.
 * Incoming invoke messages whose Id is pending are also handed to the service executor.
 */
package com.dorsaza.core.cplatform.transport.Implementation;

import com.dorsaza.core.cplatform.exceptions.CPlatformCommunicationException;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.runtime.server.IServiceExecutor;
import com.dorsaza.core.cplatform.transport.IMessageListener;
import com.dorsaza.core.cplatform.transport.IMessageSender;
import com.dorsaza.core.cplatform.transport.ITransportClient;
import com.dorsaza.core.cplatform.utilities.StringExtensions;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.naming.CommunicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportClient implements ITransportClient {
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private final IMessageSender messageSender;
    private final IMessageListener messageListener;
    private final IServiceExecutor serviceExecutor;
    private static final Logger logger = LoggerFactory.getLogger(TransportClient.class);
    private final ConcurrentHashMap<String, CompletableFuture<TransportMessage>> _resultDictionary = new ConcurrentHashMap<String, CompletableFuture<TransportMessage>>();

    public TransportClient(IMessageSender messageSender, IMessageListener messageListener, IServiceExecutor serviceExecutor)

    {
        this.messageSender = messageSender;
        this.messageListener = messageListener;
        this.serviceExecutor = serviceExecutor;
        // Registers MessageListener_Received, named by string together with its parameter types,
        // as the handler for incoming messages.
        this.messageListener.getReceived().addListener(this,"MessageListener_Received",new Class[]{IMessageSender.class,TransportMessage.class});
    }


    /**
     * 发送并获取结果。
     *
     * @param message 调用消息模型。
     * @param timeout 超时时间（毫秒）。
     * @return 调用结果消息模型。
     * @throws Exception 发送失败或执行超时则引发异常。
     **/
    @Override
    public RemoteInvokeResultMessage sendAsync(RemoteInvokeMessage message, long timeout) throws Throwable {
        try {
            logger.debug("准备发送消息。");

            TransportMessage transportMessage = TransportMessage.createInvokeMessage(message);
            // Registered before sending, so a reply that arrives before the send future completes
            // still finds its future.
            CompletableFuture<TransportMessage> callbackTask = RegisterResultCallbackAsync(transportMessage.Id);
            try {
                try {
                    // A timeout of zero or less waits without a limit.
                    var sending = this.messageSender.sendAndFlushAsync(transportMessage);
                    if (timeout > 0)
                        sending.get(timeout, TimeUnit.MILLISECONDS);
                    else
                        sending.get();
                } catch (Exception exception) {
                    // Any send failure, including a send timeout, surfaces as a
                    // CommunicationException, which the outer catch wraps again.
                    throw new CommunicationException("与服务端通讯时发生了异常。");
                }
                logger.debug("消息发送成功。");
                // The timeout is applied separately to sending and to the reply, so with a timeout
                // of 5000 a call can wait up to about 10000 ms. A reply that carries an exception
                // message fails the future and arrives here as an ExecutionException.
                TransportMessage result = timeout > 0 ? callbackTask.get(timeout, TimeUnit.MILLISECONDS) : callbackTask.get();
                return result == null ? null : (RemoteInvokeResultMessage) result.getContent();
            } finally {
                // Answered, failed or timed out, the call no longer waits for this id.
                _resultDictionary.remove(transportMessage.Id);
            }
        } catch (Exception exception) {
            logger.error("消息发送失败。", exception);
            // Every failure reaches the caller as a plain Exception with the original exception as
            // its cause.
            throw new Exception("消息发送失败。", exception);
        }
    }

    /**
     * 注册调用结果回调。
     *
     * @param id Id。
     * @return 返回一个任务。
     */
    private CompletableFuture<TransportMessage> RegisterResultCallbackAsync(String id) {
        logger.debug("准备获取Id为：" + id + "的响应内容。");
        CompletableFuture<TransportMessage> task = new CompletableFuture<TransportMessage>();
        _resultDictionary.put(id, task);
        return task;
    }

    public void MessageListener_Received(IMessageSender sender, TransportMessage message) {
        logger.trace("服务消费者接收到消息。");
        // Unknown Ids, from calls that already finished or were never sent here, return before
        // either branch below. An invoke message is therefore only executed if its Id is pending.
        CompletableFuture<TransportMessage> task = _resultDictionary.get(message.Id);
        if (task == null) {
            return;
        }
        if (message.isInvokeResultMessage()) {
            RemoteInvokeResultMessage content = (RemoteInvokeResultMessage) message.getContent();
            // A non-blank ExceptionMessage fails the waiting call with the reply's StatusCode.
            // Otherwise the whole transport message completes the call.
            if (!StringExtensions.isNullOrWhitespace(content.ExceptionMessage)) {
                task.completeExceptionally(new CPlatformCommunicationException(content.ExceptionMessage, content.StatusCode));
            } else {
                task.complete(message);
            }
        }

        if (serviceExecutor != null && message.isInvokeMessage()) {
            serviceExecutor.executeAsync(sender, message);
        }

    }

}
