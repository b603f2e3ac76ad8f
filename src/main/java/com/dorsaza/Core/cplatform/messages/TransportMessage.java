/*
 * Wraps a payload with an id and a content-type string for transport. The two factory methods tag
 * invoke and invoke-result payloads with the simple class names from
 * MessagePackTransportMessageType. The type checks strip any package prefix before comparing, so
 * either a simple or a fully qualified type name matches. Gson's SerializedName annotations fix
 * the serialized field names.
 */
package com.dorsaza.core.cplatform.messages;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * 通信消息。
 */
public class TransportMessage {

    /**
     * Leaves Id, Content and ContentType null, so the type checks throw NullPointerException until
     * ContentType is set.
     */
    public TransportMessage() {

    }

    /**
     * 通信消息。
     *
     * @param content 消息内容。
     */
    public TransportMessage(Object content) {
        if (content == null)
            throw new NullPointerException("content");


        this.Content = content;
        // The canonical name is fully qualified, e.g.
        // "com.dorsaza.core.cplatform.messages.RemoteInvokeMessage", which the type checks reduce
        // to its simple name.
        this.ContentType = content.getClass().getCanonicalName();
    }

    public TransportMessage(String id, Object content) {
        if (content == null)
            throw new NullPointerException("content");

        this.Id = id;
        this.Content = content;
        this.ContentType = content.getClass().getCanonicalName();
    }

    /**
     * 通信消息。
     *
     * @param content  消息内容。
     * @param fullName 内容完整类型名。
     */
    public TransportMessage(Object content, String fullName) {
        if (content == null)
            throw new NullPointerException("content");

        this.Content = content;
        // The given name is stored as is, with no check that it matches the content's actual
        // class.
        this.ContentType = fullName;
    }

    /**
     * 消息主键。
     */
    @SerializedName("Id")
    public String Id;

    /**
     * 消息内容。
     */
    @SerializedName("Content")
    public Object Content;

    /**
     * 内容类型。
     */
    @SerializedName("ContentType")
    public String ContentType;


    /**
     * 是否是远程调用消息。
     */
    public boolean isInvokeMessage() {
        // For "a.b.RemoteInvokeMessage" the last dot is at 3, so the substring starts at 4 and
        // gives "RemoteInvokeMessage"; with no dot the whole string is compared.
        int index = ContentType.lastIndexOf(".");
        if (index == -1)
            index = 0;
        else
            index++;

        String contentType = ContentType.substring(index);

        return contentType.equals(MessagePackTransportMessageType.remoteInvokeMessageTypeName);
    }


    /**
     * 是否是远程调用结果消息。
     */
    public boolean isInvokeResultMessage() {
        // Uses the same prefix stripping as isInvokeMessage, compared against the result type
        // name.
        int index = ContentType.lastIndexOf(".");
        if (index == -1)
            index = 0;
        else
            index++;

        String contentType = ContentType.substring(index);
        return contentType.equals(MessagePackTransportMessageType.remoteInvokeResultMessageTypeName);
    }


    /**
     * 获取此消息内容。
     *
     * @return 消息内容。
     */
    public <T> T getContent() {
        // Unchecked cast: a wrong T only fails with ClassCastException where the caller uses the
        // returned value.
        return (T) this.Content;
    }


    public static TransportMessage createInvokeMessage(RemoteInvokeMessage invokeMessage) {
        TransportMessage result = new TransportMessage(invokeMessage, MessagePackTransportMessageType.remoteInvokeMessageTypeName);
        // Each invoke message gets a fresh random UUID as its id.
        result.Id = UUID.randomUUID().toString();
        return result;
    }

    public static TransportMessage createInvokeResultMessage(String id, RemoteInvokeResultMessage invokeResultMessage) {

        TransportMessage result = new TransportMessage(invokeResultMessage, MessagePackTransportMessageType.remoteInvokeResultMessageTypeName);
        // Unlike createInvokeMessage, the id here is supplied by the caller instead of being
        // generated.
        result.Id = id;
        return result;
    }

}
