/*
 * Holds the Zookeeper settings as strings, bound by Gson through field names; Lombok's @Data adds
 * accessors, equals, hashCode and toString.
 */
package com.dorsaza.core.zookeeper.configurations;

import lombok.Data;

@Data
public class ZookeeperOption {
  public String SessionTimeout;
  public String ConnectionString;
  public String RoutePath;
  public String SubscriberPath;
  public String CommandPath;
  public String ChRoot;
  public String CachePath;

  public String MqttRoutePath;
  public String ReloadOnChange;
  public String EnableChildrenMonitor;
}
