package com.dorsaza.core.cplatform.module;

import java.io.UnsupportedEncodingException;

/**
 * Concrete module with an empty initialize hook.
 */
public class EnginePartModule extends AbstractPartModule {

    public EnginePartModule() {
        super();
    }

    @Override
    public void initialize(AppModuleContext context) {

    }

    @Override
    protected void registerBuilder() throws UnsupportedEncodingException {
        // Delegates to the base hook, which registers nothing, so this module adds no bindings.
        super.registerBuilder();
    }
}
