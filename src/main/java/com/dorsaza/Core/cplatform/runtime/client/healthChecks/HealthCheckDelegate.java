package com.dorsaza.core.cplatform.runtime.client.healthChecks;

import com.dorsaza.core.cplatform.utilities.Delegate;

/**
 * 健康检查事件: listeners take a HealthCheckEventArgs.
 */
public class HealthCheckDelegate<T> extends Delegate {
}
