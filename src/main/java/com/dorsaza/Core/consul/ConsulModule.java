/*
 * Registers the Consul-backed services with the Guice injector. It first reads the Consul section
 * of the platform configuration into a ConfigInfo. It then binds a client provider and a watch
 * manager built from that ConfigInfo, and finally binds the route and command managers as
 * singletons. Each chained Use method returns this, so the bindings are made in the order of the
 * calls.
 */
package com.dorsaza.core.consul;

import com.google.gson.Gson;
import com.google.inject.Singleton;
import com.dorsaza.core.consul.configurations.ConfigInfo;
import com.dorsaza.core.consul.configurations.ConsulOption;
import com.dorsaza.core.consul.internal.IConsulClientProvider;
import com.dorsaza.core.consul.internal.implementation.DefaultConsulClientProvider;
import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;
import com.dorsaza.core.consul.watcherProvider.implementation.ClientWatchManager;
import com.dorsaza.core.cplatform.module.AppModuleContext;
import com.dorsaza.core.cplatform.module.EnginePartModule;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.utilities.JsonConfigurationExtensions;

import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import lombok.val;

public class ConsulModule extends EnginePartModule {
    @Override
    public void initialize(AppModuleContext moduleContext) {
        super.initialize(moduleContext);
    }

    @Override
    protected void registerBuilder() throws UnsupportedEncodingException {
        super.registerBuilder();
        // Defaults come from ConfigInfo(null). Configured values override them, and with no usable
        // Consul section these defaults are used unchanged.
        ConfigInfo configInfo = GetConfigInfo(new ConfigInfo(null));
        UseConsulClientProvider(configInfo)
                .UseConsulWatch(configInfo)
                .UseConsulRouteManager()
                .UseConsulCommandManager();
    }

    public ConsulModule UseConsulCommandManager() throws UnsupportedEncodingException {
        bind(IServiceCommandManager.class).to(ConsulServiceCommandManager.class).in(Singleton.class);
        return this;
    }

    public ConsulModule UseConsulRouteManager() throws UnsupportedEncodingException {
        // One instance a host: the watch manager keeps one watcher of a kind per path, so only the
        // instance that registered it would see the changes.
        bind(IServiceRouteManager.class).to(ConsulServiceRouteManager.class).in(Singleton.class);
        return this;
    }

    public ConsulModule UseConsulClientProvider(ConfigInfo configInfo) {
        // toInstance binds this one provider object, so every injection gets the same one, built
        // from the configuration read at registration time.
        bind(IConsulClientProvider.class).toInstance(new DefaultConsulClientProvider(configInfo));
        return this;
    }

    public ConsulModule UseConsulWatch(ConfigInfo configInfo){
        bind(IClientWatchManager.class).toInstance(new ClientWatchManager(configInfo));
        return this;
    }

    private ConfigInfo GetConfigInfo(ConfigInfo config) {
        // Reads the platform-wide AppConfig, not this package's, so the platform configuration
        // must already be loaded when modules register.
        val section = com.dorsaza.core.cplatform.AppConfig.Configuration.getNodeModel().getRootNode().getChildren("Consul");

        // Only exactly one Consul section is parsed; with none or several, Options keeps whatever
        // it held before.
        if (section.size() == 1) {
            val child = section.get(0);
            val configuration = JsonConfigurationExtensions.getConfiguration(child.getChildren(), new ArrayList<>(Arrays.asList("Packages")));
            val gson = new Gson();
            // The configuration goes through JSON text, so Gson maps it onto ConsulOption by field
            // name.
            val jsonString = gson.toJson(configuration);
            AppConfig.Options = gson.fromJson(jsonString, ConsulOption.class);
        }
        if (AppConfig.Options != null) {
            val option = AppConfig.Options;
            // SessionTimeout is a text count of seconds: "30" becomes 30 seconds, while text that
            // is not a whole number throws NumberFormatException.
            val seconds = option.SessionTimeout == null ? config.SessionTimeout.getSeconds() : Long.parseLong(option.SessionTimeout);
            // Each unset option falls back to its default: null marks unset text fields and 0
            // marks an unset LockDelay. Flags go through Boolean.valueOf, so only "true" in any
            // case turns them on. ConnectionString has no fallback and is taken as it stands.
            AppConfig.ConfigInfo = config = new ConfigInfo(option.ConnectionString,
                    Duration.ofSeconds(seconds),
                    option.LockDelay == 0 ? config.LockDelay : option.LockDelay,
                    option.RoutePath == null ? config.RoutePath : option.RoutePath,
                    option.SubscriberPath == null ? config.SubscriberPath : option.SubscriberPath,
                    option.CommandPath == null ? config.CommandPath : option.CommandPath,
                    option.CachePath == null ? config.CachePath : option.CachePath,
                    option.MqttRoutePath == null ? config.MqttRoutePath : option.MqttRoutePath,
                    option.ReloadOnChange == null ? config.ReloadOnChange : Boolean.valueOf(option.ReloadOnChange),
                    option.EnableChildrenMonitor == null ? config.EnableChildrenMonitor : Boolean.valueOf(option.EnableChildrenMonitor)
            );
        }
        return config;
    }
}
