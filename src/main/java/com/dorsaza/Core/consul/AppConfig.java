/*
 * Static holders that ConsulModule.GetConfigInfo fills with the parsed Consul options and the
 * ConfigInfo built from them.
 */
package com.dorsaza.core.consul;

import com.dorsaza.core.consul.configurations.ConfigInfo;
import com.dorsaza.core.consul.configurations.ConsulOption;

import lombok.Data;

@Data
public class AppConfig {
    public static ConsulOption Options;
    public static ConfigInfo ConfigInfo;
}
