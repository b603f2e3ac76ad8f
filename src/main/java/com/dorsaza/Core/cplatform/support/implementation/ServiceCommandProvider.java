/*
 * Resolves and caches the ServiceCommand settings for each service id. GetCommand serves from a
 * concurrent map, and on a miss GetCommandAsync builds the settings and stores them. It reads them
 * either from the Command annotation on the matching local service entry or, when a command
 * manager is injected, from the manager's descriptor list. The manager's Created event puts the
 * announced command into the map, while Changed and Removed both evict the id so the next lookup
 * rebuilds it. The two ConvertServiceCommand overloads copy the same thirteen settings from either
 * source into a new descriptor.
 */
package com.dorsaza.core.cplatform.support.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.support.ServiceCommand;
import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;
import com.dorsaza.core.cplatform.support.annotations.Command;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceCommandProvider extends ServiceCommandBase {

	private final IServiceEntryManager serviceEntryManager;
	private IServiceCommandManager serviceCommandManager;
	/**
	 * Cache keyed by service id. The miss check and the later put are not atomic, so two threads
	 * missing the same id can both build settings, and the later put wins.
	 */
	private ConcurrentHashMap<String, ServiceCommand> serviceCommand = new ConcurrentHashMap<String, ServiceCommand>();

	@Inject
	public ServiceCommandProvider(IServiceEntryManager serviceEntryManager, IServiceCommandManager serviceCommandManager) {
		this.serviceEntryManager = serviceEntryManager;
		this.serviceCommandManager = serviceCommandManager;
		if (serviceCommandManager != null) {
			// A changed command is handled by eviction rather than update, so the next GetCommand
			// rebuilds it from the current source.
			IServiceCommandManager.Changed.addListener(this,"ServiceCommandManager_Removed",ServiceCommandEventArgs.class);
			IServiceCommandManager.Removed.addListener(this,"ServiceCommandManager_Removed",ServiceCommandEventArgs.class);

			IServiceCommandManager.Created.addListener(this,"ServiceCommandManager_Add",ServiceCommandEventArgs.class);
		}
	}

	/**
	 * 通过Id获取命令。
	 *
	 * @param serviceId 服务的唯一标识
	 * @return 返回一个服务命令。
	 */
	@Override
	public ServiceCommand GetCommand(String serviceId) throws IOException, InterruptedException {
		ServiceCommand result = serviceCommand.get(serviceId);
		if (result == null) {
			// On a miss, GetCommandAsync builds and caches the settings, so later calls for this
			// id hit the map.
			return GetCommandAsync(serviceId);
		}
		return result;
	}

	/**
	 * 通过Id获取命令。
	 *
	 * @param serviceId 服务的唯一标识
	 * @return 返回一个服务命令。
	 */
	public ServiceCommand GetCommandAsync(String serviceId) throws IOException, InterruptedException {
		ServiceCommand result = new ServiceCommand();
		if (serviceCommandManager == null) {
			// Local lookup takes the first entry whose descriptor Id equals serviceId and that
			// carries a Command annotation. The nonNull filter skips entries with the right Id but
			// no Command.
			Annotation command = serviceEntryManager.getEntries().stream()
					.filter(m -> Objects.equals(m.Descriptor.Id, serviceId))
					.map(p -> {
						Annotation annotation = p.Attributes.stream().filter(m -> (m instanceof Command)).findFirst().orElse(null);
                        if (annotation!= null) {
							return annotation;
                        }
                        return null;
                    })
					.filter(Objects::nonNull)
					.findFirst()
					.orElse(null);
			// If nothing matches, result stays the empty ServiceCommand created above, and that
			// empty object is still cached.
			if (command != null) {
				result = ConvertServiceCommand((Command)command);
			}
		} else {
			Collection<ServiceCommandDescriptor> commands = serviceCommandManager.GetServiceCommandsAsync();
			// A missing descriptor yields null, which the converter turns into a freshly
			// constructed descriptor instead of an error.
			result = ConvertServiceCommand(commands.stream().filter(p -> Objects.equals(p.getServiceId(), serviceId)).findFirst().orElse(null));
		}
		// Misses are cached too, so a service that appears later is only seen after an event
		// evicts or replaces its id.
		serviceCommand.put(serviceId, result);
		return result;
	}

	private void ServiceCommandManager_Removed(ServiceCommandEventArgs e) {
		serviceCommand.remove(e.Command.ServiceId);
	}

	public void ServiceCommandManager_Add(ServiceCommandEventArgs e) {
		serviceCommand.put(e.Command.ServiceId, e.Command);
	}

	/**
	 * Copies the descriptor field by field into a new instance. Null input returns a freshly
	 * constructed descriptor.
	 */
	private ServiceCommandDescriptor ConvertServiceCommand(ServiceCommandDescriptor command) {
		ServiceCommandDescriptor result = new ServiceCommandDescriptor();
		if (command != null) {
			result = new ServiceCommandDescriptor();
			result.CircuitBreakerForceOpen = command.CircuitBreakerForceOpen;
			result.ExecutionTimeoutInMilliseconds = command.ExecutionTimeoutInMilliseconds;
			result.FailoverCluster = command.FailoverCluster;
			result.Injection = command.Injection;
			result.RequestCacheEnabled = command.RequestCacheEnabled;
			result.Strategy = command.Strategy;
			result.ShuntStrategy = command.ShuntStrategy;
			result.InjectionNamespaces = command.InjectionNamespaces;
			result.BreakeErrorThresholdPercentage = command.BreakeErrorThresholdPercentage;
			result.BreakerForceClosed = command.BreakerForceClosed;
			result.BreakerRequestVolumeThreshold = command.BreakerRequestVolumeThreshold;
			result.BreakeSleepWindowInMilliseconds = command.BreakeSleepWindowInMilliseconds;
			result.MaxConcurrentRequests = command.MaxConcurrentRequests;
		}
		return result;
	}
	/**
	 * Does the same copy, reading each setting from the Command annotation's elements.
	 */
	private ServiceCommandDescriptor ConvertServiceCommand(Command command) {
		ServiceCommandDescriptor result = new ServiceCommandDescriptor();
		if (command != null) {
			result = new ServiceCommandDescriptor();
			result.CircuitBreakerForceOpen = command.CircuitBreakerForceOpen();
			result.ExecutionTimeoutInMilliseconds = command.ExecutionTimeoutInMilliseconds();
			result.FailoverCluster = command.FailoverCluster();
			result.Injection = command.Injection();
			result.RequestCacheEnabled = command.RequestCacheEnabled();
			result.Strategy = command.Strategy();
			result.ShuntStrategy = command.ShuntStrategy();
			result.InjectionNamespaces = command.InjectionNamespaces();
			result.BreakeErrorThresholdPercentage = command.BreakeErrorThresholdPercentage();
			result.BreakerForceClosed = command.BreakerForceClosed();
			result.BreakerRequestVolumeThreshold = command.BreakerRequestVolumeThreshold();
			result.MaxConcurrentRequests = command.MaxConcurrentRequests();
			result.BreakeSleepWindowInMilliseconds = command.BreakeSleepWindowInMilliseconds();
		}
		return result;
	}

}
