package com.dorsaza.core.cplatform.configurations;

import com.dorsaza.core.cplatform.enums.CommunicationProtocol;
import com.dorsaza.core.cplatform.support.StrategyType;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器选项, read from the "Ums" section of the settings file. The command defaults are those of
 * ServiceCommand, which copies them.
 */
public class UMSServerOptions {
    /** 监听地址。 */
    public String Ip;
    /** 监听端口。 */
    public int Port;
    /** 服务令牌; "True" generates one. */
    public String Token = "True";
    public int Weight;
    public CommunicationProtocol Protocol = CommunicationProtocol.None;
    public List<ModulePackage> Packages = new ArrayList<>();

    public int FailoverCluster = 3;
    public Boolean CircuitBreakerForceOpen = false;
    public StrategyType Strategy = StrategyType.Failover;
    public int ExecutionTimeoutInMilliseconds = 1000;
    public Boolean RequestCacheEnabled = false;
    public String Injection = "return null";
    public String FallBackName;
    public String[] InjectionNamespaces;
    public int BreakeErrorThresholdPercentage = 50;
    public int BreakeSleepWindowInMilliseconds = 60000;
    public boolean BreakerForceClosed = false;
    public int BreakerRequestVolumeThreshold = 20;
    public int MaxConcurrentRequests = 200;
}
