/*
 * Rebuilds service routes from descriptors by deserializing each address string into an
 * IpAddressModel. Each model is cached by its string, so equal strings across routes and calls
 * resolve to one shared instance. Every descriptor yields one route, in input order.
 */
package com.dorsaza.core.cplatform.routing.implementation;

import com.google.inject.Inject;
import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteFactory;
import com.dorsaza.core.cplatform.routing.ServiceAddressDescriptor;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.routing.ServiceRouteDescriptor;
import com.dorsaza.core.cplatform.serialization.ISerializer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DefaultServiceRouteFactory implements IServiceRouteFactory {
    @Inject
    private ISerializer<String> serializer;
    /**
     * Keyed by the serialized address string; this class only adds entries, so the cache grows
     * with each distinct address seen.
     */
    private final ConcurrentHashMap<String, AddressModel> addressModels = new ConcurrentHashMap<String, AddressModel>();

    /**
     * 创建服务路由(集合）
     *
     * @param descriptors 路由描述符集合。
     * @return 服务路由集合。
     */
    @Override
    public List<ServiceRoute> CreateServiceRoutesAsync(@NotNull List<ServiceRouteDescriptor> descriptors) {
        List<ServiceRoute> routes = new ArrayList<>();
        routes.addAll(descriptors.stream().map(
                descriptor ->
                        new ServiceRoute() {
                            {
                                // If deserialization fails, the stack trace is printed and this
                                // route keeps a null Address list, while the route is still
                                // returned.
                                try {
                                    Address = CreateAddress(descriptor.AddressDescriptors);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                ServiceDescriptor = descriptor.ServiceDescriptor;
                            }
                        }).collect(Collectors.toList()));
        return routes;
    }

    private List<AddressModel> CreateAddress(List<ServiceAddressDescriptor> descriptors) throws UnsupportedEncodingException {

        List<AddressModel> result = new ArrayList<>();
        // A descriptor without an address list gives an empty, not null, Address.
        if (descriptors == null) {
            return result;
        }
        for (ServiceAddressDescriptor descriptor : descriptors) {
            // Example: two routes whose descriptors carry the same Value string get the same
            // AddressModel object, deserialized once.
            AddressModel address = addressModels.get(descriptor.Value);
            if (address == null) {
                address = serializer.Deserialize(descriptor.Value, IpAddressModel.class);
                addressModels.put(descriptor.Value, address);
            }
            result.add(address);
        }
        return result;
    }
}
