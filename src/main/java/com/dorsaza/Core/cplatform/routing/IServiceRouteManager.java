/*
 * Declares the store of service routes: reading, writing, pruning addresses and clearing, plus
 * three route events.
 */
package com.dorsaza.core.cplatform.routing;

import com.dorsaza.core.cplatform.address.AddressModel;

import java.io.IOException;
import java.util.Collection;

/**
 * Created, Removed and Changed are interface fields, so they are static and final: there is one
 * delegate each, shared by every implementation and every listener. The route provider listens to
 * Changed and Removed.
 */
public interface IServiceRouteManager {
    /**
     * 服务路由已被创建。
     */
    ServiceRouteDelegate Created = new ServiceRouteDelegate<>();

    /** 服务路由已被删除。 */
    ServiceRouteDelegate Removed = new ServiceRouteDelegate<>();
    /**
     * 服务路由已被修改。
     */
    ServiceRouteChangeDelegate Changed = new ServiceRouteChangeDelegate<>();

    /**
     * 获取所有可用的服务路由。
     * @return 服务路由集合。
     */
    Collection<ServiceRoute> GetRoutesAsync() throws IOException, InterruptedException;

    /**
     * 设置服务路由。
     * @param routes 服务路由。
     */
    void SetRoutesAsync(Collection<ServiceRoute> routes) throws IOException, InterruptedException;

    /**
     * 删除无效的地址。
     *
     * @param address 无效的地址。
     */
    void RemoveAddressAsync(Collection<AddressModel> address) throws IOException, InterruptedException;

    /**
     * 清空服务路由
     */
    void ClearAsync() throws IOException, InterruptedException;
}
