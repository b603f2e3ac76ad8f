/*
 * Keeps an in-memory array of service command descriptors that mirrors the child nodes of the
 * configured command path in ZooKeeper, where each child is named by a ServiceId and holds the
 * serialized descriptor. The constructor loads the array and subscribes to route-removal events. A
 * children watcher and a per-node data watcher then keep the array current and raise the base
 * class's created, removed and changed events. SetServiceCommandsAsync writes nodes, ClearAsync
 * deletes them, and ServiceRouteManager_Removed deletes the node of a removed route's service.
 * Every ZooKeeper access first obtains a semaphore/client pair from the provider.
 */
package com.dorsaza.core.zookeeper;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.serialization.ISerializer;
import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandChangedEventArgs;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandEventArgs;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandManagerBase;
import com.dorsaza.core.cplatform.utilities.ListUtils;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zookeeper服务命令信息管理
 */
public class ZookeeperServiceCommandManager extends ServiceCommandManagerBase {
    /**
     * Read once when the object is created; supplies CommandPath, RoutePath and ReloadOnChange to
     * every method below.
     */
    private ConfigInfo configInfo = AppConfig.ConfigInfo;

    /**
     * 获取或设置二进制数据序列化器接口依赖注入
     */
    @Inject
    private ISerializer<byte[]> serializer ;
    /**
     获取或设置字符串（string）数据序列化器接口依赖注入
     */
    @Inject
    public ISerializer<String> stringSerializer ;

    /**
     * Cache of loaded commands: null until the first load. It is replaced as a whole array, never
     * edited in place, and the watcher callbacks do that replacement under synchronized(this).
     */
    private ServiceCommandDescriptor[] serviceCommands ;

    @Inject
    private IServiceRouteManager serviceRouteManager ;
    /**
     * Returns a pair whose semaphore is acquired and released before use, acting as a gate, and
     * whose ZooKeeper client does the reads and writes.
     */
    @Inject
    private IZookeeperClientProvider zookeeperClientProvider ;

    private final static Logger logger = LoggerFactory.getLogger(ZookeeperServiceCommandManager.class);

    /**
     * Zookeeper服务命令信息管理初始化
     * @param serializer  二进制数据序列化器接口依赖注入
     * @param stringSerializer 字符串（string）数据序列化器接口依赖注入
     * @param serviceRouteManager  路由管理依赖注入
     * @param zookeeperClientProvider zk连接对象提供程序依赖注入
     * @throws InterruptedException
     * @throws IOException
     * @throws KeeperException
     */
    @Inject
    public ZookeeperServiceCommandManager(ISerializer<byte[]> serializer, ISerializer<String> stringSerializer,
                                          IServiceRouteManager serviceRouteManager, IZookeeperClientProvider zookeeperClientProvider) throws InterruptedException, IOException, KeeperException {
        // The fields must be assigned before EnterServiceCommands runs, because loading uses the
        // provider and the serializer.
        this.serializer = serializer ;
        this.stringSerializer = stringSerializer ;
        this.serviceRouteManager = serviceRouteManager ;
        this.zookeeperClientProvider = zookeeperClientProvider ;

        //进入服务命令
        EnterServiceCommands();

        //路由管理器移除事件
        IServiceRouteManager.Removed.addListener(this, "ServiceRouteManager_Removed", ServiceRouteEventArgs.class) ;

    }

