package com.dorsaza.core.cplatform.module;

/**
 * Concrete module whose initialize and registerBuilder overrides do nothing, so it adds no
 * bindings.
 */
public class SystemModule extends AbstractPartModule {

    public SystemModule() {
        super();
    }

    @Override
    public void initialize(AppModuleContext context) {

    }

    @Override
    protected void registerBuilder() {

    }
}
