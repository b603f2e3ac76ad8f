package com.dorsaza.core.cplatform;

import com.dorsaza.Core.ServiceHosting.IServiceHostBuilder;
import com.dorsaza.core.cplatform.configurations.UMSServerOptions;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.runtime.server.IServiceHost;
import com.dorsaza.core.cplatform.runtime.server.IServiceTokenGenerator;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;

import java.time.Duration;

public class ServiceHostBuilderExtensions {

    /**
     * 启动服务主机. The options action runs once the settings are loaded and before the modules are
     * registered; once the container exists the host generates its token, writes the service
     * commands and the routes of its local entries to the registry, and starts listening on the
     * configured address.
     */
    public static IServiceHostBuilder useServer(IServiceHostBuilder hostBuilder,
                                                IServiceHostBuilder.ActionBuilder<UMSServerOptions> options) {
        return hostBuilder.registerServices(builder -> options.invoke(AppConfig.ServerOptions))
                .mapServices(container -> {
                    container.getInstance(IServiceTokenGenerator.class).GeneratorToken(AppConfig.ServerOptions.Token);
                    container.getInstance(IServiceCommandManager.class).SetServiceCommandsAsync();
                    long processorTime = ProcessHandle.current().info().totalCpuDuration().orElse(Duration.ZERO).toMillis();
                    container.getInstance(IServiceRouteProvider.class).RegisterRoutes(processorTime);
                    container.getInstance(IServiceHost.class).startAsync(AppConfig.ServerOptions.Ip, AppConfig.ServerOptions.Port);
                });
    }
}
