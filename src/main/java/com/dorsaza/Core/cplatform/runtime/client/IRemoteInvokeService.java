package com.dorsaza.core.cplatform.runtime.client;

import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;

/**
 * Implementations may throw any Throwable, so callers must catch Throwable rather than Exception.
 */
public interface IRemoteInvokeService {

    /**
     * 调用远程服务。
     * @param context 调用服务上下文。
     * @return 调用结果。
     */
    RemoteInvokeResultMessage InvokeAsync(RemoteInvokeContext context) throws Throwable;

    /**
     * 调用远程服务。
     * @param context    调用服务上下文。
     * @param messageId 消息Id。
     * @return 调用结果。
     */
    RemoteInvokeResultMessage InvokeAsync(RemoteInvokeContext context, int messageId) throws Throwable;

}
