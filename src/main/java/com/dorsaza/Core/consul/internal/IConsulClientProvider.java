/*
 * Declares a source of Consul clients, either one client or a collection of them.
 */
package com.dorsaza.core.consul.internal;

import com.ecwid.consul.v1.ConsulClient;

import java.util.Collection;

public interface IConsulClientProvider {

    ConsulClient getClient();

    Collection<ConsulClient> getClients();
}
