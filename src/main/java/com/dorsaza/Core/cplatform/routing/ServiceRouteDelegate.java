package com.dorsaza.core.cplatform.routing;

import com.dorsaza.core.cplatform.utilities.Delegate;

/**
 * 服务路由创建或删除事件: listeners take a ServiceRouteEventArgs.
 */
public class ServiceRouteDelegate<T> extends Delegate {
}