    /**
     * Loads the cache lazily; a KeeperException leaves it empty, so the next caller retries the
     * whole read.
     */
    private void EnterServiceCommands() throws IOException, InterruptedException {
        //如果已经存在服务命令数据，则直接返回
        try {
            // Null and empty both count as not loaded, so an empty command path sends every
            // GetServiceCommandsAsync call back to ZooKeeper.
            if (serviceCommands != null && serviceCommands.length > 0)
                return;

            //连接Zookeeper服务器
            Pair<Semaphore, ZooKeeper> zooKeeper = GetZooKeeper();

            // Blocks until a permit is available and returns it at once, so no permit is held
            // across the reads below.
            zooKeeper.getValue0().acquire();

            zooKeeper.getValue0().release();

            //使用监视器获取子节点更新操作
            ChildrenMonitorWatcher watcher = new ChildrenMonitorWatcher(() -> GetZooKeeper(), configInfo.CommandPath,
                    (oldChildrens, newChildrens) -> {
                        // Exceptions from the callback are printed and swallowed, leaving the
                        // cache as it was before the change.
                        try {
                            ChildrenChange(oldChildrens, newChildrens);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (KeeperException e) {
                            e.printStackTrace();
                        }
                    });

            //如果服务命令节点存在
            if (zooKeeper.getValue1().exists(configInfo.CommandPath, watcher) != null) {
                //获取zookeeper服务命令信息
                List<String> result = zooKeeper.getValue1().getChildren(configInfo.CommandPath, watcher);

                // Converted to an array because SetCurrentData and ChildrenChange work on
                // String[].
                String[] childrens = result.toArray(new String[]{});

                //设置初始化数据
                watcher.SetCurrentData(childrens);

                // Each child name is read as a node under CommandPath, which also installs a data
                // watcher on that node.
                serviceCommands = getServiceCommands(Arrays.asList(childrens));
            } else {
                logger.warn(String.format("无法获取路由信息，因为节点：%s，不存在。", configInfo.RoutePath));
                // An empty array still counts as not loaded, so the next call checks the path
                // again.
                serviceCommands = new ServiceCommandDescriptor[]{};
            }
        } catch (KeeperException ex) {
            logger.error(ex.getMessage());
            //读取失败时保持为空，下次调用会重新读取
            serviceCommands = new ServiceCommandDescriptor[]{};
        }
    }

    /**
     * 连接Zookeeper服务器
     * @return
     * @throws IOException
     */
    private Pair<Semaphore, ZooKeeper> GetZooKeeper() throws IOException {
        // Asked anew on each call so watchers, given this as a supplier, use whatever client the
        // provider currently returns.
        return zookeeperClientProvider.getZooKeeper();
    }

    /**
     *获取服务命令
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    public Collection<ServiceCommandDescriptor> GetServiceCommandsAsync() throws IOException, InterruptedException {
        //进入服务命令
        EnterServiceCommands();
        // The clone keeps callers from writing into the cached array; the list returned is
        // fixed-size.
        return Arrays.asList(serviceCommands.clone());
    }

    /**
     * 设置服务命令
     * @param commands
     * @throws InterruptedException
     * @throws IOException
     */
    @Override
    public void SetServiceCommandsAsync(Collection<ServiceCommandDescriptor> commands) throws InterruptedException, IOException {
        try {
            logger.info("准备添加服务命令。");

            //连接Zookeeper服务器
            Pair<Semaphore, ZooKeeper> zooKeeper = zookeeperClientProvider.getZooKeeper();

            //不存在则继续创建order子目录
            CreateSubdirectory(zooKeeper, configInfo.CommandPath);

            // Example: "/a/commands" becomes "/a/commands/", so ServiceId "s1" is stored at
            // "/a/commands/s1".
            String path = configInfo.CommandPath;

            //如果服务路径信息没以“/”结尾，则在路径后面添加“/”
            if (!path.endsWith("/"))
                path += "/";

            //遍历路由信息服务描述符
            for (ServiceCommandDescriptor serviceCommand : commands) {
                String nodePath = String.format("%s%s", path, serviceCommand.getServiceId());

                // Serialized before the existence check, so the same bytes serve both for creating
                // the node and for comparing with its current data.
                byte[] nodeData = serializer.Serialize(serviceCommand);

                //如果节点不存在
                if (zooKeeper.getValue1().exists(nodePath, false) == null) {
                    //不存在则进行创建。
                    logger.debug(String.format("节点：%s不存在将进行创建。", nodePath));

                    // Persistent node, so the command outlives the session that wrote it.
                    zooKeeper.getValue1().create(nodePath, nodeData, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                            CreateMode.PERSISTENT);
                } else {
                    //若存在则进行数据更新
                    logger.debug(String.format("将更新节点：%s的数据。", nodePath));

                    // Written only when the bytes differ, so unchanged commands do not trigger the
                    // data watchers' change events; version -1 matches any version.
                    byte[] onlineData = zooKeeper.getValue1().getData(nodePath, false, new Stat());

                    if (!dataEquals(nodeData, onlineData))
                        zooKeeper.getValue1().setData(nodePath, nodeData, -1);
                }
            }

            logger.info("服务命令添加成功。");
        }catch (KeeperException ex){
            // Logged and not rethrown; commands before the failing one stay written, and later
            // ones are skipped.
            logger.error(ex.getMessage());
        }
    }

    /**
     * 创建服务命令的子目录
     * @param zooKeeper
     * @param path
     * @throws InterruptedException
     * @throws KeeperException
     */
    private void CreateSubdirectory(Pair<Semaphore, ZooKeeper> zooKeeper, String path) throws InterruptedException, KeeperException {
        //等待一个信号量（会话过期重建客户端时没有可用的信号量），取得后立即归还
        zooKeeper.getValue0().acquire();
        zooKeeper.getValue0().release();

        //如果服务路由信息已经存在，则直接退出。
        if (zooKeeper.getValue1().exists(path, false) != null)
            return;

        // Example: "/a/b/c" splits into "", "a", "b", "c" and is created as "/a", then "/a/b",
        // then "/a/b/c".
        logger.info(String.format("节点%s不存在，将进行创建。", path));

        //拆分子目录
        String[] childrens = path.split("/");

        //后续将在这个基础上构建完整的主目录
        String nodePath = "";
        //遍历子目录，一级一级的创建，直到使用完结点
        for (String children : childrens) {
            //绝对路径拆分后的第一段为空
            if (children.isEmpty())
                continue;
            nodePath += "/" + children;

            //如果节点不存在才进行创建；另一个线程或主机刚刚创建了它也可以。
            if (zooKeeper.getValue1().exists(nodePath, false) == null) {
                try {
                    // Intermediate nodes get no data; getServiceCommand turns such null data into
                    // null.
                    zooKeeper.getValue1().create(nodePath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                }
            }
        }
    }

    /**
     * 清除服务命令配置信息。
     * @throws InterruptedException
     * @throws IOException
     */
    @Override
    public void ClearAsync() throws InterruptedException, IOException {
        try {
            logger.info("准备清空所有命令配置。");
            //连接Zookeeper服务器
            Pair<Semaphore, ZooKeeper> zooKeeper = zookeeperClientProvider.getZooKeeper();
            //服务命令路径
            String path = configInfo.CommandPath;
            //根据"/"，将服务命令路径拆分成字符串数组（绝对路径的第一段为空，跳过；顶层节点保留）
            String[] childrens = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
            // Stops at one segment, so the top-level node is kept. Example: "/a/b/c" clears and
            // deletes "/a/b/c", then "/a/b", and leaves "/a".
            while (childrens.length > 1) {
                //获取当前服务命令配置路径
                String nodePath = "/" + String.join("/", childrens);
                //如果节点存在，则删除其子节点
                if (zooKeeper.getValue1().exists(nodePath, false) != null){
                    //获取当前子路径下的节点，并进行遍历删除
                    List<String> result = zooKeeper.getValue1().getChildren(nodePath, false);
                    for (String child : result){
                        String childPath = String.format("%s/%s", nodePath, child);

                        logger.debug(String.format("准备删除：%s。", childPath));

                        //删除节点；另一个线程或主机刚刚删除了它也可以（如路由移除事件删除其命令）
                        try {
                            // Version -1 deletes whatever the current version is.
                            zooKeeper.getValue1().delete(childPath, -1);
                        } catch (KeeperException.NoNodeException e) {
                        }
                    }
                }
                logger.debug(String.format("准备删除：%s。", nodePath));

                //删除路径下的节点
                zooKeeper.getValue1().delete(nodePath, -1);
                //切割一级目录
                childrens = Arrays.stream(childrens).limit(childrens.length - 1).toArray(String[]::new);
            }

            logger.info("命令配置清空完成。");
        }catch (KeeperException ex){
            // A KeeperException, such as one from deleting a level that is absent, ends the clear
            // early and is only logged.
            logger.error(ex.getMessage());
        }
    }

    /**
     * 路由管理器移除事件
     * @param e
     * @throws IOException
     * @throws InterruptedException
     */
    private void ServiceRouteManager_Removed(ServiceRouteEventArgs e) throws IOException, InterruptedException {
        // Called through the listener registered by method name in the constructor. It deletes the
        // node named by the removed route's service descriptor Id and does not edit the cache
        // itself.
        try {
            // Normalized with a trailing "/" the same way as in SetServiceCommandsAsync, so the
            // node path matches what was written.
            String path = configInfo.CommandPath;

            //如果服务路由信息没以“/”结尾，则在路径后面添加“/”
            if (!path.endsWith("/"))
                path += "/";

            //连接Zookeeper服务器
            Pair<Semaphore, ZooKeeper> zooKeeper = zookeeperClientProvider.getZooKeeper();

            //服务命令路径
            String nodePath = String.format("%s%s", path, e.Route.ServiceDescriptor.Id);

            //如果节点存在
            if (zooKeeper.getValue1().exists(nodePath, false) != null)
                zooKeeper.getValue1().delete(nodePath, -1);

        }catch (KeeperException ex){
            // Logged only; the route removal itself is not affected.
            logger.error(ex.getMessage());
        }
    }

    /**
     * 初始化服务命令
     * @param serviceCommands
     * @throws IOException
     * @throws InterruptedException
     */
    @Override
    protected void InitServiceCommandsAsync(Collection<ServiceCommandDescriptor> serviceCommands) throws IOException, InterruptedException {

        //根据ServiceId构建节点路径并获取已有的服务命令信息。
        //如果没有获取到任何服务命令，或者配置了ReloadOnChange，则重新设置服务命令。
        ServiceCommandDescriptor[] commands = getServiceCommands(
                serviceCommands.stream().map(p -> p.getServiceId()).collect(Collectors.toList()));
        // Writes everything when none of the given ServiceIds has a readable node, or when
        // ReloadOnChange is set. Example: three commands of which one exists gives length 1, so
        // nothing is written unless ReloadOnChange is set.
        if (commands.length == 0 || configInfo.ReloadOnChange) {
            //设置服务命令
            SetServiceCommandsAsync(serviceCommands);
        }
    }

    /**
     * 将二进制转换成ServiceCommandDescriptor对象。同时判断二进制包含的数据是否为空
     * @param data
     * @return
     * @throws UnsupportedEncodingException
     */
    private ServiceCommandDescriptor getServiceCommand(byte[] data) throws UnsupportedEncodingException {
        // Null data yields null, which getServiceCommands drops from its result.
        if (data == null)
            return null;

        // Logged as UTF-8 text only; decoding goes through the binary serializer.
        logger.debug(String.format("准备转换服务命令，配置内容：%s。", new String(data, StandardCharsets.UTF_8)));

        return serializer.Deserialize(data, ServiceCommandDescriptor.class);
    }

    /**
     * 获取服务命令数据
     * @param path 节点路径。
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    private ServiceCommandDescriptor getServiceCommand(String path) throws IOException, InterruptedException {
        // Returns null when the node is missing or a KeeperException occurs.
        try {
            ServiceCommandDescriptor result = null;
            //连接Zookeeper服务器
            Pair<Semaphore, ZooKeeper> zooKeeper = GetZooKeeper();

            //使用监视器获取节点数据更新操作
            NodeMonitorWatcher watcher = new NodeMonitorWatcher(() -> GetZooKeeper(), path,
                    (oldData, newData) -> {
                        try {
                            nodeChange(oldData, newData);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    });

            //如果节点存在
            if (zooKeeper.getValue1().exists(path, false) != null) {
                // getData with the watcher registers it, and SetCurrentData gives it the baseline
                // that nodeChange compares against.
                byte[] data = zooKeeper.getValue1().getData(path, watcher, new Stat());

                //设置初始化数据
                watcher.SetCurrentData(data);

                result = getServiceCommand(data);
            }
            return result;

        }catch (KeeperException e){
            // One unreadable node becomes null instead of failing the whole list.
            return null;
        }
    }

    /**
     * 根据节点集合获取服务命令数组
     * @param childrens
     * @return
     * @throws IOException
     * @throws InterruptedException
     */
    private ServiceCommandDescriptor[] getServiceCommands(List<String> childrens) throws IOException, InterruptedException {
        String rootPath = configInfo.CommandPath.endsWith("/") ? configInfo.CommandPath : configInfo.CommandPath + "/";
        List<ServiceCommandDescriptor> commandDescriptors = new ArrayList<>();
        //遍历节点集合
        for (String children : childrens){
            logger.debug(String.format("准备从节点：%s中获取服务命令信息。", children));
            // Null results are skipped, so the array can be shorter than the input list.
            ServiceCommandDescriptor commandDescriptor = getServiceCommand(rootPath + children);
            if (commandDescriptor != null)
                commandDescriptors.add(commandDescriptor);
        }
        return commandDescriptors.toArray(new ServiceCommandDescriptor[commandDescriptors.size()]);
    }

    /**
     * 获取服务命令并放到事件参数中，抛出事件
     * @param oldData
     * @param newData
     * @throws UnsupportedEncodingException
     */
    private void nodeChange(byte[] oldData, byte[] newData) throws UnsupportedEncodingException {
        //如果节点数据没发生变化 则直接返回
        if(dataEquals(oldData,newData)){
            // Identical bytes raise no event and leave the cache untouched.
            return;
        }
        //获取到最新的命令数据
        ServiceCommandDescriptor newCommand = getServiceCommand(newData);
        //获取到旧的命令数据
        ServiceCommandDescriptor oldCommand = Arrays.stream(serviceCommands).filter(i -> Objects.equals(i.ServiceId, newCommand.ServiceId)).findFirst().orElse(null);
        // Drops any entry with the same ServiceId and appends the new one. Example: [A, B] with B
        // changed becomes [A, B'].
        synchronized(this){
            serviceCommands = ArrayUtils.addAll(Arrays.stream(serviceCommands).filter(i -> !Objects.equals(i.ServiceId, newCommand.ServiceId)).toArray(ServiceCommandDescriptor[]::new),new ServiceCommandDescriptor[]{newCommand});
        }
        // oldCommand is null when the ServiceId was not cached before.
        OnChanged(new ServiceCommandChangedEventArgs(newCommand,oldCommand));
    }

    /**
     * 判断数据是否相等，可用equal方法代替
     * @param data1
     * @param data2
     * @return
     */
    private static Boolean dataEquals(byte[] data1, byte[] data2) {
        // Compares lengths first, then byte by byte; two non-null arrays are equal only when every
        // byte matches.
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
     * 节点信息变更
     * @param oldChildrens
     * @param newChildrens
     * @throws IOException
     * @throws InterruptedException
     * @throws KeeperException
     */
    private void ChildrenChange(String[] oldChildrens, String[] newChildrens) throws IOException, InterruptedException, KeeperException {
        logger.debug(String.format("最新的节点信息：%s", String.join(",", newChildrens)));
        logger.debug(String.format("旧的节点信息：%s", String.join(",", oldChildrens)));
        //获取当前已删除的节点:原子节点与新节点求差集
        String[] deletedChildrens = ListUtils.getDifferenceSet(oldChildrens, newChildrens);
        //获取当前已创建的节点：新节点与原子节点求差集
        String[] createdChildrens = ListUtils.getDifferenceSet(newChildrens, oldChildrens);
        logger.debug(String.format("需要被删除的服务命令节点：%s", String.join(",", deletedChildrens)));
        logger.debug(String.format("需要被添加的服务命令节点：%s", String.join(",", createdChildrens)));
        // Only newly created children are read, which also puts data watchers on them.
        ServiceCommandDescriptor[] newCommands = getServiceCommands(Arrays.asList(createdChildrens));

        //获取已删除的服务命令
        ServiceCommandDescriptor[] deletedCommands = Arrays.stream(serviceCommands).filter(i -> Arrays.asList(deletedChildrens).contains(i.getServiceId())).toArray(size -> new ServiceCommandDescriptor[size]);

        //更新内存中的数据
        synchronized (this) {
            // Example: old children [A, B] and new children [B, C] give deleted [A] and created
            // [C], so the cache goes from [A, B] to [B, C].
            serviceCommands = ArrayUtils.addAll(
                    Arrays.stream(serviceCommands).filter(i -> !Arrays.asList(deletedChildrens).contains(i.getServiceId())).toArray(size -> new ServiceCommandDescriptor[size]), newCommands);
        }

        //触发事件
        OnRemoved(Arrays.stream(deletedCommands).map(command -> new ServiceCommandEventArgs(command)).toArray(size -> new ServiceCommandEventArgs[size]));
        // Events fire after the cache is replaced and outside the lock, removals before creations,
        // so handlers already see the new array.
        OnCreated(Arrays.stream(newCommands).map(command -> new ServiceCommandEventArgs(command)).toArray(size -> new ServiceCommandEventArgs[size]));

        logger.info("路由数据更新成功。");
    }
}
