/*
 * Keeps an in-memory array of service command descriptors mirrored from the Consul key-value
 * store, where each command is stored as serialized bytes under the key CommandPath + service id.
 * Loading lists the keys under that path and deserializes each node. It attaches a
 * NodeMonitorWatcher per key and, when children monitoring is enabled, a ChildrenMonitorWatcher
 * for the whole path. Watcher callbacks feed nodeChange and ChildrenChange, which replace the
 * cached array under a lock on this and raise the base class's changed, removed and created
 * events. Writes go to Consul first and update the cache only when the write reports success;
 * removing a route deletes its command key.
 */
package com.dorsaza.core.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.inject.Inject;
import com.dorsaza.core.consul.configurations.ConfigInfo;
import com.dorsaza.core.consul.internal.IConsulClientProvider;
import com.dorsaza.core.consul.utilitys.ConsulClientExtensions;
import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;
import com.dorsaza.core.consul.watcherProvider.implementation.ChildrenMonitorWatcher;
import com.dorsaza.core.consul.watcherProvider.implementation.NodeMonitorWatcher;
import com.dorsaza.core.cplatform.routing.IServiceRouteFactory;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.runtime.client.IServiceHeartbeatManager;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.serialization.ISerializer;
import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandChangedEventArgs;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandEventArgs;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandManagerBase;
import com.dorsaza.core.cplatform.utilities.ListUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务命令管理者(基于Consul)
 */
public class ConsulServiceCommandManager extends ServiceCommandManagerBase {
    /**
     * 序列化实现(字节序列化)
     */
    @Inject
    public ISerializer<byte[]> serializer;

    /**
     * 序列化实现(字符串序列化)
     */
    @Inject
    public ISerializer<String> stringSerializer;

    /**
     * 客户端观察者管理者
     */
    @Inject
    public IClientWatchManager manager;

    /**
     * 服务路由工厂
     */
    @Inject
    public IServiceRouteFactory serviceRouteFactory;

    /**
     * Consul客户端提供者
     */
    @Inject
    public IConsulClientProvider consulClientProvider;

    /**
     * Taken once per instance from the shared application config; its CommandPath is the key
     * prefix for every read, write and delete in this class.
     */
    private final ConfigInfo configInfo = AppConfig.ConfigInfo;

    /**
     * 服务路由管理者
     */
    @Inject
    public IServiceRouteManager serviceRouteManager;

    /**
     * 服务命令
     */
    private ServiceCommandDescriptor[] serviceCommands;

    @Inject
    public IServiceHeartbeatManager serviceHeartbeatManager;

    @Inject
    public IServiceEntryManager serviceEntryManager;

    private static final Logger logger = LoggerFactory.getLogger(ConsulServiceCommandManager.class);

    /**
     * 初始化一个{@link ConsulServiceCommandManager}类型的新实例。
     */
    @Inject
    public ConsulServiceCommandManager(ISerializer<byte[]> serializer, ISerializer<String> stringSerializer, IClientWatchManager manager, IServiceRouteFactory serviceRouteFactory, IConsulClientProvider consulClientProvider,
                                       IServiceRouteManager serviceRouteManager, IServiceHeartbeatManager serviceHeartbeatManager, IServiceEntryManager serviceEntryManager) throws UnsupportedEncodingException {
        // Fields are assigned before EnterServiceCommands runs, because loading needs the client
        // provider, serializers, watch manager and heartbeat manager.
        this.serializer = serializer;
        this.stringSerializer = stringSerializer;
        this.manager = manager;
        this.serviceRouteFactory = serviceRouteFactory;
        this.consulClientProvider = consulClientProvider;
        this.serviceRouteManager = serviceRouteManager;
        this.serviceHeartbeatManager = serviceHeartbeatManager;
        this.serviceEntryManager = serviceEntryManager;
        // Loads the cache eagerly, so constructing the manager already contacts Consul and
        // registers watchers.
        EnterServiceCommands();
        // The listener is bound by the method name string, so renaming ServiceRouteManager_Removed
        // would silently stop key deletion on route removal.
        IServiceRouteManager.Removed.addListener(this,"ServiceRouteManager_Removed",ServiceRouteEventArgs.class);
    }

