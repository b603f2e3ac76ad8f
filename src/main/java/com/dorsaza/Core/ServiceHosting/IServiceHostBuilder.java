/*
 * Fluent builder contract for a service host: each registration method queues a callback and
 * returns the builder, and Build turns the queued callbacks into an IServiceHost. Action takes no
 * argument, while ActionBuilder receives the object being configured and may throw the listed
 * checked exceptions.
 */
package com.dorsaza.Core.ServiceHosting;

import com.google.inject.Injector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface IServiceHostBuilder
{
    interface Action{
        void invoke();
    }

    interface ActionBuilder<T>{
        void invoke(T builder) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, InterruptedException, InvocationTargetException, NoSuchMethodException;
    }
    IServiceHost Build() throws Exception;
    IServiceHostBuilder registerServices(ActionBuilder<IServiceBuilder> configure);
    IServiceHostBuilder configure(Action configure);

    IServiceHostBuilder useConsoleLifetime();

    IServiceHostBuilder configureContainer(ActionBuilder<Injector> builder);

    IServiceHostBuilder mapServices(ActionBuilder<Injector> builder);
}
