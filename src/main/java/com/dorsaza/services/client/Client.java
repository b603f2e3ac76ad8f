package com.dorsaza.services.client;

import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.dorsaza.Core.ServiceHosting.IServiceBuilder;
import com.dorsaza.Core.ServiceHosting.Implementation.ServiceHostBuilder;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.ContainerBuilderExtensions;
import com.dorsaza.core.cplatform.configurations.CPlatformConfiguration;
import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;

import java.util.HashMap;

/**
 * README example: builds the container from the host's settings without starting a server, calls
 * the route api/hello/say of a running host through the service proxy and prints the result.
 */
public class Client {

    public static void main(String[] args) throws Exception {
        Injector container = buildContainer("umsSettings.json");
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("name", args.length > 0 ? args[0] : "ann");
        Object result = container.getInstance(IServiceProxyProvider.class).Invoke(parameters, "api/hello/say", Object.class);
        System.out.println("result: " + result);
        System.exit(0);
    }

    /**
     * The container that Program builds from the settings file, with no server started.
     */
    public static Injector buildContainer(String settingsFile) throws Exception {
        new ServiceHostBuilder().registerServices(builder -> {
            ContainerBuilderExtensions.addCoreService(builder);
            ContainerBuilderExtensions.addServiceRuntime(builder);
            ContainerBuilderExtensions.registerModules(builder);
            ContainerBuilderExtensions.addRuntime(builder);
            ContainerBuilderExtensions.registerServices(builder);
            ContainerBuilderExtensions.registerRepositories(builder);
            IServiceBuilder.Services.add(binder -> binder.bind(CPlatformContainer.class).in(Singleton.class));
        }).configure(() -> new CPlatformConfiguration().addCPlatformFile(settingsFile))
                .configureContainer(ServiceLocator::setCurrent)
                .Build();
        return ServiceLocator.getCurrent();
    }
}
