/*
 * Starts the server. It builds a service host with server options and registers core services,
 * runtime, modules, services, repositories and a singleton container binding. It then loads the
 * settings file, sets the service locator from the built container and runs the host with console
 * lifetime.
 */
package com.dorsaza.services.server;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.dorsaza.Core.ServiceHosting.IServiceBuilder;
import com.dorsaza.Core.ServiceHosting.Implementation.ServiceHostBuilder;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.ContainerBuilderExtensions;
import com.dorsaza.core.cplatform.ServiceHostBuilderExtensions;
import com.dorsaza.core.cplatform.configurations.CPlatformConfiguration;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;

public class Program {

    public static void main(String[] args) throws Exception {
        // Set first so the property is in place before the setup below loads any Netty classes.
        System.setProperty("io.netty.noUnsafe", "true");

        var host = ServiceHostBuilderExtensions.useServer(new ServiceHostBuilder(),
                options ->{

        }).registerServices(builder -> {
            ContainerBuilderExtensions.addCoreService(builder);
            ContainerBuilderExtensions.addServiceRuntime(builder);

            ContainerBuilderExtensions.registerModules(builder);
            ContainerBuilderExtensions.addRuntime(builder);
            ContainerBuilderExtensions.registerServices(builder);
            ContainerBuilderExtensions.registerRepositories(builder);
            IServiceBuilder.Services.add(new Module() {
                @Override
                public void configure(Binder binder) {
                    // Singleton scope makes every injection of the container share one instance.
                    binder.bind(CPlatformContainer.class).in(Singleton.class);
                }
            });
        }).useConsoleLifetime()
        .configure(() -> {
            // The first argument is a directory prefix joined directly to the file name, so it
            // needs its own trailing separator: "conf/" loads "conf/umsSettings.json", while
            // "conf" would load "confumsSettings.json".
            if(args.length > 0) {
                System.out.println(args[0]);
                new CPlatformConfiguration().addCPlatformFile(args[0] + "umsSettings.json");
            }
            else  new CPlatformConfiguration().addCPlatformFile("umsSettings.json");

        }).configureContainer(container -> {
            // A null container leaves the service locator unchanged.
            if(container != null)
                ServiceLocator.setCurrent(container);
        }).Build();
        host.run();
    }

}
