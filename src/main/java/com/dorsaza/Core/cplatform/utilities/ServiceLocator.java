/*
 * Holds one process-wide Guice Injector in a public static field; NettyModule's service host
 * factory reads it, so it must be set before that factory runs.
 */
package com.dorsaza.core.cplatform.utilities;

import com.google.inject.Injector;

/**
 * 服务定位器。
 * 服务定位器:可用来从系统的不同地点以松散耦合方式获得数据的服务对象。使用各种定位器--例如识别、目录和统一资源定位器，客户端可使用业务组件的名字来查找该组件，而不用知道它存储在何处。
 */
public class ServiceLocator {
    public static Injector Current;

    public static Injector getCurrent() {
        return Current;
    }

    public static void setCurrent(Injector current) {
        Current = current;
    }
}
