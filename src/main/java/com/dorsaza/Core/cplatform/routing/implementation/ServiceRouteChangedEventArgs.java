/*
 * Event data for a changed route, carrying the route before the change beside the new one
 * inherited as Route.
 */
package com.dorsaza.core.cplatform.routing.implementation;

import com.dorsaza.core.cplatform.routing.ServiceRoute;

public class ServiceRouteChangedEventArgs extends ServiceRouteEventArgs {
    /** 旧的服务路由。 */
    public ServiceRoute OldRoute;

    /**
     * 初始化一个新的事件对象。
     *
     * @param route    服务路由。
     * @param oldRoute 旧的服务路由。
     */
    public ServiceRouteChangedEventArgs(ServiceRoute route, ServiceRoute oldRoute) {
        super(route);
        OldRoute = oldRoute;
    }
}
