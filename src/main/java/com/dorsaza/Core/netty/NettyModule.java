/*
 * Guice module for the Netty transport. It binds the client factory as a singleton. For the Tcp
 * protocol or no protocol setting, it also binds a DefaultServiceHost. That host creates and
 * starts a NettyServerMessageListener for each address it is given.
 */
package com.dorsaza.core.netty;

import com.google.inject.Singleton;
import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.enums.CommunicationProtocol;
import com.dorsaza.core.cplatform.module.AppModuleContext;
import com.dorsaza.core.cplatform.module.EnginePartModule;
import com.dorsaza.core.cplatform.runtime.server.IServiceHost;
import com.dorsaza.core.cplatform.runtime.server.implementation.DefaultServiceHost;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;

import java.io.UnsupportedEncodingException;

/**
 * 基于 Netty 的传输服务模块。
 */
public class NettyModule extends EnginePartModule {

    @Override
    public void initialize(AppModuleContext context) {
        super.initialize(context);
    }

    @Override
    protected void registerBuilder() throws UnsupportedEncodingException {
        // The base registration runs first, before this module's own bindings.
        super.registerBuilder();

        bind(ITransportClientFactory.class).to(NettyTransportClientFactory.class).in(Singleton.class);

        // For any other protocol value no IServiceHost is bound by this module.
        if (AppConfig.ServerOptions.Protocol == CommunicationProtocol.Tcp || AppConfig.ServerOptions.Protocol == CommunicationProtocol.None)
            RegisterDefaultProtocol();
    }

    private void RegisterDefaultProtocol() {

        // The lambda runs later, when the host asks for a listener on an address, so the codec
        // factory is looked up at that time through ServiceLocator rather than when the module
        // registers.
        IServiceHost serviceHost = new DefaultServiceHost(socketAddress -> {
            NettyServerMessageListener messageListener = new NettyServerMessageListener(ServiceLocator.getCurrent().getInstance(ITransportMessageCodecFactory.class));
            messageListener.StartAsync(socketAddress.toString().substring(1));
            return messageListener;
        });
        bind(IServiceHost.class).toInstance(serviceHost);
    }
}
