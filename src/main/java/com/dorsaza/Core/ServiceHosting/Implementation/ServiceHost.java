/*
 * Hosts an application around one Guice injector that is built from the static
 * IServiceBuilder.Services modules. initialize creates the injector once and passes it to each
 * container delegate. run passes it to each map delegate and, when IHostLifetime is bound,
 * resolves that lifetime and calls waitForStart; stop forwards to the same lifetime. initialize
 * must be called first.
 */
package com.dorsaza.Core.ServiceHosting.Implementation;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.dorsaza.Core.ServiceHosting.IHostLifetime;
import com.dorsaza.Core.ServiceHosting.IServiceBuilder;
import com.dorsaza.Core.ServiceHosting.IServiceHost;
import com.dorsaza.Core.ServiceHosting.IServiceHostBuilder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ServiceHost implements IServiceHost {

    private final List<IServiceHostBuilder.ActionBuilder<Injector>> mapServicesDelegates;
    private final List<IServiceHostBuilder.ActionBuilder<Injector>> containerDelegates;
    private IHostLifetime hostLifetime;

    /**
     * Created by initialize and reused on later calls; null until then.
     */
    private Injector applicationServices;
    private final IServiceBuilder hostingServiceProvider;

    public ServiceHost(IServiceBuilder hostingServiceProvider,List<IServiceHostBuilder.ActionBuilder<Injector>> mapServicesDelegate, List<IServiceHostBuilder.ActionBuilder<Injector>> containerDelegates){
        this.hostingServiceProvider = hostingServiceProvider;
        this.containerDelegates = containerDelegates;
        this.mapServicesDelegates = mapServicesDelegate;
    }

    @Override
    public void run() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, InterruptedException, InvocationTargetException, NoSuchMethodException {
        if(applicationServices != null)
            mapperServices(applicationServices);

        // Looked up after the map delegates, so they finish before the lifetime starts; a host
        // built without useConsoleLifetime has none.
        hostLifetime = applicationServices.getExistingBinding(Key.get(IHostLifetime.class)) == null ? null : applicationServices.getInstance(IHostLifetime.class);
        if(hostLifetime != null)
            hostLifetime.waitForStart();
    }

    /**
     * Does nothing when run found no lifetime binding or has not been called, because hostLifetime
     * is then null.
     */
    public void stop() throws InterruptedException {
        if(hostLifetime != null)
            hostLifetime.stop();
    }

    @Override
    public Injector initialize() throws Exception {
        // An existing injector is reused, so repeated calls do not rebuild it, but the container
        // delegates run again on every call.
        if(applicationServices == null)
            applicationServices = buildApplication();
        containerServices(applicationServices);
        return applicationServices;
    }

    private Injector buildApplication() throws Exception {
        try{
            // Builds from IServiceBuilder.Services, which the registration delegates fill before
            // Build calls initialize; modules added to that list afterwards are not seen.
            applicationServices = Guice.createInjector(IServiceBuilder.Services);
            return applicationServices;
        }catch(Exception ex)
        {
            System.out.println("应用程序启动异常: "+ex.toString());
            // Rethrows as a plain Exception that carries only the fixed prefix and the message
            // text, so the original cause is not chained.
            throw new Exception("应用程序启动异常: "+ex.toString());
        }
    }

    /**
     * Delegates run in registration order; the first one that throws ends the loop, and its
     * exception propagates out of run.
     */
    private void mapperServices(Injector mapper) throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, InterruptedException, InvocationTargetException, NoSuchMethodException {
        for (IServiceHostBuilder.ActionBuilder<Injector> mapServices:
                mapServicesDelegates) {
            mapServices.invoke(mapper);
        }
    }
    /**
     * Runs the container delegates the same way; initialize calls it with the freshly built
     * injector.
     */
    private void containerServices(Injector mapper) throws IllegalAccessException, IOException, InstantiationException, ClassNotFoundException, InterruptedException, InvocationTargetException, NoSuchMethodException {
        for (IServiceHostBuilder.ActionBuilder<Injector> containerService:
                containerDelegates) {
            containerService.invoke(mapper);
        }
    }
}
