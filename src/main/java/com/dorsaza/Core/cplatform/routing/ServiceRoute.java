/*
 * Pairs a service descriptor with the addresses that serve it.
 */
package com.dorsaza.core.cplatform.routing;

import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.address.AddressModel;

import java.util.List;

public class ServiceRoute {
    public List<AddressModel> Address;
    public ServiceDescriptor ServiceDescriptor;

    /**
     * Compares descriptors by identity, not content. Address lists count as equal when their sizes
     * match and each address of obj is in this list, so [a, b] equals [b, a].
     */
    public Boolean Equals(Object obj)
    {
        ServiceRoute model = (ServiceRoute)obj;
        if (model == null) {
            return false;
        }

       if(obj.getClass()!= this.getClass()){
           return false;
        }

        if (model.ServiceDescriptor != this.ServiceDescriptor) {
            return false;
        }
        return model.Address.size() == this.Address.size() && model.Address.stream().allMatch(p -> this.Address.contains(p));
    }
}
