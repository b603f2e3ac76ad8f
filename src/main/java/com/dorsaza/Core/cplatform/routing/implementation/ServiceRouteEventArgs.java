/*
 * Event data for route creation or removal, holding the affected route.
 */
package com.dorsaza.core.cplatform.routing.implementation;

import com.dorsaza.core.cplatform.routing.ServiceRoute;

public class ServiceRouteEventArgs {
    public ServiceRoute Route;

    public ServiceRouteEventArgs(ServiceRoute route) {
        this.Route = route;
    }
}
