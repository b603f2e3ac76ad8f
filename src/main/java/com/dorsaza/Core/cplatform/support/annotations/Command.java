/*
 * Lets a service method declare its command settings. Runtime retention keeps the annotation
 * readable by reflection, and ServiceCommandManagerBase copies its values into a
 * ServiceCommandDescriptor.
 */
package com.dorsaza.core.cplatform.support.annotations;

import com.dorsaza.core.cplatform.enums.AddressSelectorMode;
import com.dorsaza.core.cplatform.support.StrategyType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    int FailoverCluster() default 3;
    /**
     * Elements without a default must be given at every use: this one, Strategy,
     * RequestCacheEnabled, InjectionNamespaces, BreakerForceClosed and FallBackName.
     */
    boolean CircuitBreakerForceOpen();
    StrategyType Strategy();
    int ExecutionTimeoutInMilliseconds() default 1000;
    boolean RequestCacheEnabled();
    String Injection() default "return null";
    String[] InjectionNamespaces();
    int BreakeErrorThresholdPercentage() default 50;
    int BreakeSleepWindowInMilliseconds() default 60000;
    boolean BreakerForceClosed();
    AddressSelectorMode ShuntStrategy() default AddressSelectorMode.Polling;
    String FallBackName();
    int BreakerRequestVolumeThreshold() default 20;
    /**
     * Defaults to 10. A ServiceCommand built without this annotation starts at 200, or at the
     * server option.
     */
    int MaxConcurrentRequests() default 10;
}
