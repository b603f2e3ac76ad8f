/*
 * Bundles the module list, the virtual paths and the CPlatformContainer that
 * AbstractPartModule.initialize receives.
 */
package com.dorsaza.core.cplatform.module;

import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.utilities.Check;

import java.util.List;

/**
 * 模块上下文。
 */
public class AppModuleContext {

    public List<AbstractPartModule> Modules;

    public String[] VirtualPaths;

    public CPlatformContainer ServiceProvider;

    /**
     * 模块上下文。
     */
    public AppModuleContext(List<AbstractPartModule> modules, String[] virtualPaths, CPlatformContainer serviceProvider) {
        // Each argument passes through Check.notNull together with its parameter name before it is
        // stored.
        Modules = Check.notNull(modules, "modules");
        VirtualPaths = Check.notNull(virtualPaths, "virtualPaths");
        ServiceProvider = Check.notNull(serviceProvider, "serviceProvider");
    }
}
