package com.dorsaza.core.cplatform.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程调用消息
 */
public class RemoteInvokeMessage {

    /**
     * 服务Id。
     */
    @JsonProperty("ServiceId")
    public String ServiceId;

    /**
     * 服务键。
     */
    @JsonProperty("ServiceKey")
    public String ServiceKey;

    /**
     * 参数字典。
     */
    @JsonProperty("Parameters")
    public HashMap<String, Object> Parameters;

    /**
     * 附件字典; an attachment without a value is left out, as a ConcurrentHashMap holds no nulls.
     */
    @JsonProperty("Attachments")
    @JsonSetter(contentNulls = Nulls.SKIP)
    public ConcurrentHashMap<String, Object> Attachments;


    /**
     * 是否根据实体的具体类型进行两次强制解码
     */
    @JsonProperty("DecodeJOject")
    public Boolean DecodeJOject;
}
