/*
 * Contract for building service entries from one class, one entry per exposed method.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery;

import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;

import java.util.Collection;

public interface IClrServiceEntryFactory {
    Collection<ServiceEntry> createServiceEntry(Class<?> service);
}
