/*
 * Base for route stores: SetRoutesAsync converts live routes into plain descriptors with
 * serialized address strings and hands them to the subclass's SetRoutesDescriptorAsync. Subclasses
 * supply reading, address removal and clearing. The protected On methods fire the shared
 * interface-level Created, Changed and Removed delegates once per argument, in the order given.
 */
package com.dorsaza.core.cplatform.routing.implementation;

import com.google.inject.Inject;
import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.ServiceAddressDescriptor;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.routing.ServiceRouteDescriptor;
import com.dorsaza.core.cplatform.serialization.ISerializer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 服务路由管理者基类。
 */

public abstract class ServiceRouteManagerBase implements IServiceRouteManager {

    /** 序列化器。 */
    @Inject
    private ISerializer<String> serializer;

    @Override
    public abstract Collection<ServiceRoute> GetRoutesAsync() throws IOException, InterruptedException;

    @Override
    public void SetRoutesAsync(@NotNull Collection<ServiceRoute> routes) throws IOException, InterruptedException {
        // Null routes are dropped; every other route yields exactly one descriptor, in input
        // order.
        Collection<ServiceRouteDescriptor> descriptors = routes.stream().filter(route -> {
            return route != null;
        }).map(route -> {
                    // A plain descriptor, not an anonymous subclass, which Gson would write as null.
                    ServiceRouteDescriptor descriptor = new ServiceRouteDescriptor();
                    {

                        List<ServiceAddressDescriptor> addressDescriptor = new ArrayList<ServiceAddressDescriptor>();
                        // A route with a null Address list is stored with an empty address list.
                        if (route.Address != null) {
                            addressDescriptor = route.Address.stream().map(
                                    address ->
                                            new ServiceAddressDescriptor() {
                                                {
                                                    // Only the address fields are copied into the serialized value
                                                    IpAddressModel ipAddress = (IpAddressModel) address;
                                                    // Only six fields are copied, so values such as
                                                    // ProcessorTime, Weight and Timestamp set by
                                                    // RegisterRoutes are not part of the stored string.
                                                    // An address that is not an IpAddressModel fails the
                                                    // cast with ClassCastException.
                                                    IpAddressModel model = new IpAddressModel();
                                                    model.HttpPort = ipAddress.HttpPort;
                                                    model.Ip = ipAddress.Ip;
                                                    model.Port = ipAddress.Port;
                                                    model.MqttPort = ipAddress.MqttPort;
                                                    model.WanIp = ipAddress.WanIp;
                                                    model.WsPort = ipAddress.WsPort;
                                                    try {
                                                        // On a serialization failure the trace is printed
                                                        // and the descriptor is kept with a null Value.
                                                        Value = serializer.Serialize(model);
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).collect(Collectors.toList());
                        }
                        // Copies each Value into a plain ServiceAddressDescriptor, so the stored
                        // list holds none of the anonymous subclasses built above, for the same
                        // reason as the route descriptor.
                        descriptor.AddressDescriptors = convertServiceAddressDescriptors(addressDescriptor);
                        descriptor.ServiceDescriptor = convertServiceDescriptor(route.ServiceDescriptor);
                    }
                    return descriptor;
                }).collect(Collectors.toList());
        // Subclasses decide how and where the descriptors are stored.
        SetRoutesDescriptorAsync(descriptors);
    }

    /**
     * 设置服务路由。
     *
     * @param routes 服务路由集合。
     */
    protected abstract void SetRoutesDescriptorAsync(Collection<ServiceRouteDescriptor> routes) throws IOException, InterruptedException;

    /**
     * 删除无效的地址。
     *
     * @param address 无效的地址。
     */
    @Override
    public abstract void RemoveAddressAsync(Collection<AddressModel> address) throws IOException, InterruptedException;

    /**
     * 清空服务路由
     */
    @Override
    public abstract void ClearAsync() throws IOException, InterruptedException;

    @FunctionalInterface
    public interface Action<T> {
        void invoke(T value);
    }

    /**
     * 触发服务路由创建事件。
     *
     * @param args 包含路由信息的参数。
     */
    protected void OnCreated(ServiceRouteEventArgs... args) {
        // Each argument triggers one Created notification, so with no arguments nothing fires.
        for (ServiceRouteEventArgs arg : args) {
            Created.notifyX(arg);
        }
    }

    /**
     * Builds a fresh ServiceDescriptor with only Id, Metadatas, RoutePath and Token. The metadata
     * map reference is shared with the route's descriptor, not copied.
     */
    private ServiceDescriptor convertServiceDescriptor(ServiceDescriptor serviceDescriptor) {
        ServiceDescriptor result = new ServiceDescriptor();
        result.Id = serviceDescriptor.Id;
        result.Metadatas = serviceDescriptor.Metadatas;
        result.RoutePath = serviceDescriptor.RoutePath;
        result.Token = serviceDescriptor.Token;
        return result;
    }

    /**
     * Builds a new list of plain ServiceAddressDescriptor objects holding the same Values in the
     * same order; an empty input gives an empty list.
     */
    private List<ServiceAddressDescriptor> convertServiceAddressDescriptors(List<ServiceAddressDescriptor> serviceDescriptors) {
        List<ServiceAddressDescriptor> result = new ArrayList<>();
        for (ServiceAddressDescriptor addressDescriptor :
                serviceDescriptors) {
            ServiceAddressDescriptor model = new ServiceAddressDescriptor();
            model.setValue(addressDescriptor.getValue());
            result.add(model);
        }
        return result;
    }

    /**
     * 触发服务路由变更事件。
     *
     * @param args 包含路由信息的参数。
     */
    protected void OnChanged(ServiceRouteChangedEventArgs... args) {
        // Listeners on Changed receive ServiceRouteChangedEventArgs; DefaultServiceRouteProvider
        // clears its caches for the route's service on each.
        for (ServiceRouteChangedEventArgs arg : args) {
            Changed.notifyX(arg);
        }
    }

    /**
     * 触发服务路由删除事件。
     *
     * @param args 包含路由信息的参数。
     */
    protected void OnRemoved(ServiceRouteEventArgs... args) {
        // Each removal notifies Removed once; listeners read the removed route from Route.
        for (ServiceRouteEventArgs arg : args) {
            Removed.notifyX(arg);
        }
    }
}
