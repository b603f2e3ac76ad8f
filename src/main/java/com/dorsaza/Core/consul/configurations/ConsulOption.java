/*
 * Holds the raw Consul settings that Gson fills from the JSON file, with Lombok @Data generating
 * accessors, equals, hashCode and toString.
 */
package com.dorsaza.core.consul.configurations;

import lombok.Data;

@Data
public class ConsulOption {
    public String SessionTimeout;
    public String ConnectionString;
    public String RoutePath;
    public String SubscriberPath;
    public String CommandPath;
    public String CachePath;
    public String MqttRoutePath;
    public String ReloadOnChange;
    public String EnableChildrenMonitor;
    public int LockDelay;
}
