/*
 * Holds the settings for connecting to Consul: session timeout, lock delay, key paths, flags and
 * server addresses. The shorter constructors delegate to the full one with default paths and a
 * 20-second timeout. The host/port constructors set only host, port and timeout, leaving Addresses
 * and the paths null.
 */
package com.dorsaza.core.consul.configurations;

import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class ConfigInfo {
    public ConfigInfo(String connectionString) {
        this(connectionString, Duration.ofSeconds(20), 0, "services/serviceRoutes/", "services/serviceSubscribers/",
                "services/serviceCommands/", "services/serviceCaches/", "services/mqttServiceRoutes/", false, false);
    }

    public ConfigInfo(String connectionString, Duration sessionTimeout, int lockDelay) {
        this(connectionString, sessionTimeout, lockDelay, "services/serviceRoutes/", "services/serviceSubscribers/",
                "services/serviceCommands/", "services/serviceCaches/", "services/mqttServiceRoutes/", false, false);
    }


    public ConfigInfo(String host, int port) {
        this(host, port, Duration.ofSeconds(20));
    }

    public ConfigInfo(String host, int port, Duration sessionTimeout) {
        SessionTimeout = sessionTimeout;
        Host = host;
        Port = port;
    }

    public ConfigInfo(String connectionString, Duration sessionTimeout, int lockDelay, String routePath, String subscriberPath,
                      String commandPath, String cachePath, String mqttRoutePath, Boolean reloadOnChange, Boolean enableChildrenMonitor) {
        CachePath = cachePath;
        ReloadOnChange = reloadOnChange;
        SessionTimeout = sessionTimeout;
        RoutePath = routePath;
        LockDelay = lockDelay;
        SubscriberPath = subscriberPath;
        CommandPath = commandPath;
        MqttRoutePath = mqttRoutePath;
        EnableChildrenMonitor = enableChildrenMonitor;
        // With no connection string, Addresses stays null and Host and Port keep their defaults of
        // null and 0.
        if (connectionString == null || "".equals(connectionString)) {
            return;
        }
        String[] addresses = connectionString.split(",");
        // Several comma-separated entries are each parsed, and an entry without a colon becomes a
        // null element of the list.
        if (addresses.length > 1) {
            Addresses = Arrays.stream(addresses).map(address -> ConvertAddressModel(address)).collect(Collectors.toList());
        } else {
            var address = (IpAddressModel) ConvertAddressModel(connectionString);
            if (address != null) {
                Host = address.Ip;
                Port = address.Port;
            }
            Addresses = Arrays.asList(new IpAddressModel(Host, Port));
        }
    }

    public int WatchInterval = 60 * 1000;
    /**
     * Field initializers run before constructor bodies, so 600 survives only in the host/port
     * constructors; the others overwrite it, and the one-argument form sets it to 0.
     */
    public int LockDelay = 600;
    public Boolean EnableChildrenMonitor;
    public String CommandPath;
    public String SubscriberPath;
    public String RoutePath;
    public String MqttRoutePath;
    public Boolean ReloadOnChange;
    public Collection<AddressModel> Addresses;
    public String CachePath;
    public String Host;
    public int Port;
    public Duration SessionTimeout;

    public AddressModel ConvertAddressModel(String connection) {
        // Only the first two colon-separated parts are used, so "h:1:2" gives port 1; a
        // non-numeric port makes parseInt throw NumberFormatException.
        String[] address = connection.split(":");
        if (address.length > 1) {
            int port = Integer.parseInt(address[1]);
            return new IpAddressModel(address[0], port);
        }
        return null;
    }

}
