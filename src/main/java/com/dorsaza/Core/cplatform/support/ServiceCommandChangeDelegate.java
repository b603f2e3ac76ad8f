package com.dorsaza.core.cplatform.support;

import com.dorsaza.core.cplatform.utilities.Delegate;

/**
 * 服务命令变更事件: listeners take a ServiceCommandChangedEventArgs or its base type.
 */
public class ServiceCommandChangeDelegate<T> extends Delegate {
}
