package com.dorsaza.Core.ServiceHosting.Implementation;

import com.google.inject.Module;
import com.dorsaza.Core.ServiceHosting.IServiceBuilder;

import java.util.Arrays;

public class ServiceBuilder implements IServiceBuilder {
    public ServiceBuilder(Module... services){
        // Adds to the shared static list, so modules build up across every instance.
        Services.addAll(Arrays.asList(services));
    }
}
