package com.dorsaza.core.cplatform.proxy;

import java.io.IOException;
import java.util.HashMap;

import org.apache.zookeeper.KeeperException;

/**
 * Resolves a route by path and calls it through the breaker service. Passing Object.class as
 * returnType asks for a loosely decoded result; any other type is cast unchecked.
 */
public interface IServiceProxyProvider {
    /**
     * 使用默认的断路器策略调用远程服务。
     *
     * @param parameters     参数字典。
     * @param serviceRoutePath     服务路由路径。
     * @param <T>            返回类型。
     * @return 调用结果。
     */
    <T> T Invoke(HashMap<String, Object> parameters, String serviceRoutePath, Class<T> returnType) throws IOException, InterruptedException, KeeperException;

    /**
     * 调用远程服务。
     *
     * @param parameters     参数字典。
     * @param serviceRoutePath     服务路由路径。
     * @param serviceKey     服务主键。
     * @param <T>            返回类型。
     * @return 调用结果。
     */
    <T> T Invoke(HashMap<String, Object> parameters, String serviceRoutePath, String serviceKey, Class<T> returnType ) throws IOException, InterruptedException, KeeperException;
}
