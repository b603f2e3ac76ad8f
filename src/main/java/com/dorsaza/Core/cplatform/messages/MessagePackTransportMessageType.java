/*
 * Holds the simple class names that TransportMessage compares message content types against.
 */
package com.dorsaza.core.cplatform.messages;

/**
 * 消息包消息类型。
 */
public class MessagePackTransportMessageType
{

    public static String remoteInvokeResultMessageTypeName = RemoteInvokeResultMessage.class.getSimpleName();
    public static String remoteInvokeMessageTypeName = RemoteInvokeMessage.class.getSimpleName();
}
