package com.dorsaza.services.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsaza.Core.ServiceHosting.IServiceBuilder;
import com.dorsaza.Core.ServiceHosting.Implementation.ServiceHostBuilder;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.ContainerBuilderExtensions;
import com.dorsaza.core.cplatform.configurations.CPlatformConfiguration;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The container that Program builds, from a settings file, without starting the server (no
 * registry needed).
 */
class ProgramContainerTest {

    @Test
    void containerFindsTheEntriesOfBothDemoServices() throws Exception {
        new ServiceHostBuilder().registerServices(builder -> {
            ContainerBuilderExtensions.addCoreService(builder);
            ContainerBuilderExtensions.addServiceRuntime(builder);
            ContainerBuilderExtensions.registerModules(builder);
            ContainerBuilderExtensions.addRuntime(builder);
            ContainerBuilderExtensions.registerServices(builder);
            ContainerBuilderExtensions.registerRepositories(builder);
            IServiceBuilder.Services.add(binder -> binder.bind(CPlatformContainer.class).in(Singleton.class));
        }).useConsoleLifetime()
                .configure(() -> new CPlatformConfiguration().addCPlatformFile("hostA/umsSettings.json"))
                .configureContainer(ServiceLocator::setCurrent)
                .Build();

        Map<String, String> routes = ServiceLocator.getCurrent().getInstance(IServiceEntryProvider.class).getEntries()
                .stream().collect(Collectors.toMap(e -> e.Descriptor.Id, (ServiceEntry e) -> e.RoutePath));

        assertEquals(Map.of("IDemo1TestService.Say_name", "api/hello/say", "IHello2Service.Say_name", "api/hello2/say"), routes);
    }
}