    /**
     * EnterServiceCommands returns early when the cache is non-empty, so only an empty cache
     * triggers a Consul reload. The returned list wraps a clone, so later array replacements by
     * watchers do not show through it.
     */
    @Override
    public Collection<ServiceCommandDescriptor> GetServiceCommandsAsync() throws UnsupportedEncodingException {
        EnterServiceCommands();
        return Arrays.asList(serviceCommands.clone());
    }

    /**
     * Keeps Consul in step with routing: when a route is removed, the command stored under the
     * same service id is deleted.
     */
    private void ServiceRouteManager_Removed(ServiceRouteEventArgs e) {
        ConsulClient client = consulClientProvider.getClient();
        client.deleteKVValue(String.format("%s%s", configInfo.CommandPath, e.Route.ServiceDescriptor.Id));

    }

    /**
     * Each command is written separately; a failed write skips only that command's cache update
     * and loop continues with the next.
     */
    @Override
    public void SetServiceCommandsAsync(Collection<ServiceCommandDescriptor> serviceCommands) throws UnsupportedEncodingException {
        ConsulClient client = consulClientProvider.getClient();
        logger.info("准备添加服务命令。");
        for (ServiceCommandDescriptor serviceCommand : serviceCommands) {
            //将服务命令描述符转换成字节数组。
            byte[] nodeData = serializer.Serialize(serviceCommand);
            //创建服务命令节点。
            Response<Boolean> isSuccess = client.setKVBinaryValue(String.format("%s%s", configInfo.CommandPath,
                    serviceCommand.getServiceId()), nodeData);
            // The cache is updated only after Consul confirms the write, so memory never holds a
            // command that failed to store.
            if (isSuccess.getValue()) nodeChange(serviceCommand);
        }
    }

    /**
     * getKVValues reads recursively under the prefix, so every key starting with CommandPath is
     * deleted one request at a time. The in-memory array is left as it is.
     */
    @Override
    public void ClearAsync() {
        ConsulClient client = consulClientProvider.getClient();
        Response<List<GetValue>> queryResult = client.getKVValues(configInfo.CommandPath);

        List<GetValue> response = queryResult.getValue();
        // Consul returns no value list when nothing lies under the prefix, so null here means
        // there is nothing to clear.
        if (response != null) {
            for (GetValue result : response) {
                client.deleteKVValue(result.getKey());
            }
        }
    }

    /**
     * Full keys are built the same way SetServiceCommandsAsync writes them. For CommandPath "cmd/"
     * and service id "a" the key is "cmd/a".
     */
    @Override
    protected void InitServiceCommandsAsync(Collection<ServiceCommandDescriptor> serviceCommands) throws UnsupportedEncodingException {
        ServiceCommandDescriptor[] commands = getServiceCommands(serviceCommands.stream()
                .map(p -> String.format("%s%s", configInfo.CommandPath, p.getServiceId())).collect(Collectors.toList()));
        // Writes only when none of the given commands exists in Consul yet, or unconditionally
        // when ReloadOnChange is set. A partial match with reload off writes nothing.
        if (commands.length == 0 || configInfo.ReloadOnChange)
            SetServiceCommandsAsync(serviceCommands);
    }

