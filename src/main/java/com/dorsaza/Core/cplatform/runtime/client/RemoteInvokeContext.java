package com.dorsaza.core.cplatform.runtime.client;

import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import lombok.Data;

/**
 * 远程调用上下文。
 */
@Data
public class RemoteInvokeContext {

    /**
     * 远程调用消息。
     */
    public RemoteInvokeMessage InvokeMessage;

    /**
     * 服务命令项。
     */
    public String Item;

}
