/*
 * Builds one Consul client from the first configured address on first use and caches it for every
 * later call.
 */
package com.dorsaza.core.consul.internal.implementation;

import com.ecwid.consul.v1.ConsulClient;
import com.dorsaza.core.consul.configurations.ConfigInfo;
import com.dorsaza.core.consul.internal.IConsulClientProvider;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;

import java.util.Collection;

public class DefaultConsulClientProvider implements IConsulClientProvider {

    private ConfigInfo config;
    private ConsulClient consulClient = null;

    public DefaultConsulClientProvider(ConfigInfo config) {
        this.config = config;
    }

    @Override
    public ConsulClient getClient() {
        // The address list is read and its first element taken on every call, even once a client
        // is cached.
        AddressModel addr = this.config.Addresses.stream().findFirst().orElse(null);
        // With an empty address list this returns null, and a later call can still create the
        // client. The first address must be an IpAddressModel, or the cast throws
        // ClassCastException.
        if (this.consulClient == null && addr != null) {
            IpAddressModel ipAddress = (IpAddressModel) addr;
            this.consulClient = new ConsulClient(ipAddress.Ip, ipAddress.Port);
        }
        return this.consulClient;
    }

    @Override
    public Collection<ConsulClient> getClients() {
        return null;
    }
}
