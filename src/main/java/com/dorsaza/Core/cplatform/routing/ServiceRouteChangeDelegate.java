package com.dorsaza.core.cplatform.routing;

import com.dorsaza.core.cplatform.utilities.Delegate;

/**
 * 服务路由变更事件: listeners take a ServiceRouteChangedEventArgs or its base type.
 */
public class ServiceRouteChangeDelegate<T> extends Delegate {
}
