/*
 * Keeps an in-memory cache of service routes whose descriptors are stored as serialized values in
 * Consul KV under the configured route path, and keeps it current with watchers. The constructor
 * calls EnterRoutes, which lists the keys under the route path and builds each route through
 * getRoute; getRoute registers a NodeMonitorWatcher on that key. When children monitoring is
 * enabled, a ChildrenMonitorWatcher on the route path is also created. The watcher callbacks
 * nodeChange and ChildrenChange replace the shared routes array under synchronized(this) and raise
 * the base-class change, remove and create events. SetRoutesAsync holds a Consul lock while it
 * merges incoming addresses with the stored ones and deletes stale keys, and
 * SetRoutesDescriptorAsync writes each descriptor to RoutePath plus service id.
 */
package com.dorsaza.core.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.inject.Inject;
import com.dorsaza.core.consul.configurations.ConfigInfo;
import com.dorsaza.core.consul.internal.IConsulClientProvider;
import com.dorsaza.core.consul.utilitys.CheckTtl;
import com.dorsaza.core.consul.utilitys.ConsulClientExtensions;
import com.dorsaza.core.consul.utilitys.Lock;
import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;
import com.dorsaza.core.consul.watcherProvider.implementation.ChildrenMonitorWatcher;
import com.dorsaza.core.consul.watcherProvider.implementation.NodeMonitorWatcher;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteFactory;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.routing.ServiceRouteDescriptor;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteChangedEventArgs;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteManagerBase;
import com.dorsaza.core.cplatform.runtime.client.IServiceHeartbeatManager;
import com.dorsaza.core.cplatform.serialization.ISerializer;
import com.dorsaza.core.cplatform.utilities.ListUtils;
import com.dorsaza.core.cplatform.utilities.NetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulServiceRouteManager extends ServiceRouteManagerBase {
    /**
     * 数据解析器
     */
    @Inject
    public ISerializer<byte[]> serializer;
    /**
     * Used only by GetRouteData, which deserializes route descriptors given as strings rather than
     * bytes.
     */
    @Inject
    public ISerializer<String> stringSerializer;

    /**
     * 客户端监视管理者。
     */
    @Inject
    public IClientWatchManager manager;


    /**
     * 服务路由工厂。
     */
    @Inject
    public IServiceRouteFactory serviceRouteFactory;
    /**
     * 客户端连接提供程序。
     */
    @Inject
    public IConsulClientProvider consulClientProvider;

    /**
     * 配置信息
     */
    private ConfigInfo configInfo = AppConfig.ConfigInfo;

    /**
     * 服务路由项集合
     */
    private ServiceRoute[] routes;

    /**
     * 服务心跳管理者。
     */
    @Inject
    public IServiceHeartbeatManager serviceHeartbeatManager;

    /**
     * 日志器
     */
    private static final Logger logger = LoggerFactory.getLogger(ConsulServiceRouteManager.class);

    /**
     * EnterRoutes uses the client provider, watch manager, serializers, route factory and
     * heartbeat manager, so all of them are assigned before it runs; building an instance
     * therefore already reads Consul and registers watchers.
     */
    @Inject
    public ConsulServiceRouteManager(IConsulClientProvider consulClientProvider,
                                     ISerializer<byte[]> serializer,
                                     ISerializer<String> stringSerializer,
                                     IClientWatchManager manager,
                                     IServiceRouteFactory serviceRouteFactory,
                                     IServiceHeartbeatManager serviceHeartbeatManager) throws UnsupportedEncodingException {
        this.consulClientProvider = consulClientProvider;
        this.serializer = serializer;
        this.stringSerializer = stringSerializer;
        this.manager = manager;
        this.serviceRouteFactory = serviceRouteFactory;
        this.serviceHeartbeatManager = serviceHeartbeatManager;
        EnterRoutes();
    }

    @Override
    public Collection<ServiceRoute> GetRoutesAsync() throws UnsupportedEncodingException {
        // EnterRoutes returns at once when the cache is non-empty, so Consul is queried again only
        // while the cache is empty; the array is cloned but the ServiceRoute objects in it are the
        // cached ones.
        EnterRoutes();
        return Arrays.asList(routes.clone());
    }

    @Override
    public void SetRoutesAsync(Collection<ServiceRoute> routes) throws IOException, InterruptedException {

        // The check id and lock key are fixed strings, so every call contends for the same Consul
        // lock.
        ConsulClient consulClient = GetConsulClient();
        //实例化一个TTL Check：第一个参数是checkId，第二个是consulClient。
        CheckTtl checkTtl = new CheckTtl("checkId", consulClient);
        //实例化这个分布式锁对象，参数分别是consulClient，锁在consul中的key，以及指定这个锁的check。
        Lock lock = new Lock(consulClient, "lockKey", checkTtl);
        try {
            //上锁（阻塞）。
            if (lock.lock(true, 500L, null)) {

                // Used by removeExceptRoutesAsync so that this host only deletes stale keys it is
                // itself listed in.
                AddressModel hostAddr = NetUtils.GetHostAddress();

                //获取老的路由信息。
                ServiceRoute[] serviceRoutes = GetRoutes(routes.stream().map(p -> String.format("%s%s", configInfo.RoutePath, p.ServiceDescriptor.Id)).collect(Collectors.toList()));
                // Merge example: stored addresses [A,B] and incoming [B,C] give the difference [C]
                // and the merged array [A,B,C]; each incoming address then replaces its ToString
                // match, yielding [A,B,C] holding the incoming B and C instances; routes with no
                // stored counterpart keep their addresses unchanged.
                for (ServiceRoute route : routes) {
                    ServiceRoute serviceRoute = Arrays.stream(serviceRoutes).filter(p -> Objects.equals(p.ServiceDescriptor.Id, route.ServiceDescriptor.Id)).findFirst().orElse(null);

                    if (serviceRoute != null) {
                        // Incoming addresses that are not equal to any stored address; these are
                        // appended after the stored ones.
                        List<AddressModel> addr = getDifferenceSet(route.Address, serviceRoute.Address);
                        AddressModel addresses[] = ArrayUtils.addAll(
                                serviceRoute.Address.toArray(new AddressModel[0]),
                                addr.toArray(new AddressModel[0])
                        );

                        //循环替换
                        for (AddressModel address : route.Address) {
                            // Removes the first element whose ToString matches and appends the
                            // incoming instance; when nothing matches, findFirst gives null and no
                            // element is removed, so the address is simply appended.
                            addresses = ArrayUtils.removeElements(addresses, new AddressModel[]{Arrays.stream(addresses).filter(p -> Objects.equals(p.ToString(), address.ToString())).findFirst().orElse(null)});
                            addresses = ArrayUtils.add(addresses, address);
                        }
                        // The caller's route objects are modified in place, so the base class
                        // receives the merged address lists.
                        route.Address = Arrays.asList(addresses.clone());
                    }
                }

                // Stale keys are deleted by comparing against the cached routes before the base
                // class processes the new set.
                removeExceptRoutesAsync(routes, hostAddr);
                super.SetRoutesAsync(routes);
            }
        } finally {
            // Runs on every path, including when lock returned false or an exception was thrown.
            lock.unlock();
        }
    }

    /**
     * Deletes keys for cached route ids that are missing from the incoming set, but only when this
     * host's address is among that route's addresses; for example, cached ids [a,b] and incoming
     * [b] delete RoutePath+a only if a lists the host, and a cached id with no matching route
     * falls back to an empty list, so nothing is deleted.
     */
    private void removeExceptRoutesAsync(Collection<ServiceRoute> routes, AddressModel hostAddr) {
        ConsulClient client = consulClientProvider.getClient();

        //原有路由key数组
        String[] oldRouteIds = Arrays.stream(this.routes).map(i -> i.ServiceDescriptor.Id).toArray(String[]::new);

        //现有路由key数组
        String[] newRouteIds = routes.stream().map(i -> i.ServiceDescriptor.Id).toArray(String[]::new);

        //需要删除的key数组
        String[] deletedRouteIds = ListUtils.getDifferenceSet(oldRouteIds, newRouteIds);

        //循环删除非本次快照的路由
        for (String deletedRouteId : deletedRouteIds) {
            //此路径下的所有地址
            List<AddressModel> addresses = Arrays.stream(this.routes).filter(p -> p.ServiceDescriptor.Id == deletedRouteId).map(p -> p.Address).findFirst().orElse(new ArrayList<>());

            //如果地址包含当前服务，则删除
            if (addresses.contains(hostAddr)) {
                client.deleteKVValue(String.format("%s%s", configInfo.RoutePath, deletedRouteId));
            }
        }
    }

    @Override
    protected void SetRoutesDescriptorAsync(Collection<ServiceRouteDescriptor> routes) throws UnsupportedEncodingException {
        ConsulClient client = consulClientProvider.getClient();
        for (ServiceRouteDescriptor serviceRoute : routes) {
            byte[] nodeData = serializer.Serialize(serviceRoute, ServiceRouteDescriptor.class);
            // The key is RoutePath followed by the service id, the same form that GetRoutes reads
            // and ChildrenChange matches against.
            client.setKVBinaryValue(String.format("%s%s", configInfo.RoutePath, serviceRoute.ServiceDescriptor.Id), nodeData);
        }
    }

    @Override
    public void RemoveAddressAsync(Collection<AddressModel> address) throws IOException, InterruptedException {
        // Returns the cached route objects when the cache is filled, so the address reassignment
        // below changes the cached routes as well.
        Collection<ServiceRoute> routes = GetRoutesAsync();

        for (ServiceRoute route : routes) {
            // Keeps only the addresses not equal to any removed address, in their original order.
            route.Address = getDifferenceSet(route.Address, address.stream().collect(Collectors.toList()));
        }
        // Unlike SetRoutesAsync, this path takes no lock and deletes no stale keys.
        super.SetRoutesAsync(routes);
    }

    @Override
    public void ClearAsync() {
        ConsulClient client = consulClientProvider.getClient();
        // A prefix query returns every key stored under the route path; the value is null when
        // none exist, hence the check below.
        Response<List<GetValue>> queryResult = client.getKVValues(configInfo.RoutePath);
        List<GetValue> response = queryResult.getValue();
        if (response != null) {
            for (GetValue result : response) {
                client.deleteKVValue(result.getKey());
            }
        }
    }

    private ConsulClient GetConsulClient() {
        return consulClientProvider.getClient();
    }

    /**
     * 进入路由数据。
     */
    private void EnterRoutes() throws UnsupportedEncodingException {
        // An empty array, stored when the route node is missing, does not count as loaded, so
        // later GetRoutesAsync calls try Consul again.
        if (routes != null && routes.length > 0)
            return;

        Action<String[]> action = null;
        ConsulClient client = GetConsulClient();

        // Without children monitoring, action stays null and no initial snapshot is handed to any
        // watcher.
        if (configInfo.EnableChildrenMonitor) {
            ChildrenMonitorWatcher watcher = new ChildrenMonitorWatcher(
                    this::GetConsulClient,
                    manager,
                    configInfo.RoutePath,
                    (oldChildrens, newChildrens) -> {
                        // Exceptions from the callbacks are printed and swallowed; a failed
                        // conversion hands null back to the watcher.
                        try {
                            ChildrenChange(oldChildrens, newChildrens);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    },
                    (String[] result) -> {
                        try {
                            return convertPaths(result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return null;
                    });

            // Hands the initial snapshot to the watcher so its first change notification has a
            // baseline to diff against.
            action = currentData -> watcher.SetCurrentData(currentData);
        }

        List<String> response = client.getKVKeysOnly(configInfo.RoutePath).getValue();

        if (response != null && response.size() > 0) {
            String[] result = ConsulClientExtensions.getChildrenAsync(client, configInfo.RoutePath);
            Response<List<String>> keys = client.getKVKeysOnly(configInfo.RoutePath);
            if (action != null)
                action.invoke(Arrays.stream(convertPaths(result)).map(key -> configInfo.RoutePath + key).toArray(String[]::new));
            // Each listed key is read individually, and each read registers its own node watcher
            // through getRoute.
            routes = GetRoutes(keys.getValue());
        } else {
            logger.warn(String.format("无法获取路由信息，因为节点：%s，不存在。", configInfo.RoutePath));
            // Empty cache rather than null, so later array streams over routes still work.
            routes = new ServiceRoute[0];
        }
    }

    /**
     * Keys whose value is missing or cannot be read produce null and are dropped, so the result
     * may be shorter than the key list; order follows the keys.
     */
    private ServiceRoute[] GetRoutes(List<String> childrens) throws UnsupportedEncodingException {
        List<ServiceRoute> routes = new ArrayList<>();
        for (String children : childrens) {
            logger.debug(String.format("准备从节点：%s中获取路由信息。", children));
            ServiceRoute route = getRoute(children);
            if (route != null)
                routes.add(route);
        }
        return routes.toArray(new ServiceRoute[routes.size()]);
    }

    /**
     * Turns serialized route strings into service ids, dropping entries whose route or id is null
     * or empty.
     */
    private String[] convertPaths(String[] datas) throws UnsupportedEncodingException {
        List<String> paths = new ArrayList<>();
        for (String data : datas) {
            ServiceRoute result = GetRouteData(data);
            String serviceId = result == null ? null : result.ServiceDescriptor.Id;
            if (serviceId != null && !"".equals(serviceId))
                paths.add(serviceId);
        }
        return paths.toArray(new String[paths.size()]);
    }

    private ServiceRoute getRoute(String path) throws UnsupportedEncodingException {
        ServiceRoute result = null;
        ConsulClient client = GetConsulClient();
        // The watcher is created before the key is read, so a key that currently has no data is
        // still watched; its whitelist check uses the text after the last slash, e.g. "routes/abc"
        // gives "abc".
        NodeMonitorWatcher watcher = new NodeMonitorWatcher(
                this::GetConsulClient,
                manager,
                path,
                (oldData, newData) -> {
                    try {
                        nodeChange(oldData, newData);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }, (String tmpPath) -> {
            int index = tmpPath.lastIndexOf("/");
            return serviceHeartbeatManager.existsWhitelist(tmpPath.substring(index + 1));
        });
        Response<List<String>> queryResult = client.getKVKeysOnly(path);
        if (queryResult.getValue() != null) {

            byte[] data = ConsulClientExtensions.getDataAsync(client, path);
            if (data != null) {
                // Seeds the watcher with the data just read, so only later changes trigger
                // nodeChange.
                watcher.setCurrentData(data);
                result = GetRoute(data);
            }
        }
        return result;
    }

    /**
     * 节点改变时触发。
     *
     * @param oldData 原有数据。
     * @param newData 当前数据。
     */
    private void nodeChange(byte[] oldData, byte[] newData) throws UnsupportedEncodingException {
        // Identical bytes mean the notification carries no change, so no event is raised.
        if (dataEquals(oldData, newData))
            return;

        ServiceRoute newRoute = GetRoute(newData);
        // The old route is read before the cache is replaced, for the event; it is null when the
        // service id is not in the snapshot.
        ServiceRoute oldRoute = Arrays.stream(routes).filter(i -> Objects.equals(i.ServiceDescriptor.Id, newRoute.ServiceDescriptor.Id)).findFirst().orElse(null);
        //路由项改变。
        synchronized (this) {
            // Copy-on-write: a new array without the old entry plus the new route replaces the
            // reference, so readers holding the previous array are unaffected; the changed route
            // moves to the end.
            routes = ArrayUtils.addAll(
                    Arrays.stream(routes).filter(i -> !Objects.equals(i.ServiceDescriptor.Id, newRoute.ServiceDescriptor.Id)).toArray(ServiceRoute[]::new),
                    new ServiceRoute[]{newRoute});
        }
        //触发路由更新事件。
        OnChanged(new ServiceRouteChangedEventArgs(newRoute, oldRoute));
    }

    /**
     * Byte-by-byte comparison with the same result as Arrays.equals for two non-null arrays;
     * different lengths return false at once.
     */
    private static Boolean dataEquals(final byte[] data1, final byte[] data2) {
        if (data1.length != data2.length)
            return false;
        for (int i = 0; i < data1.length; i++) {
            byte b1 = data1[i];
            byte b2 = data2[i];
            if (b1 != b2)
                return false;
        }
        return true;
    }

    /**
     * 获取服务路由。
     *
     * @param data 节点数据。
     * @return 服务路由。
     */
    private ServiceRoute GetRoute(byte[] data) throws UnsupportedEncodingException {
        // A null result is skipped by GetRoutes, so the key does not enter the cache.
        if (data == null)
            return null;

        logger.debug(String.format("准备转换服务路由，配置内容：%s。", new String(data, StandardCharsets.UTF_8)));

        ServiceRouteDescriptor descriptor = serializer.Deserialize(data, ServiceRouteDescriptor.class);
        // Only the first route the factory creates is kept; get() throws NoSuchElementException if
        // the factory returns none.
        return serviceRouteFactory.CreateServiceRoutesAsync(Arrays.asList(descriptor)).stream().findFirst().get();
    }

    /**
     * 获取服务路由。
     *
     * @param data 节点数据。
     * @return 服务路由。
     */
    private ServiceRoute GetRouteData(String data) throws UnsupportedEncodingException {
        if (data == null)
            return null;
        ServiceRouteDescriptor descriptor = stringSerializer.Deserialize(data, ServiceRouteDescriptor.class);
        List<ServiceRouteDescriptor> routes = new ArrayList<>();
        routes.add(descriptor);
        // Same conversion as GetRoute, but it starts from a string and uses stringSerializer.
        return serviceRouteFactory.CreateServiceRoutesAsync(routes).stream().findFirst().get();
    }


    /**
     * 子节点数据发生变更。
     */
    private void ChildrenChange(String[] oldChildrens, String[] newChildrens) throws UnsupportedEncodingException {
        logger.debug(String.format("最新的节点信息：%s", String.join(",", newChildrens)));
        logger.debug(String.format("旧的节点信息：%s", String.join(",", oldChildrens)));
        // Example: old [p/a,p/b] and new [p/b,p/c] give deleted [p/a] and created [p/c], where p
        // is RoutePath.
        String[] deletedChildrens = ListUtils.getDifferenceSet(oldChildrens, newChildrens);
        String[] createdChildrens = ListUtils.getDifferenceSet(newChildrens, oldChildrens);
        logger.debug(String.format("需要被删除的路由节点：%s", String.join(",", deletedChildrens)));
        logger.debug(String.format("需要被添加的路由节点：%s", String.join(",", createdChildrens)));
        // Loading the created keys also registers node watchers on them through getRoute.
        ServiceRoute[] newRoutes = GetRoutes(Arrays.asList(createdChildrens));
        // The removed routes are captured before the cache is replaced, so the remove events still
        // carry them.
        ServiceRoute[] deletedRoutes = Arrays.stream(routes).filter(i -> Arrays.asList(deletedChildrens).contains((String.format("%s%s", configInfo.RoutePath, i.ServiceDescriptor.Id)))).toArray(ServiceRoute[]::new);
        synchronized (this) {
            routes = ArrayUtils.addAll(Arrays.stream(routes).filter(i -> !Arrays.asList(deletedChildrens).contains((String.format("%s%s", configInfo.RoutePath, i.ServiceDescriptor.Id)))).toArray(ServiceRoute[]::new), newRoutes);
        }


        //触发删除事件。
        OnRemoved(Arrays.stream(deletedRoutes).map(route -> new ServiceRouteEventArgs(route)).toArray(ServiceRouteEventArgs[]::new));

        //触发添加事件。
        OnCreated(Arrays.stream(newRoutes).map(route -> new ServiceRouteEventArgs(route)).toArray(ServiceRouteEventArgs[]::new));
        logger.info("路由数据更新成功。");
    }

    /**
     * 获取两个集合的差集
     **/
    public static <T> List<T> getDifferenceSet(List<T> n, List<T> m) {
        Set<T> set = new HashSet<>(m);
        List<T> result = new ArrayList<>();
        for (T t : n) {
            if (!set.stream().anyMatch(p -> p.equals(t)))
                result.add(t);
        }
        return result;
    }
}
