/*
 * Declares a contract whose one method, Echo, carries the annotations that ProgramContainerTest
 * reads back from its service entry.
 */
package com.dorsaza.services.server;

import com.dorsaza.core.cplatform.enums.AddressSelectorMode;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.HttpMethod;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceBundle;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceMetadata;
import com.dorsaza.core.cplatform.support.StrategyType;
import com.dorsaza.core.cplatform.support.annotations.Command;
import com.dorsaza.service.ioc.IService;

/**
 * A test-only contract whose method carries a Command, HTTP methods and metadata.
 */
@ServiceBundle(RouteTemplate = "api/{Service}")
public interface ICommandTestService extends IService {
    /**
     * The command provider must report the HashAlgorithm shunt strategy for this method, against
     * Polling for the demo method. HttpMethod must yield "GET,POST" metadata, and ServiceMetadata
     * must yield a Kind of "java.lang.String".
     */
    @Command(ShuntStrategy = AddressSelectorMode.HashAlgorithm, ExecutionTimeoutInMilliseconds = 3000,
            CircuitBreakerForceOpen = false, Strategy = StrategyType.Failover, RequestCacheEnabled = false,
            InjectionNamespaces = {}, BreakerForceClosed = false, FallBackName = "")
    @HttpMethod(HttpMethods = {"GET", "POST"}, IsRegisterMetadata = true)
    @ServiceMetadata(Name = "Kind", Data = String.class)
    String Echo(String text);
}
