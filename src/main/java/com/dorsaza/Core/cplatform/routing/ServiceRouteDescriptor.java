/*
 * Serializable form of a route: addresses as string descriptors beside the service descriptor.
 */
package com.dorsaza.core.cplatform.routing;

import com.dorsaza.core.cplatform.ServiceDescriptor;

import java.util.List;

public class ServiceRouteDescriptor {
    public List<ServiceAddressDescriptor> AddressDescriptors;
    public ServiceDescriptor ServiceDescriptor;
}
