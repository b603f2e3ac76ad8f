package com.dorsaza.core.cplatform.support;

import com.dorsaza.core.cplatform.utilities.Delegate;

/**
 * 服务命令创建或删除事件: listeners take a ServiceCommandEventArgs.
 */
public class ServiceCommandDelegate<T> extends Delegate {
}
