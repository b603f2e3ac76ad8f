/*
 * Carries an address and its health flag to health-check listeners. The one-argument constructor
 * leaves Health false and is used for removal notices.
 */
package com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation;

import com.dorsaza.core.cplatform.address.AddressModel;

public class HealthCheckEventArgs {
    public AddressModel Address;
    public boolean Health;

    public HealthCheckEventArgs(AddressModel address) {
        Address = address;
    }

    public HealthCheckEventArgs(AddressModel address, boolean health) {
        Address = address;
        Health = health;
    }
}
