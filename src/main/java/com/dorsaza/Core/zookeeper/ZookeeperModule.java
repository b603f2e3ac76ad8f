/*
 * Registers the ZooKeeper-backed services with the injector. registerBuilder first builds a
 * ConfigInfo from the application's "Zookeeper" configuration section. It then binds one client
 * provider instance built from that ConfigInfo and binds the route and command managers as
 * singletons. GetConfigInfo stores both the parsed options and the resulting ConfigInfo in
 * AppConfig statics, which ZooKeeperServiceRouteManager reads when it is created, so this
 * registration has to run first.
 */
package com.dorsaza.core.zookeeper;

import com.google.gson.Gson;
import com.google.inject.Singleton;
import com.dorsaza.core.cplatform.module.AppModuleContext;
import com.dorsaza.core.cplatform.module.EnginePartModule;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.utilities.JsonConfigurationExtensions;
import com.dorsaza.core.zookeeper.configurations.ConfigInfo;
import com.dorsaza.core.zookeeper.configurations.ZookeeperOption;
import com.dorsaza.core.zookeeper.internal.IZookeeperClientProvider;
import com.dorsaza.core.zookeeper.internal.implementation.DefaultZookeeperClientProvider;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration2.tree.ImmutableNode;

public class ZookeeperModule extends EnginePartModule {
    @Override
    public void initialize(AppModuleContext context) {
        super.initialize(context);
    }

    @Override
    protected void registerBuilder() throws UnsupportedEncodingException {
        super.registerBuilder();
        // Starts from the defaults of a ConfigInfo built with a null argument; each option that is
        // present overrides one of them.
        ConfigInfo configInfo = GetConfigInfo(new ConfigInfo(null));
        this.UseZookeeperClientProvider(configInfo)
                .UseZooKeeperRouteManager()
                .UseZooKeeperCommandManager();
    }

    public ZookeeperModule UseZookeeperClientProvider(ConfigInfo configInfo) {
        // One provider instance, so every manager resolved from this injector shares it.
        bind(IZookeeperClientProvider.class).toInstance(new DefaultZookeeperClientProvider(configInfo));
        return this;
    }

    public ZookeeperModule UseZooKeeperCommandManager() {
        bind(IServiceCommandManager.class).to(ZookeeperServiceCommandManager.class).in(Singleton.class);
        return this;
    }
    /**
     * 使用zk路由管理
     */
    public ZookeeperModule UseZooKeeperRouteManager() {
        // Singleton, so there is one route cache and one set of watchers per injector.
        bind(IServiceRouteManager.class).to(ZooKeeperServiceRouteManager.class).in(Singleton.class);
        return this;
    }


    private ConfigInfo GetConfigInfo(ConfigInfo config) {

        List<ImmutableNode> model = com.dorsaza.core.cplatform.AppConfig.Configuration.getNodeModel().getRootNode().getChildren("Zookeeper");
        // Options are parsed only when there is exactly one "Zookeeper" section. Otherwise
        // whatever AppConfig.Options already holds is used.
        if (model.size() == 1) {
            LinkedHashMap<String, Object> configuration = JsonConfigurationExtensions.getConfiguration(model.get(0).getChildren(), new ArrayList<String>(
                    Arrays.asList("Packages")));
            Gson gson = new Gson();
            // The section becomes a map, then JSON, then a ZookeeperOption whose fields Gson fills
            // by key name.
            String jsonString = gson.toJson(configuration);
            AppConfig.Options = gson.fromJson(jsonString, ZookeeperOption.class);
        }

        var option = AppConfig.Options;
        if (option != null) {
            // SessionTimeout is a string of seconds, so "20" gives 20 seconds. A non-numeric
            // string throws NumberFormatException.
            long sessionTimeout = option.SessionTimeout == null ? config.SessionTimeout.getSeconds() : Long.parseLong(option.SessionTimeout);
            // ConnectionString has no fallback and is used as given, even when null.
            AppConfig.ConfigInfo = config = new ConfigInfo(
                    option.ConnectionString,
                    Duration.ofSeconds(sessionTimeout),
                    option.RoutePath == null ? config.RoutePath : option.RoutePath,
                    option.SubscriberPath == null ? config.SubscriberPath : option.SubscriberPath,
                    option.CommandPath == null ? config.CommandPath : option.CommandPath,
                    option.CachePath == null ? config.CachePath : option.CachePath,
                    option.MqttRoutePath == null ? config.MqttRoutePath : option.MqttRoutePath,
                    option.ReloadOnChange == null ? config.ReloadOnChange : Boolean.valueOf(option.ReloadOnChange),
                    option.EnableChildrenMonitor == null ? config.EnableChildrenMonitor : Boolean.valueOf(option.EnableChildrenMonitor));
        }
        // Without options, the defaults are returned and AppConfig.ConfigInfo is left unchanged.
        return config;
    }
}
