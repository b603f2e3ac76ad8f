package com.dorsaza.core.zookeeper.configurations;

import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Connection settings for ZooKeeper, built from either a host and port or a comma-separated
 * "ip:port" connection string.
 */
public class ConfigInfo {
  /**
   * Every constructor leaves this at 60000; none of them sets it.
   */
  public int WatchInterval = 60000;

  public String CachePath;
  public Boolean ReloadOnChange;
  public Boolean EnableChildrenMonitor;
  public Duration SessionTimeout;

  public String RoutePath;
  public String SubscriberPath;
  public String CommandPath;
  public String MqttRoutePath;
  public Collection<AddressModel> Addresses;

  public String Host;
  public int Port;

  /**
   * A model of connection info with ZooKeeper
   *
   * @param connectionString the zookeeper connection string, such as: ip:port
   */
  public ConfigInfo(String connectionString) {
    // Defaults are a 20-second session timeout, the standard service paths and both flags false.
    // All paths are strings, so they must stay in the parameter order of the full constructor.
    this(connectionString,
        Duration.ofSeconds(20),
        "services/serviceRoutes/",
        "services/serviceSubscribers/",
        "services/serviceCommands/",
        "services/serviceCaches/",
        "services/mqttServiceRoutes/",
        false,
        false);
  }

  /**
   * A model of connection info with ZooKeeper
   *
   * @param connectionString the zookeeper connection string, such as: ip:port
   * @param sessionTimeout   timeout of register service accessed
   */
  public ConfigInfo(String connectionString, Duration sessionTimeout) {
    this(connectionString,
        sessionTimeout,
        "services/serviceRoutes/",
        "services/serviceSubscribers/",
        "services/serviceCommands/",
        "services/serviceCaches/",
        "services/mqttServiceRoutes/",
        false,
        false);
  }

  /**
   * A model of connection info with ZooKeeper
   *
   * @param host zookeeper connection ip
   * @param port zookeeper connection port
   */
  public ConfigInfo(String host, int port) {
    // The host/port constructors leave the paths, flags and Addresses null.
    this(host, port, Duration.ofSeconds(20));
  }

  /**
   * A model of connection info with ZooKeeper
   *
   * @param host           zookeeper connection ip
   * @param port           zookeeper connection port
   * @param sessionTimeout timeout of register service accessed
   */
  public ConfigInfo(String host, int port, Duration sessionTimeout) {
    SessionTimeout = sessionTimeout;
    Host = host;
    Port = port;
  }

  /**
   * A model of connection info with ZooKeeper
   *
   * @param connectionString     the zookeeper connection string, such as: ip:port
   * @param sessionTimeout       timeout of register service accessed
   * @param routePath            the route client path in zookeeper
   * @param subscriberPath       the subscriber client path in zookeeper
   * @param commandPath          the command client path in zookeeper
   * @param cachePath            the cache client path in zookeeper
   * @param mqttRoutePath        the Mqtt route client path in zookeeper
   * @param reloadOnChange       reload model on changed in zookeeper
   * @param enableChildrenMonitor children monitor on enable in zookeeper
   */
  public ConfigInfo(String connectionString, Duration sessionTimeout,
                    String routePath, String subscriberPath, String commandPath,
                    String cachePath, String mqttRoutePath, Boolean reloadOnChange,
                    Boolean enableChildrenMonitor) {
    CachePath = cachePath;
    ReloadOnChange = reloadOnChange;
    SessionTimeout = sessionTimeout;

    RoutePath = routePath;
    SubscriberPath = subscriberPath;
    CommandPath = commandPath;
    MqttRoutePath = mqttRoutePath;

    EnableChildrenMonitor = enableChildrenMonitor;

    // A null or empty string leaves Addresses and Host null and Port 0.
    if (null == connectionString || "".equals(connectionString))
      return;
    // With several entries, such as "a:1,b:2", only Addresses is filled and Host/Port stay unset.
    // An entry without ':' becomes a null element.
    var addresses = connectionString.split(",");
    if (addresses.length > 1) {
      Addresses = Arrays.stream(addresses)
          .map(p -> ConvertAddressModel(p))
          .collect(Collectors.toList());
    } else {
      var address = ConvertAddressModel(connectionString);
      if (address != null) {
        // The cast holds because ConvertAddressModel returns only an IpAddressModel or null.
        var ipAddress = (IpAddressModel) address;
        Host = ipAddress.Ip;
        Port = ipAddress.Port;
      }

      Addresses = Arrays.asList(new IpAddressModel(Host, Port));
    }
  }

  /**
   * Convert the ip:port into the {@link AddressModel}
   *
   * @param connection the connection like ip:port
   * @return the model of address
   */
  public AddressModel ConvertAddressModel(String connection) {
    // Only the first two parts are used. A non-numeric port throws NumberFormatException, and
    // input without ':' returns null.
    var address = connection.split(":");
    if (address.length > 1) {
      final int port = Integer.parseInt(address[1]);
      return new IpAddressModel(address[0], port);
    }

    return null;
  }
}
