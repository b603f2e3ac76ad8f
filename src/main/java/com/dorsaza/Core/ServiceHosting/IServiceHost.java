/*
 * Contract for a host built around a Guice Injector that initialize returns and run starts;
 * ServiceHost expects initialize first, because run reads the injector it stores.
 */
package com.dorsaza.Core.ServiceHosting;

import com.google.inject.Injector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface IServiceHost
{
    void run() throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, InterruptedException, InvocationTargetException, NoSuchMethodException;

    Injector initialize() throws Exception;
}
