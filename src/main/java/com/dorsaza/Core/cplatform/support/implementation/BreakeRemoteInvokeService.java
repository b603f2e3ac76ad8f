/*
 * Invokes remote services behind a per-service circuit breaker. Counters for each service live in
 * a shared ConcurrentHashMap keyed by service id. InvokeAsync reads them, together with the
 * service's ServiceCommand, to decide whether to call. MonitorRemoteInvokeAsync updates them
 * around each remote call through compute, so each update is atomic per key. A call goes through
 * when the breaker is forced closed, when no trip condition holds, or when the sleep window since
 * the last remote call has passed; otherwise it is counted as local and null is returned.
 */
package com.dorsaza.core.cplatform.support.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.enums.AddressSelectorMode;
import com.dorsaza.core.cplatform.hashAlgorithms.IHashAlgorithm;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.runtime.client.IRemoteInvokeService;
import com.dorsaza.core.cplatform.runtime.client.RemoteInvokeContext;
import com.dorsaza.core.cplatform.support.IBreakeRemoteInvokeService;
import com.dorsaza.core.cplatform.support.IServiceCommandProvider;
import com.dorsaza.core.cplatform.support.ServiceCommand;
import com.dorsaza.core.cplatform.transport.Implementation.RpcContext;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BreakeRemoteInvokeService implements IBreakeRemoteInvokeService {

    private final IServiceCommandProvider commandProvider;

    private final IRemoteInvokeService remoteInvokeService;

    private static final Logger logger = LoggerFactory.getLogger(BreakeRemoteInvokeService.class);

    /**
     * Per-service counters. Entries are created on first use and are never removed here.
     */
    private ConcurrentHashMap<String, ServiceInvokeListenInfo> serviceInvokeListenInfo = new ConcurrentHashMap<>();

    private final IHashAlgorithm hashAlgorithm;

    @Inject
    public BreakeRemoteInvokeService(IHashAlgorithm hashAlgorithm, IServiceCommandProvider commandProvider, IRemoteInvokeService remoteInvokeService) {
        this.commandProvider = commandProvider;
        this.remoteInvokeService = remoteInvokeService;
        this.hashAlgorithm = hashAlgorithm;
    }

    @Override
    public RemoteInvokeResultMessage InvokeAsync(HashMap<String, Object> parameters, String serviceId, String serviceKey, Boolean decodeJOject) throws IOException, InterruptedException {
        var listenInfo = new ServiceInvokeListenInfo();
        listenInfo.FirstInvokeTime = new Date();
        listenInfo.FinalRemoteInvokeTime = new Date();
        // putIfAbsent keeps an entry that another call has already stored. On the first call for a
        // service, both times are set to now, so the interval is 0.
        var info = serviceInvokeListenInfo.putIfAbsent(serviceId, listenInfo);
        var serviceInvokeInfos = info == null ? listenInfo : info;
        var time = TimeZone.getTimeZone("Etc/GMT-8");
        TimeZone.setDefault(time);
        var command = commandProvider.GetCommand(serviceId);
        var now = new Date();
        // Whole seconds since the last remote call, truncated by integer division: 10.9 s gives
        // 10.
        var intervalSeconds = (now.getTime() - serviceInvokeInfos.FinalRemoteInvokeTime.getTime()) / 1000;
        // The three trip checks are lambdas, so the or-chain below evaluates them lazily and stops
        // at the first true one. Each reads the live counters at that moment.
        Func<Boolean> reachConcurrentRequest = () -> serviceInvokeInfos.ConcurrentRequests > command.MaxConcurrentRequests;
        // Trips when the last remote call was at most 10 s ago and consecutive faults exceed the
        // threshold, for example 21 faults against the default 20.
        Func<Boolean> reachRequestVolumeThreshold = () -> intervalSeconds <= 10 && serviceInvokeInfos.SinceFaultRemoteServiceRequests > command.BreakerRequestVolumeThreshold;
        // Computes the fault ratio as a percentage, treating zero requests as one to avoid
        // dividing by zero. For example, 3 faults in 5 requests gives 60, which is above the
        // default 50.
        Func<Boolean> reachErrorThresholdPercentage = () -> ((1.0 * serviceInvokeInfos.FaultRemoteServiceRequests / (serviceInvokeInfos.RemoteServiceRequests == 0 ? 1 : serviceInvokeInfos.RemoteServiceRequests) * 100) > command.BreakeErrorThresholdPercentage);
        // Computed before the branch, so every remote path uses the same hash key.
        var item = GetHashItem(command, parameters);

        // A forced-closed breaker records a local request and still performs the remote call,
        // skipping all trip checks.
        if (command.BreakerForceClosed) {
            serviceInvokeListenInfo.compute(serviceId, (k, v) -> {
                if (v != null) {
                    v.LocalServiceRequests++;
                    return v;
                }
                return new ServiceInvokeListenInfo();
            });
            return MonitorRemoteInvokeAsync(parameters, serviceId, serviceKey, decodeJOject, command.ExecutionTimeoutInMilliseconds, item);
        } else {
            if (reachConcurrentRequest.invoke() || reachRequestVolumeThreshold.invoke() || reachErrorThresholdPercentage.invoke()) {
                // Breaker is open; a call is let through again once the sleep window has passed.
                if (intervalSeconds * 1000 > command.BreakeSleepWindowInMilliseconds) {
                    // With a 60000 ms window and a last call 61 s ago, 61000 > 60000 lets this
                    // call through. If it succeeds, the consecutive fault count is reset.
                    return MonitorRemoteInvokeAsync(parameters, serviceId, serviceKey, decodeJOject, command.ExecutionTimeoutInMilliseconds, item);
                } else {
                    // Within the sleep window the call is only counted locally, and the method
                    // falls through to return null.
                    serviceInvokeListenInfo.compute(serviceId, (k, v) -> {
                        if (v != null) {
                            v.LocalServiceRequests++;
                            return v;
                        }
                        return new ServiceInvokeListenInfo();
                    });
                }
            } else {
                return MonitorRemoteInvokeAsync(parameters, serviceId, serviceKey, decodeJOject, command.ExecutionTimeoutInMilliseconds, item);
            }
        }
        return null;
    }

    /**
     * Builds the message with the current RpcContext parameters as attachments, counts the call
     * before sending it, and settles the counters afterwards. Any Throwable from the call is
     * caught, recorded as a fault and turned into a null result.
     */
    private RemoteInvokeResultMessage MonitorRemoteInvokeAsync(HashMap<String, Object> parameters, String serviceId, String serviceKey, Boolean decodeJOject, int requestTimeout, String item) {
        RemoteInvokeMessage invokeMessage = new RemoteInvokeMessage();
        invokeMessage.Parameters = parameters;
        invokeMessage.ServiceId = serviceId;
        invokeMessage.ServiceKey = serviceKey;
        invokeMessage.DecodeJOject = decodeJOject;
        invokeMessage.Attachments = RpcContext.GetContext().GetContextParameters();
        try {
            // Counting before the call makes ConcurrentRequests include this call. It also moves
            // FinalRemoteInvokeTime, which restarts both the sleep window and the 10 s volume
            // window. When no entry exists, a fresh one is stored without counting.
            serviceInvokeListenInfo.compute(serviceId, (k, v) -> {
                if (v != null) {
                    v.RemoteServiceRequests = v.RemoteServiceRequests == 0 ? 1 : v.RemoteServiceRequests + 1;
                    v.FinalRemoteInvokeTime = new Date();
                    v.ConcurrentRequests++;
                    return v;
                }
                return new ServiceInvokeListenInfo();
            });
            // Double-brace initialization: an anonymous subclass of RemoteInvokeContext whose
            // instance initializer sets Item and InvokeMessage.
            var message = remoteInvokeService.InvokeAsync(new RemoteInvokeContext() {
                {
                    Item = item;
                    InvokeMessage = invokeMessage;
                }
            }, requestTimeout);
            serviceInvokeListenInfo.compute(serviceId, (k, v) -> {
                if (v != null) {
                    // A success ends the run of consecutive faults, but the total fault count
                    // behind the percentage check is kept.
                    v.SinceFaultRemoteServiceRequests = 0;
                    v.ConcurrentRequests--;
                    return v;
                }
                return new ServiceInvokeListenInfo();
            });
            return message;
        } catch (Throwable throwable) {
            serviceInvokeListenInfo.compute(serviceId, (k, v) -> {
                if (v != null) {
                    // Both the total and the consecutive fault counters grow, feeding the
                    // percentage check and the volume check.
                    v.FaultRemoteServiceRequests++;
                    v.SinceFaultRemoteServiceRequests++;
                    v.ConcurrentRequests--;
                    return v;
                }
                return new ServiceInvokeListenInfo();
            });
        }
        return null;
    }

    /**
     * Returns the key for hash-based address selection: the string form of the first value in the
     * parameter map when ShuntStrategy is HashAlgorithm, and an empty string otherwise. HashMap
     * iteration order is not insertion order, and an empty map or a null first value yields null.
     */
    private String GetHashItem(ServiceCommand command, HashMap<String, Object> parameters) {
        var result = "";
        if (command.ShuntStrategy == AddressSelectorMode.HashAlgorithm) {
            var parameter = parameters.values().stream().findFirst().orElse(null);
            result = parameter == null ? null : parameter.toString();
        }
        return result;
    }

    @FunctionalInterface
    protected interface Func<T> {
        T invoke();
    }
}
