package com.dorsaza.core.cplatform.runtime.client;

/**
 * DefaultAddressResolver adds every service Id it finds a route for to this whitelist.
 */
public interface IServiceHeartbeatManager {
    /**
     * 添加心跳检测白名单
     * @param serviceId 服务Id
     */
    void addWhitelist(String serviceId);

    /**
     * 验证在白名单中
     * @param serviceId 服务Id
     * @return 是否在白名单中
     */
    Boolean existsWhitelist(String serviceId);
}
