/*
 * Resolves a service route path to a route and hands the call to the breaker-backed remote invoke
 * service, returning the message's Result cast to the caller's type. Both Invoke overloads
 * lowercase the path, look it up through the route provider, and pass the route's service id plus
 * an optional service key. They differ only in where that key comes from.
 */
package com.dorsaza.core.cplatform.proxy.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.support.IBreakeRemoteInvokeService;

import java.io.IOException;
import java.util.HashMap;

import org.apache.zookeeper.KeeperException;

public class ServiceProxyProvider implements IServiceProxyProvider {
    private IServiceRouteProvider serviceRouteProvider;
    private CPlatformContainer serviceProvider;
    private IBreakeRemoteInvokeService breakeRemoteInvokeService;
    @Inject
    public ServiceProxyProvider(IServiceRouteProvider serviceRouteProvider, CPlatformContainer serviceProvider,  IBreakeRemoteInvokeService breakeRemoteInvokeService
    ) {
        this.serviceRouteProvider = serviceRouteProvider;
        this.serviceProvider = serviceProvider;
        this.breakeRemoteInvokeService = breakeRemoteInvokeService;
    }

    @Override
    public <T> T Invoke(HashMap<String, Object> parameters, String serviceRoutePath, Class<T> returnType) throws IOException, InterruptedException, KeeperException {
       ServiceRoute serviceRoute = serviceRouteProvider.getRouteByPath(serviceRoutePath.toLowerCase());
        RemoteInvokeResultMessage message=null;
        Object result=null;
        // Only a requested type of exactly Object asks the invoke service to decode into a generic
        // object; any other class passes false.
        boolean decodeJObject= returnType.equals(Object.class);
        // The key travels inside the parameter map: an entry named serviceKey is turned into a
        // string, and it also stays in the map that is sent.
        if (parameters.containsKey("serviceKey")) {
            String serviceKey=parameters.get("serviceKey").toString();
            message=breakeRemoteInvokeService.InvokeAsync(parameters,serviceRoute.ServiceDescriptor.Id, serviceKey, decodeJObject);
        }else
            message=breakeRemoteInvokeService.InvokeAsync(parameters,serviceRoute.ServiceDescriptor.Id, null, decodeJObject);
        // A null message yields null, which the unchecked cast returns for any T; a Result of
        // another type only fails at the caller's assignment.
        if(message!=null) result=message.Result;
        return (T)result;
    }

    @Override
    public <T> T Invoke(HashMap<String, Object> parameters, String serviceRoutePath, String serviceKey, Class<T> returnType ) throws IOException, InterruptedException, KeeperException {
        ServiceRoute serviceRoute = serviceRouteProvider.getRouteByPath(serviceRoutePath.toLowerCase());
        RemoteInvokeResultMessage message=null;
        Object result=null;
        boolean decodeJObject= returnType.equals(Object.class);
        // Null and the empty string both mean no key, so InvokeAsync receives null in either case.
        if (serviceKey !=null&&!"".equals(serviceKey))
            message=breakeRemoteInvokeService.InvokeAsync(parameters,serviceRoute.ServiceDescriptor.Id, serviceKey, decodeJObject);
        else
            message=breakeRemoteInvokeService.InvokeAsync(parameters,serviceRoute.ServiceDescriptor.Id, null, decodeJObject);
        if(message!=null) result=message.Result;
        return (T)result;
    }
}
