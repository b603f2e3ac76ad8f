package com.dorsaza.core.codec.messagepack;

import com.dorsaza.core.cplatform.module.AppModuleContext;
import com.dorsaza.core.cplatform.module.EnginePartModule;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;

import java.io.UnsupportedEncodingException;

public class MessagePackModule extends EnginePartModule {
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
