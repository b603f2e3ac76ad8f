package com.dorsaza.core.cplatform.messages;

/**
 * 远程调用结果消息。
 */
public class RemoteInvokeResultMessage {

    /**
     * 状态代码。
     */
    public int StatusCode;

    /**
     * 异常信息。
     */
    public String ExceptionMessage;

    /**
     * 结果。
     */
    public Object Result;

}
