package com.dorsaza.core.cplatform.runtime.client.address.resolvers;

import com.dorsaza.core.cplatform.address.AddressModel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.zookeeper.KeeperException;

/**
 * 地址解析
 */
public interface IAddressResolver {
    /**
     * 解析服务可用地址。
     * @param serviceId 服务Id。
     * @param item 哈希项。
     * @return 服务地址模型。
     */
    AddressModel Resolver(String serviceId, String item) throws IOException, InvocationTargetException, IllegalAccessException, InterruptedException, KeeperException;
}
