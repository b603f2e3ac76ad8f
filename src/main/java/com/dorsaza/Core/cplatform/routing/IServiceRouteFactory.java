/*
 * Contract for turning stored route descriptors, whose addresses are serialized strings, into live
 * service routes.
 */
package com.dorsaza.core.cplatform.routing;

import java.util.List;

public interface IServiceRouteFactory {
    /**
     * 创建服务路由。
     *
     * @param routeDescriptor 路由描述符。
     */
    List<ServiceRoute> CreateServiceRoutesAsync(List<ServiceRouteDescriptor> routeDescriptor);
}
