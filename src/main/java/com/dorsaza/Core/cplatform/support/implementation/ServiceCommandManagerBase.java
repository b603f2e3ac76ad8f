/*
 * Base service command manager that builds a descriptor for each registered service entry and
 * hands the list to subclasses. It also relays created, changed and removed events to the
 * delegates shared through IServiceCommandManager. The serializer and entry manager are injected
 * into fields, so injection must have happened before SetServiceCommandsAsync is called.
 * Subclasses supply storage through the abstract get, set, clear and init methods.
 */
package com.dorsaza.core.cplatform.support.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.serialization.ISerializer;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;
import com.dorsaza.core.cplatform.support.annotations.Command;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public abstract class ServiceCommandManagerBase implements IServiceCommandManager {

    @Inject
    private ISerializer<String> serializer;

    @Inject
    private IServiceEntryManager serviceEntryManager;

    @Override
    public abstract Collection<ServiceCommandDescriptor> GetServiceCommandsAsync() throws IOException, InterruptedException;

    @Override
    public abstract void SetServiceCommandsAsync(Collection<ServiceCommandDescriptor> serviceCommands) throws IOException, InterruptedException;

    @Override
    public void SetServiceCommandsAsync() throws IOException {
        // Runs the scan on a fresh single-thread executor and returns at once, so callers cannot
        // tell when InitServiceCommandsAsync has run. IO or interrupt failures inside the task are
        // only printed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<ServiceCommandDescriptor> serviceCommands = serviceEntryManager.getEntries().stream().map(p -> {
                // Takes the first Command among the entry's attributes. Entries without one get a
                // descriptor that holds ServiceCommand defaults and only the service id.
                Annotation annotation = p.Attributes.stream().filter(m -> Command.class.isInstance(m)).findFirst().orElse(null);
                if (annotation != null) {
                    return ConvertServiceCommand(p.Descriptor.Id, ((Command) annotation));
                }
                return ConvertServiceCommand(p.Descriptor.Id, null);
            }).collect(Collectors.toList());
            try {
                InitServiceCommandsAsync(serviceCommands);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });
        // The thread ends once the task has run.
        executor.shutdown();
    }

    @Override
    public abstract void ClearAsync() throws InterruptedException, IOException;

    protected abstract void InitServiceCommandsAsync(Collection<ServiceCommandDescriptor> serviceCommands) throws IOException, InterruptedException;

    /**
     * Passes each argument to the shared Created delegate in order. OnChanged and OnRemoved do the
     * same for their own delegates.
     */
    protected void OnCreated(ServiceCommandEventArgs... args) {
        for (ServiceCommandEventArgs arg : args) {
            Created.notifyX(arg);
        }
    }

    protected void OnChanged(ServiceCommandChangedEventArgs... args) {
        for (ServiceCommandChangedEventArgs arg : args) {
            Changed.notifyX(arg);
        }
    }

    protected void OnRemoved(ServiceCommandEventArgs... args) {
        for (ServiceCommandEventArgs arg : args) {
            Removed.notifyX(arg);
        }
    }

    /**
     * With an annotation, every annotation element except FallBackName is copied over the
     * defaults. Without one, the result keeps the ServiceCommand constructor's values. In both
     * cases FallBackName comes from ServerOptions when that is set.
     */
    private ServiceCommandDescriptor ConvertServiceCommand(String serviceId, Command command) {
        var result = new ServiceCommandDescriptor();
        result.setServiceId(serviceId);
        if (command != null) {
            result = new ServiceCommandDescriptor();
            result.ServiceId = serviceId;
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

    /**
     * Single-argument callback type.
     */
    public interface Action<T> {
        void invoke(T t);
    }

}
