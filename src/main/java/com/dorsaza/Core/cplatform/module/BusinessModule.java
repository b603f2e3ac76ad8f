/*
 * Concrete module whose initialize and registerBuilder overrides do nothing, so it adds no
 * bindings.
 */
package com.dorsaza.core.cplatform.module;

public class BusinessModule extends AbstractPartModule {

    public BusinessModule() {
        super();
    }

    @Override
    public void initialize(AppModuleContext context) {

    }

    @Override
    protected void registerBuilder() {

    }
}
