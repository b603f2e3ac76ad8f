package com.dorsaza.core.cplatform.routing;

import java.io.IOException;

public interface IServiceRouteProvider {
    /**
     * 定位一个服务路由。
     * @param serviceId 服务标识。
     * @return 服务路由。
     */
    ServiceRoute Locate(String serviceId) throws IOException, InterruptedException;

    /**
     * 根据服务路径获取一个服务路由。
     * @param path 服务路径。
     * @return 服务路由。
     */
    ServiceRoute getRouteByPath(String path) throws IOException, InterruptedException;

    /**
     * Publishes a route for each local service entry, using this host's address and the given
     * processor time.
     */
    void RegisterRoutes(Number processorTime) throws IOException, InterruptedException;
}
