/*
 * Keeps a local cache of service routes stored as child nodes under the configured ZooKeeper route
 * path, and creates, merges and deletes those nodes. The constructor fills the cache through
 * enterRoutes, which puts a children watcher on the route path that calls ChildrenChange. Each
 * node read through getRoute gets a data watcher that calls nodeChange. Both callbacks swap in a
 * new routes array under a lock on this object and raise the base class's removed, created or
 * changed events. Each child node is named by a service Id and holds a serialized
 * ServiceRouteDescriptor.
 */
package com.dorsaza.core.zookeeper;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteFactory;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.routing.ServiceRouteDescriptor;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteChangedEventArgs;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteManagerBase;
import com.dorsaza.core.cplatform.serialization.ISerializer;
import com.dorsaza.core.cplatform.utilities.ListUtils;
import com.dorsaza.core.cplatform.utilities.NetUtils;
import com.dorsaza.core.zookeeper.configurations.ConfigInfo;
import com.dorsaza.core.zookeeper.internal.IZookeeperClientProvider;
import com.dorsaza.core.zookeeper.watcherProvider.ChildrenMonitorWatcher;
import com.dorsaza.core.zookeeper.watcherProvider.NodeMonitorWatcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import lombok.val;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperServiceRouteManager extends ServiceRouteManagerBase {
    @Inject
    public ISerializer<byte[]> serializer;

    @Inject
    public ISerializer<String> stringSerializer;

    /**
     * Read once when the instance is built, so AppConfig.ConfigInfo must already be set before the
     * injector creates this manager; ZookeeperModule.GetConfigInfo sets it when options are
     * present.
     */
    private ConfigInfo configInfo = AppConfig.ConfigInfo;

    /**
     * Cached routes, replaced by a new array on every change rather than edited in place. Null or
     * empty means not loaded, and enterRoutes then queries ZooKeeper again.
     */
    private ServiceRoute[] routes;

    @Inject
    public IServiceRouteFactory serviceRouteFactory;

    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperServiceRouteManager.class);


    @Inject
    private IZookeeperClientProvider zookeeperClientProvider;


    /**
     * 构造函数
     *
     * @param serializer             序列化实现。
     * @param stringSerializer       字符串序列化实现。
     * @param serviceRouteFactory    服务路由工厂。
     * @param zookeeperClientProvider zookeeper客户端提供程序。
     * @throws InterruptedException 发生异常时。
     * @throws IOException
     */
    @Inject
    public ZooKeeperServiceRouteManager(ISerializer<byte[]> serializer, ISerializer<String> stringSerializer, IServiceRouteFactory serviceRouteFactory, IZookeeperClientProvider zookeeperClientProvider) throws InterruptedException, IOException {
        this.serializer = serializer;
        this.stringSerializer = stringSerializer;
        this.serviceRouteFactory = serviceRouteFactory;
        this.zookeeperClientProvider = zookeeperClientProvider;
        // Loads the cache during construction, so creating the manager waits on the client's
        // semaphore and can throw the declared exceptions.
        enterRoutes();
    }

    /**
     * 进入路由数据。
     *
     * @throws InterruptedException 发生异常时
     */
    private void enterRoutes() throws InterruptedException, IOException {
        try {
            // A non-empty cache is left to the watchers to keep current. An empty one is reloaded
            // on every call, so a route path with no children is queried again on each
            // GetRoutesAsync.
            if (this.routes != null && this.routes.length > 0) {
                return;
            }

            val zooKeeper = this.GetZooKeeper();
            // Taking a permit and returning it at once makes this thread wait until the provider's
            // semaphore has one free, without keeping it.
            zooKeeper.getValue0().acquire();
            zooKeeper.getValue0().release();
            //注册监视者。
            val watcher = new ChildrenMonitorWatcher(
                    this::GetZooKeeper,
                    this.configInfo.RoutePath,
                    (oldChildrens, newChildrens) -> {
                        try {
                            this.ChildrenChange(oldChildrens, newChildrens);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    });

            //如果当前节点不存在则返回空
            if (zooKeeper.getValue1().exists(this.configInfo.RoutePath, watcher) != null) {
                //获取路由节点中的服务Id；
                val result = zooKeeper.getValue1().getChildren(this.configInfo.RoutePath, watcher);

                //转换成服务路由。
                var childrens = result.toArray(new String[]{});
                // Gives the watcher the starting child list, so its later callback can pass
                // ChildrenChange both the old and the new lists to compare.
                watcher.SetCurrentData(childrens);

                //缓存所有路由。
                this.routes = getRoutes(Arrays.asList(childrens));
            } else {
                logger.warn(String.format("无法获取路由信息，因为节点：%s，不存在。", this.configInfo.RoutePath));
                this.routes = new ServiceRoute[]{};
            }
        } catch (KeeperException e) {
            // Any ZooKeeper error while reading is treated like a missing path: the cache becomes
            // empty and the next call retries.
            logger.warn(String.format("无法获取路由信息，因为节点：%s，不存在。", this.configInfo.RoutePath));
            this.routes = new ServiceRoute[]{};
        }
    }

    private ServiceRoute[] getRoutes(List<String> childrens) throws InterruptedException, IOException {
        // Joins parent and child with exactly one slash, so "/r" and "/r/" both give "/r/a" for
        // child "a".
        val rootPath = this.configInfo.RoutePath.endsWith("/") ? configInfo.RoutePath : this.configInfo.RoutePath + "/";

        List<ServiceRoute> routes = new ArrayList<>();
        for (val children : childrens) {
            logger.debug(String.format("准备从节点：%s中获取路由信息。", children));
            val nodePath = String.format("%s%s", rootPath, children);
            ServiceRoute route = this.getRoute(nodePath);
            // Children that vanished or could not be read yield null and are left out, so the
            // result can be shorter than the input list.
            if (route != null) {
                routes.add(route);
            }
        }

        return routes.toArray(new ServiceRoute[routes.size()]);
    }

    private ServiceRoute getRoute(String path) throws IOException, InterruptedException {

        try {
            ServiceRoute result = null;
            val zooKeeper = GetZooKeeper();
            //注册监视者。
            val watcher = new NodeMonitorWatcher(this::GetZooKeeper,
                    path, (oldData, newData) -> {
                try {
                    this.nodeChange(oldData, newData);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            });

            // The existence check sets no watch; only getData registers the watcher. Each call of
            // this method creates a new watcher object, so every read of a node registers another
            // one.
            if (zooKeeper.getValue1().exists(path, false) != null) {
                byte[] data = zooKeeper.getValue1().getData(path, watcher, new Stat());

                watcher.SetCurrentData(data);

                result = getRoute(data);
            }

            return result;
        } catch (KeeperException e) {
            return null;
        }
    }

    private ServiceRoute getRoute(byte[] data) throws UnsupportedEncodingException {
        if (data == null) {
            return null;
        }
        logger.debug(String.format("准备转换服务路由，配置内容：%s。", new String(data, StandardCharsets.UTF_8)));
        val descriptor = this.serializer.Deserialize(data,
                ServiceRouteDescriptor.class);


        // Only the first route the factory builds from the single descriptor is kept.
        return this.serviceRouteFactory.CreateServiceRoutesAsync(Arrays.asList(descriptor)).stream().findFirst().get();
    }

    private void nodeChange(byte[] oldData, byte[] newData) throws UnsupportedEncodingException {
        // Identical bytes mean nothing really changed, so the cache and the listeners are left
        // alone.
        if (dataEquals(oldData, newData)) {
            return;
        }

        val newRoute = getRoute(newData);
        // Looked up before the swap below, because the swap drops the entry with this Id.
        val oldRoute = Arrays.stream(this.routes).filter(i -> Objects.equals(i.ServiceDescriptor.Id, newRoute.ServiceDescriptor.Id)).findFirst().orElse(null);

        //更新本地路由缓存。
        synchronized (this) {
            // Drops any route with the new route's Id and appends the new one. For example, cache
            // [A, B] with B changed to B' becomes [A, B'], and an unseen Id simply grows the
            // cache.
            this.routes = ArrayUtils.addAll(Arrays.stream(this.routes).filter(i -> !Objects.equals(i.ServiceDescriptor.Id, newRoute.ServiceDescriptor.Id)).toArray(ServiceRoute[]::new), newRoute);
        }

        // oldRoute is null when no cached route had this Id.
        this.OnChanged(new ServiceRouteChangedEventArgs(newRoute, oldRoute));

    }

    private static Boolean dataEquals(byte[] data1, byte[] data2) {
        // Plain byte-by-byte equality: {1,2} against {1,2} is true, {1,2} against {1,3} fails at
        // index 1, and arrays of different lengths are unequal without being scanned.
        if (data1.length != data2.length) {
            return false;
        }

        for (int i = 0; i < data1.length; i++) {
            byte b1 = data1[i];
            byte b2 = data2[i];
            if (b1 != b2) {
                return false;
            }
        }

        return true;
    }

    /**
     * 服务路由节点改变。
     *
     * @param oldChildrens 旧的路由集合。
     * @param newChildrens 新的路由集合。
     * @throws InterruptedException  发生异常时。
     * @throws IOException 发生异常时。
     */
    public void ChildrenChange(String[] oldChildrens, String[] newChildrens) throws InterruptedException, IOException {
        logger.debug(String.format("最新的节点信息：%s", String.join(",", newChildrens)));
        logger.debug(String.format("旧的节点信息：%s", String.join(",", oldChildrens)));
        //得到被删除的节点。
        String[] deletedChildrens = ListUtils.getDifferenceSet(oldChildrens, newChildrens);
        //得到新增的节点。
        String[] createdChildrens = ListUtils.getDifferenceSet(newChildrens, oldChildrens);

        logger.debug(String.format("需要被删除的路由节点：%s", String.join(",", deletedChildrens)));
        logger.debug(String.format("需要被添加的路由节点：%s", String.join(",", createdChildrens)));

        //获取新增的路由。
        val newRoutes = this.getRoutes(Arrays.asList(createdChildrens));
        //计算出删除的路由（子节点名就是服务Id），在更新缓存之前。
        val deletedRoutes = Arrays.stream(this.routes).filter(i -> Arrays.asList(deletedChildrens).contains(i.ServiceDescriptor.Id)).toArray(ServiceRoute[]::new);
        //更新本地路由缓存。
        synchronized (this) {
            // Keeps only cached routes whose Id is not a deleted child name, then appends the
            // newly read routes.
            this.routes = ArrayUtils.addAll(
                    Arrays.stream(this.routes).filter(i -> !Arrays.asList(deletedChildrens).contains(i.ServiceDescriptor.Id)).toArray(ServiceRoute[]::new),
                    newRoutes);
        }
        //通知删除。
        this.OnRemoved(Arrays.stream(deletedRoutes).map(route -> new ServiceRouteEventArgs(route)).toArray(ServiceRouteEventArgs[]::new));
        // Removals are announced before creations.
        this.OnCreated(Arrays.stream(newRoutes).map(route -> new ServiceRouteEventArgs(route)).toArray(ServiceRouteEventArgs[]::new));
        logger.info("路由数据更新成功。");
    }


    /**
     * The provider hands back its semaphore together with the client. enterRoutes and
     * CreateSubdirectory wait on the semaphore before using the client.
     */
    private Pair<Semaphore, ZooKeeper> GetZooKeeper() throws IOException {
        return zookeeperClientProvider.getZooKeeper();
    }

    @Override
    public Collection <ServiceRoute> GetRoutesAsync() throws IOException, InterruptedException {
        // Loads the cache first if it is still empty.
        this.enterRoutes();
        // The array is copied, so callers cannot replace entries in the cache. The route objects
        // are still the cached ones, so the address edits in RemoveAddressAsync land on them.
        return Arrays.asList(routes.clone());
    }

    @Override
    protected void SetRoutesDescriptorAsync(Collection<ServiceRouteDescriptor> routes) throws IOException, InterruptedException {
        try {
            logger.info("准备添加服务路由。");

            val zooKeeper = this.zookeeperClientProvider.getZooKeeper();
            //创建路径。
            this.CreateSubdirectory(zooKeeper, this.configInfo.RoutePath);
            val path = this.configInfo.RoutePath.endsWith("/") ? this.configInfo.RoutePath : this.configInfo.RoutePath + "/";
            for (val serviceRoute : routes) {
                val nodePath = String.format("%s%s", path, serviceRoute.ServiceDescriptor.Id);
                val nodeData = this.serializer.Serialize(serviceRoute);
                if (zooKeeper.getValue1().exists(nodePath, false) == null) {
                    logger.debug(String.format("节点：%s不存在将进行创建。", nodePath));
                    // Persistent nodes with an open ACL, so they outlive this client's session.
                    zooKeeper.getValue1().create(nodePath, nodeData, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } else {
                    logger.debug(String.format("将更新节点：%s的数据。", nodePath));
                    var onlineData = zooKeeper.getValue1().getData(nodePath, false, new Stat());
                    // Writes only when the bytes differ, so registering identical routes again
                    // fires no data watches. Version -1 overwrites whatever version is stored.
                    if (!dataEquals(nodeData, onlineData)) {
                        zooKeeper.getValue1().setData(nodePath, nodeData, -1);
                    }
                }
            }

            logger.info("服务路由添加成功。");

        } catch (KeeperException e) {
            // The first ZooKeeper error ends the loop, so later descriptors are not written, and
            // the error is logged rather than thrown.
            logger.error(e.getMessage());
        }

    }

    private void CreateSubdirectory(Pair<Semaphore, ZooKeeper> zooKeeper, String path) throws InterruptedException {
        try {
            // Waits for the provider's semaphore in the same way as enterRoutes.
            zooKeeper.getValue0().acquire();
            zooKeeper.getValue0().release();

            if (zooKeeper.getValue1().exists(path, false) != null) {
                return;
            }

            logger.info(String.format("节点%s不存在，将进行创建。", path));
            // Builds each prefix in turn. For example, "/a/b" splits into "", "a" and "b"; the
            // empty first segment is skipped, then "/a" and "/a/b" are created with no data if
            // they are missing.
            val childrens = path.split("/");
            var nodePath = "";
            for (val children : childrens) {
                if (children.isEmpty())
                    continue;
                nodePath += "/" + children;

                if (zooKeeper.getValue1().exists(nodePath, false) == null) {
                    try {
                        zooKeeper.getValue1().create(nodePath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                    } catch (KeeperException.NodeExistsException e) {
                        // 另一个线程或主机刚刚创建了它
                    }
                }
            }
        } catch (KeeperException e) {
            logger.info(e.getMessage());
        }

    }


    /**
     * 移除服务地址。
     *
     * @param address 服务地址模型。
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public void RemoveAddressAsync(Collection<AddressModel> address) throws IOException, InterruptedException {
        val routes = GetRoutesAsync();
        for (val serviceRoute : routes) {
            // Each route keeps its addresses minus the given ones. A route left with no address is
            // still passed on.
            serviceRoute.Address = ListUtils.getDifferenceSet(serviceRoute.Address, address.stream().collect(Collectors.toList()));
        }
        // Calls the base class directly, so the address merge in this class's SetRoutesAsync is
        // not applied to removals.
        super.SetRoutesAsync(routes);
    }

    /**
     * 设置新的路由Async
     *
     * @param routes 新的服务路由。
     */

    @Override
    public void SetRoutesAsync(Collection<ServiceRoute> routes) throws IOException, InterruptedException {
        // Used by removeExceptRoutesAsync to delete only routes that list this host.
        AddressModel hostAddr = NetUtils.GetHostAddress();
        // Reads the stored nodes for the incoming Ids rather than the cache. Ids that have no node
        // are absent from the result.
        val serviceRoutes = getRoutes(routes.stream().map(p -> p.ServiceDescriptor.Id).collect(Collectors.toList()));
        for (val serviceRoute : routes) {
            val storedRoute = Arrays.stream(serviceRoutes).filter(p -> Objects.equals(p.ServiceDescriptor.Id, serviceRoute.ServiceDescriptor.Id)).findFirst().orElse(null);
            // An incoming route with no stored node keeps its own address list unchanged.
            if (storedRoute == null)
                continue;
            val add = ListUtils.getDifferenceSet(serviceRoute.Address, storedRoute.Address);
            // Union of the stored addresses and the incoming ones not yet stored.
            AddressModel[] addresses = ArrayUtils.addAll(storedRoute.Address.toArray(new AddressModel[]{}), add.toArray(new AddressModel[]{}));
            for (val address : serviceRoute.Address) {
                // Each incoming address removes the first entry with the same ToString text and is
                // then appended, so incoming objects win over stored equivalents. For example,
                // stored [X, Y] with incoming [Z] ends as [X, Y, Z].
                addresses = ArrayUtils.removeElements(addresses, Arrays.stream(addresses).filter(p -> p.ToString().equals(address.ToString())).findFirst().orElse(null));
                addresses = ArrayUtils.add(addresses, address);
            }
            serviceRoute.Address = Arrays.asList(addresses.clone());
        }
        // Must run while this.routes still holds the previous set, because it compares the cache
        // against the incoming Ids.
        this.removeExceptRoutesAsync(routes, hostAddr);
        super.SetRoutesAsync(routes);
    }

    /**
     * 移除两次设置之间例外的路由
     *
     * @param routes   路由信息
     * @param hostAddr 当前服务器地址
     */
    private void removeExceptRoutesAsync(Collection<ServiceRoute> routes, AddressModel hostAddr) throws IOException, InterruptedException {

        try {
            var path = this.configInfo.RoutePath;
            path = path.endsWith("/") ? path : path + "/";
            val zooKeeper = this.zookeeperClientProvider.getZooKeeper();

            val oldRouteIds = Arrays.stream(this.routes).map(i -> i.ServiceDescriptor.Id).toArray(String[]::new);

            val newRouteIds = routes.stream().map(i -> i.ServiceDescriptor.Id).toArray(String[]::new);

            // Ids that are cached but absent from the new set.
            val deletedRouteIds = ListUtils.getDifferenceSet(oldRouteIds, newRouteIds);
            for (val deletedRouteId : deletedRouteIds) {
                val addresses = Arrays.stream(this.routes).filter(p -> Objects.equals(p.ServiceDescriptor.Id, deletedRouteId)).map(p -> p.Address).findFirst().orElse(null);
                // A route is deleted only when its cached addresses include this host, so routes
                // listed only by other hosts stay. The deletion reaches the cache later through
                // the children watcher.
                if (addresses.contains(hostAddr))
                    zooKeeper.getValue1().delete(String.format("%s%s", path, deletedRouteId), -1);
            }
        } catch (KeeperException e) {
            logger.error(e.getMessage());
        }
    }


    /**
     * 清空所有路由Async
     */
    @Override
    public  void ClearAsync() throws IOException, InterruptedException {

        try {
            logger.info("准备清空所有路由配置。");

            val zooKeeper = this.zookeeperClientProvider.getZooKeeper();
            val path = this.configInfo.RoutePath;
            // An absolute path's first segment is empty; the top node itself is kept.
            var childrens = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
            // Walks upward from the full path. For "/a/b/c" it clears and deletes "/a/b/c", then
            // "/a/b", and stops with "/a" left.
            while (childrens.length > 1) {
                String nodePath = "/" + String.join("/", childrens);
                if (zooKeeper.getValue1().exists(nodePath, false) != null) {
                    var result = zooKeeper.getValue1().getChildren(nodePath, false);
                    // Only one level is deleted. A child that has children of its own raises a
                    // KeeperException, and the outer catch then ends the walk.
                    for (val child : result) {
                        val childPath = String.format("%s/%s", nodePath, child);
                        logger.debug(String.format("准备删除：%s。", childPath));
                        try {
                            zooKeeper.getValue1().delete(childPath, -1);
                        } catch (KeeperException.NoNodeException e) {
                            // 另一个线程或主机刚刚删除了它
                        }
                    }
                }
                logger.debug(String.format("准备删除：%s。", nodePath));
                // If nodePath was missing, this throws NoNodeException, which the outer catch
                // logs, ending the walk.
                zooKeeper.getValue1().delete(nodePath, -1);
                // Drops the last segment to move up to the parent.
                childrens = Arrays.stream(childrens).limit(childrens.length - 1).toArray(String[]::new);
            }
            logger.info("路由配置清空完成。");
        } catch (KeeperException e) {
            logger.error(e.getMessage());
        }
    }
}
