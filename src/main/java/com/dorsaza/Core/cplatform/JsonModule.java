/*
 * Engine part module that leaves initialization to its base class and, in its registration step,
 * first runs the base registerBuilder and then binds ITransportMessageCodecFactory to the JSON
 * codec factory.
 */
package com.dorsaza.core.cplatform;

import com.dorsaza.core.cplatform.module.AppModuleContext;
import com.dorsaza.core.cplatform.module.EnginePartModule;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.transport.codec.implementation.JsonTransportMessageCodecFactory;

import java.io.UnsupportedEncodingException;

public class JsonModule extends EnginePartModule{
    @Override
    public void initialize(AppModuleContext context) {
        super.initialize(context);
    }

    @Override
    protected void registerBuilder() throws UnsupportedEncodingException {
        super.registerBuilder();
        bind(ITransportMessageCodecFactory.class).to(JsonTransportMessageCodecFactory.class);
    }
}
