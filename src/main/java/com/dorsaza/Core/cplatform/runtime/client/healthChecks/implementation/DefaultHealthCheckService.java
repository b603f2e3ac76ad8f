/*
 * Tracks whether service addresses accept TCP connections and drops addresses that keep failing.
 * Entries live in one concurrent map keyed by (Ip, Port), which is shared by the caller-facing
 * methods, the timer thread and the route-event handlers. Every 10 seconds a timer probes all
 * entries. Entries with six or more consecutive failures are removed from the route manager and
 * from the map, then reported through Removed. Route creation and change events re-probe only the
 * route addresses that are already monitored, and route removal drops that route's addresses from
 * the map.
 */
package com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.zookeeper.KeeperException;
import org.javatuples.Pair;

public class DefaultHealthCheckService implements IHealthCheckService {

    /**
     * Every reader and writer casts the AddressModel to IpAddressModel to build this key, so any
     * other address type fails with ClassCastException.
     */
    private final ConcurrentHashMap<Pair<String, Integer>, MonitorEntry> monitoredEntries = new ConcurrentHashMap<>();
    @Inject
    private IServiceRouteManager serviceRouteManager;
    private final int timeout = 30 * 1000;
    private Timer timer = new Timer();

    @Inject
    public DefaultHealthCheckService(final IServiceRouteManager serviceRouteManager) {
        this.serviceRouteManager = serviceRouteManager;
        // Runs on the Timer's single background thread, first after 10 s and then every 10 s.
        // Timer.schedule uses a fixed delay, so a slow probe pass postpones the following runs.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //每10秒检查一次
                Check(monitoredEntries.values(), timeout);
                try {
                    //6次不健康则删除地址
                    RemoveUnhealthyAddress(monitoredEntries.values().stream().filter(m -> m.UnhealthyTimes >= 6).collect(Collectors.toList()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (KeeperException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1000 * 10, 1000 * 10);
        // Handlers are referenced by name strings, so renaming the private methods below means
        // updating these strings. Creation and change events share one handler.
        IServiceRouteManager.Removed.addListener(this, "ServiceRouteManager_Removed", ServiceRouteEventArgs.class);
        IServiceRouteManager.Created.addListener(this, "ServiceRouteManager_Changed", ServiceRouteEventArgs.class);
        IServiceRouteManager.Changed.addListener(this, "ServiceRouteManager_Changed", ServiceRouteEventArgs.class);
    }

    protected void OnRemoved(HealthCheckEventArgs... args) {
        for (HealthCheckEventArgs arg : args) {
            Removed.notifyX(arg);
        }
    }

    protected void OnChanged(HealthCheckEventArgs... args) {
        for (HealthCheckEventArgs arg : args) {
            Changed.notifyX(arg);
        }
    }

    /**
     * 监视地址健康
     *
     * @param address
     */
    @Override
    public void Monitor(AddressModel address) {

        // An existing entry is left untouched, so monitoring an address twice keeps its health
        // flag and failure count.
        IpAddressModel ipAddress = (IpAddressModel) address;
        monitoredEntries.putIfAbsent(new Pair<>(ipAddress.Ip, ipAddress.Port), new MonitorEntry(address));
    }

    /**
     * 判断地址是否健康
     *
     * @param address
     * @return
     */
    @Override
    public boolean IsHealth(AddressModel address) {
        boolean isHealth = false;
        IpAddressModel ipAddress = (IpAddressModel) address;
        MonitorEntry monitorEntry = monitoredEntries.get(new Pair<>(ipAddress.Ip, ipAddress.Port));
        // An unmonitored address gets a blocking probe of up to 30 s and is not added to the map.
        // A monitored one returns the last timer or event probe result.
        if (monitorEntry == null) {
            isHealth = Check(address, timeout);
        } else {
            isHealth = monitorEntry.Health;
        }
        // Changed fires on every call, even when the health value has not changed.
        OnChanged(new HealthCheckEventArgs(address, isHealth));
        return isHealth;
    }

    /**
     * 标记故障地址
     *
     * @param address
     */
    @Override
    public void MarkFailure(AddressModel address) {
        // The caller returns before the entry is written, so an IsHealth call made straight
        // afterwards may still see the old value.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            IpAddressModel ipAddress = (IpAddressModel) address;
            // putIfAbsent returns the existing entry, or null after inserting a new one. Only
            // Health is set, and UnhealthyTimes stays unchanged, so only probes move an address
            // toward removal.
            MonitorEntry entry = monitoredEntries.putIfAbsent(new Pair<>(ipAddress.Ip, ipAddress.Port), new MonitorEntry(address, false));
            // 新加入的条目已标记为不健康
            if (entry != null) {
                entry.Health = false;
            }
        });
        // The thread ends once the task has run.
        executor.shutdown();
    }

    /**
     * 删除地址
     *
     * @param addressModels
     */
    private void Remove(Collection<AddressModel> addressModels) {
        for (AddressModel addressModel : addressModels) {
            IpAddressModel ipAddress = (IpAddressModel) addressModel;
            monitoredEntries.remove(new Pair<>(ipAddress.Ip, ipAddress.Port));
        }
    }

    private void ServiceRouteManager_Removed(ServiceRouteEventArgs e) {
        Remove(e.Route.Address);
    }

    /**
     * The probes run on the thread that raised the route event and can block it for up to 30 s per
     * unreachable address.
     */
    private void ServiceRouteManager_Changed(ServiceRouteEventArgs e) {
        List<MonitorEntry> monitorEntries = new ArrayList<>();
        List<Pair<String, Integer>> keys = e.Route.Address.stream().map(address -> {
            IpAddressModel ipAddress = (IpAddressModel) address;
            return new Pair<String, Integer>(ipAddress.Ip, ipAddress.Port);
        }).collect(Collectors.toList());
        for (Pair<String, Integer> key : keys) {
            MonitorEntry entry = monitoredEntries.get(key);
            if (entry != null) {
                monitorEntries.add(entry);
            }
        }
        // 更新转换健康状态
        Check(monitorEntries, timeout);
    }

    private void RemoveUnhealthyAddress(Collection<MonitorEntry> monitorEntry) throws IOException, InterruptedException, KeeperException {
        // Addresses are rebuilt from each entry's InetSocketAddress, using its numeric host
        // address and port. They are removed from the routes first, then from the map, and are
        // then reported with Health false.
        if (monitorEntry.size() > 0) {
            List<AddressModel> addresses = monitorEntry.stream().map(p -> {
                InetSocketAddress ipEndPoint = (InetSocketAddress) p.EndPoint;
                return new IpAddressModel(ipEndPoint.getAddress().getHostAddress(), ipEndPoint.getPort());
            }).collect(Collectors.toList());
            // 删除路由地址
            serviceRouteManager.RemoveAddressAsync(addresses);
            // 删除健康检查地址
            for (AddressModel address : addresses) {
                IpAddressModel ipAddress = (IpAddressModel) address;
                monitoredEntries.remove(new Pair<>(ipAddress.Ip, ipAddress.Port));
            }
            // 触发事件通知
            OnRemoved(addresses.stream().map(p -> new HealthCheckEventArgs(p)).toArray(size -> new HealthCheckEventArgs[size]));
        }
    }

    /**
     * Returns true only when a TCP connection opens within the timeout. Any IOException,
     * UnknownHostException included, yields false, and the result is not stored.
     */
    private static Boolean Check(AddressModel address, int timeout) {
        Boolean isHealth = false;
        try {
            Socket socket = new Socket();
            socket.connect(address.CreateEndPoint(), timeout);
            socket.close();
            isHealth = true;
        } catch (UnknownHostException e) {
        } catch (IOException e) {
        }

        return isHealth;
    }

    /**
     * 检查集合中的服务状态。
     *
     * @param entries
     * @param timeout
     */
    private static void Check(Collection<MonitorEntry> entries, int timeout) {
        // A success resets UnhealthyTimes to 0, and each failure adds one, so the count measures
        // consecutive failed probes.
        for (MonitorEntry entry : entries) {
            try {
                Socket socket = new Socket();
                socket.connect(entry.getEndPoint(), timeout);
                socket.close();
                entry.UnhealthyTimes = 0;
                entry.Health = true;
            } catch (UnknownHostException e) {
                entry.UnhealthyTimes += 1;
                entry.Health = false;
            } catch (IOException e) {
                entry.UnhealthyTimes += 1;
                entry.Health = false;
            }
        }
    }

    @Data
    protected class MonitorEntry {
        public int UnhealthyTimes;
        public SocketAddress EndPoint;
        public Boolean Health;

        public MonitorEntry(AddressModel addressModel, Boolean health) {
            EndPoint = addressModel.CreateEndPoint();
            Health = health;
        }

        public MonitorEntry(AddressModel addressModel) {
            this(addressModel, true);
        }
    }
}
