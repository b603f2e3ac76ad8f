package com.dorsaza.core.codec.messagepack;

import com.dorsaza.core.cplatform.module.AppModuleContext;
import com.dorsaza.core.cplatform.module.EnginePartModule;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;

import java.io.UnsupportedEncodingException;

public class MessagePackModule extends EnginePartModule {
    static {
        // msgpack 0.6's code generation can't define classes on JDK 17; reflection writes the same
        // bytes. Read when the codec's MessagePack instances are created, after the modules.
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
    }

    @Override
    public void initialize(AppModuleContext moduleContext) {
        super.initialize(moduleContext);
    }

    @Override
    protected void registerBuilder() throws UnsupportedEncodingException {
        super.registerBuilder();
        bind(ITransportMessageCodecFactory.class).to(MessagePackTransportMessageCodecFactory.class);
    }
}
