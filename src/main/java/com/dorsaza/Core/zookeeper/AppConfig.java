package com.dorsaza.core.zookeeper;

import com.dorsaza.core.zookeeper.configurations.ConfigInfo;
import com.dorsaza.core.zookeeper.configurations.ZookeeperOption;

/**
 * 保存连接Zookeeper相关的配置项
 */
public class AppConfig {

    /**
     * Zookeeper相关配置信息
     */
    public static ZookeeperOption Options;

    /**
     * 连接Zookeeper所需要的连接信息
     */
    public static ConfigInfo ConfigInfo;

}
