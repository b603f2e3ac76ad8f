package com.dorsaza.services.server;

import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceBundle;
import com.google.inject.ImplementedBy;

/**
 * A test-only contract with two overloads of one name and one parameter; it is no IService, so no host publishes it.
 */
@ServiceBundle(RouteTemplate = "api/{Service}")
@ImplementedBy(IOverloadTestService.Impl.class)
public interface IOverloadTestService {
    String Echo(String text);

    String Echo(int times);

    class Impl implements IOverloadTestService {
        public String Echo(String text) {
            return text;
        }

        public String Echo(int times) {
            return "ab".repeat(times);
        }
    }
}
