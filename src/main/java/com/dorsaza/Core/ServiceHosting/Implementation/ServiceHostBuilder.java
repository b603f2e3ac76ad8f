/*
 * Collects host configuration callbacks in four lists and turns them into a ServiceHost. Build
 * runs the no-argument configure actions, then the registration actions against a new
 * ServiceBuilder. It then constructs the host from the map and container lists and calls
 * initialize, which builds the injector and runs the container actions. Map actions wait until the
 * host's run.
 */
package com.dorsaza.Core.ServiceHosting.Implementation;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.sun.istack.internal.NotNull;
import com.dorsaza.Core.ServiceHosting.IHostLifetime;
import com.dorsaza.Core.ServiceHosting.IServiceBuilder;
import com.dorsaza.Core.ServiceHosting.IServiceHost;
import com.dorsaza.Core.ServiceHosting.IServiceHostBuilder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class ServiceHostBuilder implements IServiceHostBuilder {
	
	private final List<ActionBuilder<IServiceBuilder>> configureServicesDelegates = new ArrayList<>();
	private final List<Action> configureDelegates = new ArrayList<>();
	/**
	 * Passed to ServiceHost by reference, so actions added after Build are still seen by that
	 * host.
	 */
	private final List<ActionBuilder<Injector>> mapServicesDelegates = new ArrayList<>();
	private final List<ActionBuilder<Injector>> containerDelegates = new ArrayList<>();

	@Override
	public IServiceHost Build() throws Exception {
		Configure();
		IServiceBuilder hostingServices = registerServices();
		IServiceHost host = new ServiceHost(hostingServices,mapServicesDelegates,containerDelegates);
		host.initialize();
		return host;
	}
	@Override
	public IServiceHostBuilder registerServices(ActionBuilder<IServiceBuilder> configure) {
		configureServicesDelegates.add(configure);
		return this;
	}
	@Override
	public IServiceHostBuilder configure(@NotNull Action builder) {
		configureDelegates.add(builder);
		return this;
	}
	@Override
	public IServiceHostBuilder useConsoleLifetime() {
		// The module is added only when Build runs the registration delegates, which is before the
		// injector is created. It binds IHostLifetime to a singleton ConsoleLifetime, so
		// ServiceHost.run finds that binding and starts the lifetime.
		return registerServices(builder -> IServiceBuilder.Services.add(new Module() {
			@Override
			public void configure(Binder binder) {
				binder.bind(IHostLifetime.class).to(ConsoleLifetime.class).in(Singleton.class);
			}
		}));
	}
	@Override
	public IServiceHostBuilder configureContainer(ActionBuilder<Injector> builder) {
		containerDelegates.add(builder);
		return this;
	}
	@Override
	public IServiceHostBuilder mapServices(ActionBuilder<Injector> builder) {
		mapServicesDelegates.add(builder);
		return this;
	}
	/**
	 * Every delegate receives the same fresh ServiceBuilder; because its lists are static, modules
	 * added here accumulate across repeated Build calls.
	 */
	private IServiceBuilder registerServices() throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, InterruptedException, InvocationTargetException, NoSuchMethodException {
		IServiceBuilder hostingServices = new ServiceBuilder();
		for (ActionBuilder<IServiceBuilder> registerService:
				configureServicesDelegates) {
			registerService.invoke(hostingServices);
		}
		return hostingServices;
	}
	private void Configure() {
		for (Action configure:
				configureDelegates) {
			configure.invoke();
		}
	}
}
