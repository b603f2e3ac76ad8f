/*
 * Carries one selection request: the service descriptor, the candidate addresses and the item used
 * for hashing.
 */
package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors;

import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.address.AddressModel;

import java.util.Collection;

public class AddressSelectContext {
    public  ServiceDescriptor Descriptor;
    public Collection<AddressModel> Address;
    public String Item;
}
