/*
 * Contract for address health tracking: callers register addresses, ask whether one is healthy and
 * report failures. Two shared, implicitly static delegates broadcast health changes and removals
 * to listeners.
 */
package com.dorsaza.core.cplatform.runtime.client.healthChecks;

import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation.HealthCheckEventArgs;

public interface IHealthCheckService {

    HealthCheckDelegate<HealthCheckEventArgs> Removed = new HealthCheckDelegate<>();

    HealthCheckDelegate<HealthCheckEventArgs> Changed = new HealthCheckDelegate<>();

    // 监视地址健康
    void Monitor(AddressModel address);

    // 判断地址是否健康
    boolean IsHealth(AddressModel address);

    // 标记故障地址
    void MarkFailure(AddressModel address);

}
