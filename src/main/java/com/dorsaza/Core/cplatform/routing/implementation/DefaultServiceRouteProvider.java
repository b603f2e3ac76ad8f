/*
 * Looks up service routes by id or by route path, reading the route manager on a miss and caching
 * hits in two maps that the manager's Changed and Removed events clear per service. It also
 * publishes this host's routes: each local service entry gets a fresh token and this host's
 * address, and the set is written through the route manager.
 */
package com.dorsaza.core.cplatform.routing.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.address.IpAddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.runtime.server.IServiceTokenGenerator;
import com.dorsaza.core.cplatform.transport.Implementation.RpcContext;
import com.dorsaza.core.cplatform.utilities.NetUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServiceRouteProvider implements IServiceRouteProvider {
    /**
     * Routes cached by service id. Locate fills it; a route's change or removal drops it.
     */
    private final ConcurrentHashMap<String, ServiceRoute> routesByServiceId = new ConcurrentHashMap<>();

    /**
     * Keyed by the path exactly as searched, while getRouteByPath looks up the lowercased path, so
     * a cached entry is only found again for paths already in lowercase.
     */
    private final ConcurrentHashMap<String, ServiceRoute> routesByPath = new ConcurrentHashMap<>();

    @Inject
    private IServiceEntryManager _serviceEntryManager;
    @Inject
    private IServiceRouteManager _serviceRouteManager;
    @Inject
    private IServiceTokenGenerator _serviceTokenGenerator;

    private static final Logger logger = LoggerFactory.getLogger(DefaultServiceRouteProvider.class);

    public DefaultServiceRouteProvider() {
        // The handler is named by string, so it must keep that name and accept
        // ServiceRouteEventArgs. ServiceRouteChangedEventArgs extends that type, so both events
        // reach it.
        IServiceRouteManager.Changed.addListener(this, "ServiceRouteManager_Removed", ServiceRouteEventArgs.class);
        IServiceRouteManager.Removed.addListener(this, "ServiceRouteManager_Removed", ServiceRouteEventArgs.class);
    }

    /**
     * Drops the cached route of the changed or removed service, so the next lookup reads the route
     * manager again.
     */
    private void ServiceRouteManager_Removed(ServiceRouteEventArgs e) {
        String key = e.Route.ServiceDescriptor.Id;
        routesByServiceId.remove(key);
        // The path cache has no id key, so every entry is scanned and each route of this service
        // is dropped.
        routesByPath.values().removeIf(route -> key.equals(route.ServiceDescriptor.Id));
    }

    /**
     * 定位服务路由。
     *
     * @param serviceId 服务Id。
     * @return 服务路由信息。
     */
    @Override
    public ServiceRoute Locate(String serviceId) throws IOException, InterruptedException {
        ServiceRoute route = routesByServiceId.get(serviceId);
        if (route == null) {
            // On a miss the whole route list is fetched and the first route with a matching id
            // wins. A failed search is logged but not cached, so the next call asks the manager
            // again.
            Collection<ServiceRoute> routes = _serviceRouteManager.GetRoutesAsync();
            route = routes.stream().filter(i -> serviceId.equals(i.ServiceDescriptor.Id)).findFirst().orElse(null);
            if (route == null) {
                logger.warn(String.format("根据服务id：%s，找不到相关服务信息。", serviceId));
            } else {
                // putIfAbsent keeps a route another thread stored first, though this call still
                // returns the route it found.
                routesByServiceId.putIfAbsent(serviceId, route);
            }
        }
        return route;
    }

    /**
     * 根据路由路径获取路由信息。
     *
     * @param path 服务路径。
     * @return 服务路由信息。
     */

    @Override
    public ServiceRoute getRouteByPath(String path) throws IOException, InterruptedException {
        ServiceRoute route = routesByPath.get(path.toLowerCase());
        if (route == null)
            return getRouteByPathAsync(path);
        return route;
    }

    private ServiceRoute getRouteByPathAsync(String path) throws IOException, InterruptedException {
        Collection<ServiceRoute> routes = _serviceRouteManager.GetRoutesAsync();
        // The match is exact and case-sensitive on RoutePath, and routes flagged IsOverload in
        // metadata are skipped; a missing flag counts as false.
        ServiceRoute route = routes.stream().filter(i -> i.ServiceDescriptor.RoutePath.equals(path)
                && !i.ServiceDescriptor.getMetadata("IsOverload", false)).findFirst().orElse(null);
        if (route == null) {
            logger.warn(String.format("根据服务路由路径：%s，找不到相关服务信息。", path));
        } else {
            routesByPath.putIfAbsent(path, route);
        }
        return route;
    }

    /**
     * 注册路由。
     *
     * @param processorTime 处理器时间。
     */
    @Override
    public void RegisterRoutes(Number processorTime) throws IOException, InterruptedException {

        IpAddressModel address = (IpAddressModel) NetUtils.GetHostAddress();
        address.ProcessorTime = processorTime;
        address.Weight = AppConfig.ServerOptions.Weight;
        // Timestamp is only stamped when the configured weight is positive; with weight zero or
        // less it keeps whatever GetHostAddress gave.
        if (address.Weight > 0)
            address.Timestamp = System.currentTimeMillis();
        RpcContext.GetContext().SetAttachment("Host", address);

        Collection<ServiceRoute> routes = _serviceEntryManager.getEntries().stream().map(i -> {
            // Assigns each entry's descriptor a new token in place, before it is wrapped in a
            // route.
            i.Descriptor.Token = _serviceTokenGenerator.GetToken();
            return new ServiceRoute() {
                {
                    // All routes share this one address object as their only address.
                    Address = Arrays.asList(address);
                    ServiceDescriptor = i.Descriptor;
                }
            };
        }).collect(Collectors.toList());

        _serviceRouteManager.SetRoutesAsync(routes);
    }
}