    /**
     * 加入到服务命令集合中。
     */
    private void EnterServiceCommands() throws UnsupportedEncodingException {
        // A null or empty cache both lead to a fresh load, so an empty Consul path is queried
        // again on every call.
        if (serviceCommands != null && serviceCommands.length > 0) return;
        //如果开启子节点监控，则同时更新当前服务命令数据。
        Action<String[]> action = null;
        //获取当前连接对象。
        ConsulClient client = GetConsulClient();
        // The children watcher gets a client supplier rather than a client, so it always uses
        // whatever the provider currently returns.
        if (configInfo.EnableChildrenMonitor) {
            ChildrenMonitorWatcher watcher = new ChildrenMonitorWatcher(
                    this::GetConsulClient, manager, configInfo.CommandPath,
                    (oldChildrens, newChildrens) -> {
                        try {
                            ChildrenChange(oldChildrens, newChildrens);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, (result) -> {
                try {
                    return convertPaths(result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            });
            // Deferred until the keys are read below, so the watcher is seeded with the current
            // children only when some exist.
            action = (currentData) -> watcher.SetCurrentData(currentData);
        }
        // Only the key count decides between loading and the empty-cache branch; the values are
        // read per key later.
        List<String> response = client.getKVKeysOnly(configInfo.CommandPath).getValue();
        if (response != null && response.size() > 0) {
            // These child strings are passed through convertPaths, which deserializes each one as
            // a command and keeps its service id.
            String result[] = ConsulClientExtensions.getChildrenAsync(client, configInfo.CommandPath);

            Response<List<String>> keys = client.getKVKeysOnly(configInfo.CommandPath);
            //获取子节点集合(注意：这里获取的并非全路径，而是相对于根路径的相对子节点路径。)
            if (action != null) {
                // Service ids are re-prefixed with CommandPath so the watcher compares full keys,
                // the same form ChildrenChange matches against.
                action.invoke(Arrays.stream(convertPaths(result)).map(key -> configInfo.CommandPath + key).toArray(String[]::new));
            }
            // The cache is built from the full key list, and each key read also registers its own
            // node watcher.
            serviceCommands = getServiceCommands(keys.getValue());
        } else {
            logger.warn(String.format("无法获取路由信息，因为节点：%s，不存在。", configInfo.RoutePath));
            // An empty array keeps later stream operations on serviceCommands from failing, but it
            // also makes the next call reload.
            serviceCommands = new ServiceCommandDescriptor[0];
        }
    }

    /**
     * Keys whose node has no data produce null and are dropped, so the result can be shorter than
     * the key list.
     */
    private ServiceCommandDescriptor[] getServiceCommands(List<String> childrens) throws UnsupportedEncodingException {
        List<ServiceCommandDescriptor> commandDescriptors = new ArrayList<>();
        for (String children : childrens) {
            logger.debug(String.format("准备从节点：%s中获取服务命令信息。", children));
            ServiceCommandDescriptor commandDescriptor = getServiceCommand(children);
            if (commandDescriptor != null) {
                commandDescriptors.add(commandDescriptor);
            }
        }
        return commandDescriptors.toArray(new ServiceCommandDescriptor[commandDescriptors.size()]);
    }

    /**
     * Entries that fail to deserialize or carry a null or empty service id are skipped rather than
     * passed on as empty paths.
     */
    private String[] convertPaths(String[] datas) throws UnsupportedEncodingException {
        List<String> paths = new ArrayList<>();
        for (String data : datas) {
            ServiceCommandDescriptor result = GetServiceCommandData(data);
            String serviceId = result == null ? null : result.getServiceId();
            if (serviceId != null && !"".equals(serviceId)) {
                paths.add(serviceId);
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * 获取服务命令
     *
     * @param path 节点路径。
     */
    private ServiceCommandDescriptor getServiceCommand(String path) throws UnsupportedEncodingException {
        ServiceCommandDescriptor result = null;
        //获取当前连接对象。
        ConsulClient client = GetConsulClient();
        // Each call creates a new watcher for the path, so reading the same key twice registers
        // two watchers.
        NodeMonitorWatcher watcher = new NodeMonitorWatcher(this::GetConsulClient, manager,
                path, (oldData, newData) -> {
            try {
                nodeChange(oldData, newData);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }, (tmpPath) -> {
            // The watcher's check takes the last path segment as the service id. For "cmd/a" it
            // asks whether "a" is on the heartbeat whitelist.
            int index = tmpPath.lastIndexOf("/");
            return serviceHeartbeatManager.existsWhitelist(tmpPath.substring(index + 1));
        });
        //同步获取当前节点数据项。
        Response<List<String>> queryResult = client.getKVKeysOnly(path);
        // A null key list means the key is absent, so no data read is attempted and null is
        // returned.
        if (queryResult.getValue() != null) {
            byte[] data = ConsulClientExtensions.getDataAsync(client, path);
            if (data != null) {
                // Seeds the watcher with the bytes just read, so its first comparison is against
                // real data and not an empty baseline.
                watcher.setCurrentData(data);
                //将字节数组反序列化成服务实体。
                result = getServiceCommand(data);
            }
        }
        return result;
    }

    /**
     * 节点改变事件。
     *
     * @param oldData 老数据。
     * @param newData 新数据。
     */
    private void nodeChange(byte[] oldData, byte[] newData) throws UnsupportedEncodingException {
        // Identical bytes mean nothing changed, which avoids a deserialize and a spurious change
        // event.
        if (dataEquals(oldData, newData)) return;
        //获取服务命令。
        ServiceCommandDescriptor newCommand = getServiceCommand(newData);
        // The previous entry is looked up before the swap so the event can carry both old and new
        // versions; it is null for a new service id.
        ServiceCommandDescriptor oldCommand = Arrays.stream(serviceCommands).filter(i -> Objects.equals(i.ServiceId, newCommand.ServiceId)).findFirst().orElse(null);
        // The array is rebuilt and reassigned instead of edited, so readers holding the old array
        // see a consistent snapshot. Any entry with the same service id is removed and the new one
        // appended, so ids stay unique.
        synchronized (this) {
            serviceCommands = ArrayUtils.addAll(
                    Arrays.stream(serviceCommands).filter(i -> !Objects.equals(i.ServiceId, newCommand.ServiceId))
                            .toArray(ServiceCommandDescriptor[]::new),
                    new ServiceCommandDescriptor[]{newCommand});
        }
        // The event is raised outside the lock, so listeners that call back into this manager do
        // not run while holding it.
        OnChanged(new ServiceCommandChangedEventArgs(newCommand, oldCommand));
    }

    /**
     * 节点改变事件。
     *
     * @param newCommand 新数据。
     */
    public void nodeChange(ServiceCommandDescriptor newCommand) {
        //获取服务命令。
        ServiceCommandDescriptor oldCommand = Arrays.stream(serviceCommands).filter(p -> Objects.equals(p.getServiceId(), newCommand.getServiceId())).findFirst().orElse(null);
        // Same replace-by-service-id step as the byte-based overload, used after a local write
        // where there is no old data to compare.
        synchronized (this) {
            serviceCommands = ArrayUtils.addAll(Arrays.stream(serviceCommands).filter(i ->
                    !Objects.equals(i.ServiceId, newCommand.ServiceId)).toArray(ServiceCommandDescriptor[]::new),
                    new ServiceCommandDescriptor[]{newCommand});
        }
        OnChanged(new ServiceCommandChangedEventArgs(newCommand, oldCommand));
    }

    /**
     * 比较两个字节数组是否相等。
     *
     * @param data1 字节数组值1。
     * @param data2 字节数组值2。
     */
    private static Boolean dataEquals(byte[] data1, byte[] data2) {
        // Arrays of different length are unequal without scanning. Otherwise the first differing
        // byte ends the loop, and two empty arrays compare equal.
        if (data1.length != data2.length) return false;
        for (int i = 0; i < data1.length; i++) {
            byte b1 = data1[i];
            byte b2 = data2[i];
            if (b1 != b2) return false;
        }
        return true;
    }

    /**
     * 将字节数组反序列服务命令。
     *
     * @param data 字节数组。
     * @return 服务命令信息。
     */
    private ServiceCommandDescriptor getServiceCommand(byte[] data) throws UnsupportedEncodingException {
        logger.debug(String.format("准备转换服务命令，配置内容：%s。", new String(data, StandardCharsets.UTF_8)));
        if (data == null) return null;
        // Uses the byte serializer, matching what SetServiceCommandsAsync writes into Consul.
        return serializer.Deserialize(data, ServiceCommandDescriptor.class);
    }

    /**
     * 数据转换为服务命令。
     *
     * @param data 序列化的服务命令数据。
     * @return 服务命令。
     */
    private ServiceCommandDescriptor GetServiceCommandData(String data) throws UnsupportedEncodingException {
        // Uses the string serializer, for child data that arrives as text rather than bytes.
        if (data == null) return null;
        return stringSerializer.Deserialize(data, ServiceCommandDescriptor.class);
    }

    /**
     * 子节点改变事件。
     *
     * @param oldChildrens 旧的节点。
     * @param newChildrens 新的节点。
     */
    private void ChildrenChange(String[] oldChildrens, String[] newChildrens) throws UnsupportedEncodingException {
        logger.debug(String.format("最新的节点信息：%s", String.join(",", newChildrens)));
        logger.debug(String.format("旧的节点信息：%s", String.join(",", oldChildrens)));
        //获取需要被删除的命令。
        String[] deletedChildrens = ListUtils.getDifferenceSet(oldChildrens, newChildrens);
        // The difference is taken in both directions, so keys present in old and new children
        // appear in neither list and are not reloaded.
        String[] createdChildrens = ListUtils.getDifferenceSet(newChildrens, oldChildrens);
        logger.debug(String.format("需要被删除的服务命令节点：%s", String.join(",", deletedChildrens)));
        logger.debug(String.format("需要被添加的服务命令节点：%s", String.join(",", createdChildrens)));
        // Loading the created keys also attaches a node watcher to each new key.
        ServiceCommandDescriptor[] newCommands = getServiceCommands(Arrays.asList(createdChildrens));
        //获取删除的服务命令（在重新设置之前）。
        ServiceCommandDescriptor[] deletedCommands = Arrays.stream(serviceCommands)
                .filter(i -> Arrays.asList(deletedChildrens).contains(String.format("%s%s", configInfo.CommandPath, i.getServiceId())))
                .toArray(ServiceCommandDescriptor[]::new);
        //重新设置服务命令
        synchronized (this) {
            // A cached command is dropped when CommandPath + its service id is among the deleted
            // keys. For CommandPath "cmd/" and deleted "cmd/a", the entry with id "a" goes, and
            // the new commands are appended.
            serviceCommands = ArrayUtils.addAll(
                    Arrays.stream(serviceCommands).filter(i ->
                            !Arrays.asList(deletedChildrens).contains(String.format("%s%s", configInfo.CommandPath, i.getServiceId()))
                    ).toArray(ServiceCommandDescriptor[]::new),
                    newCommands);
        }
        //删除服务命令。
        OnRemoved(Arrays.stream(deletedCommands).map(command -> new ServiceCommandEventArgs(command))
                .toArray(ServiceCommandEventArgs[]::new));
        //新增服务命令。
        OnCreated(Arrays.stream(newCommands).map(command -> new ServiceCommandEventArgs(command))
                .toArray(ServiceCommandEventArgs[]::new));
        // Removal events are raised before creation events, and both are raised after the cache
        // has been replaced.
        logger.info("路由数据更新成功。");
    }

    /**
     * 获取Consul客户端。
     */
    private ConsulClient GetConsulClient() {
        // Used as a supplier by the watchers as well as directly, so every caller goes through the
        // provider rather than a stored client.
        return consulClientProvider.getClient();
    }
}
