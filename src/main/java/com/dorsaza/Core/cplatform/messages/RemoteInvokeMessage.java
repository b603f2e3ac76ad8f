package com.dorsaza.core.cplatform.messages;

import com.fasterxml.jackson.annotation.JsonProperty;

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
     * 附件字典。
     */
    @JsonProperty("Attachments")
    public ConcurrentHashMap<String, Object> Attachments;


    /**
     * 是否根据实体的具体类型进行两次强制解码
     */
    @JsonProperty("DecodeJOject")
    public Boolean DecodeJOject;
}
