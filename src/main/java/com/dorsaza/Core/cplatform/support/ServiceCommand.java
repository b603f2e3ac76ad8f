/*
 * Holds one service's settings for failover, circuit breaking, timeouts, caching, injection and
 * fallback. Field initializers supply built-in defaults, and the constructor then overwrites most
 * of them with AppConfig.ServerOptions when that is set.
 */
package com.dorsaza.core.cplatform.support;

import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.enums.AddressSelectorMode;

public class ServiceCommand {

    /**
     * Field initializers run before this body, so the literal defaults survive only when
     * ServerOptions is null. ShuntStrategy is not copied here and stays Polling either way.
     */
    public ServiceCommand() {
        if (AppConfig.ServerOptions != null) {
            FailoverCluster=AppConfig.ServerOptions.FailoverCluster;
            CircuitBreakerForceOpen=AppConfig.ServerOptions.CircuitBreakerForceOpen;
            Strategy=AppConfig.ServerOptions.Strategy;
            ExecutionTimeoutInMilliseconds=AppConfig.ServerOptions.ExecutionTimeoutInMilliseconds;
            RequestCacheEnabled=AppConfig.ServerOptions.RequestCacheEnabled;
            Injection=AppConfig.ServerOptions.Injection;
            InjectionNamespaces=AppConfig.ServerOptions.InjectionNamespaces;
            BreakeErrorThresholdPercentage= AppConfig.ServerOptions.BreakeErrorThresholdPercentage;
            BreakeSleepWindowInMilliseconds= AppConfig.ServerOptions.BreakeSleepWindowInMilliseconds;
            BreakerForceClosed=AppConfig.ServerOptions.BreakerForceClosed;
            BreakerRequestVolumeThreshold=AppConfig.ServerOptions.BreakerRequestVolumeThreshold;
            MaxConcurrentRequests=AppConfig.ServerOptions.MaxConcurrentRequests;
            FallBackName=AppConfig.ServerOptions.FallBackName;
        }
    }

    public int FailoverCluster = 3;

    public Boolean CircuitBreakerForceOpen = false;

    public StrategyType Strategy = StrategyType.Failover;

    public int ExecutionTimeoutInMilliseconds = 1000;

    public Boolean RequestCacheEnabled = false;

    public String Injection = "return null";

    public String FallBackName;

    public AddressSelectorMode ShuntStrategy = AddressSelectorMode.Polling;

    public String[] InjectionNamespaces;

    /**
     * Percentage of failed remote calls above which the breaker opens. With 50, three faults in
     * five calls (60%) open it, while two in four (50%) do not.
     */
    public int BreakeErrorThresholdPercentage = 50;

    /**
     * Compared against whole seconds since the last remote call, multiplied by 1000. With 60000, a
     * call is let through again only after at least 61 elapsed seconds, because 60.9 s truncates
     * to 60 and 60000 is not greater than 60000.
     */
    public int BreakeSleepWindowInMilliseconds = 60000;

    public boolean BreakerForceClosed = false;

    /**
     * The breaker opens when consecutive faults exceed this number and the last remote call was
     * within ten seconds.
     */
    public int BreakerRequestVolumeThreshold = 20;

    /**
     * The breaker opens once more in-flight calls are counted than this allows. With 200, it opens
     * when 201 are already running.
     */
    public int MaxConcurrentRequests = 200;

}
