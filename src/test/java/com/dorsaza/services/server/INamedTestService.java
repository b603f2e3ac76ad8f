package com.dorsaza.services.server;

import com.dorsaza.core.cplatform.ioc.ModuleName;
import com.dorsaza.service.ioc.IService;

/**
 * A test-only service with two implementations, each under its own module name.
 */
public interface INamedTestService extends IService {
    @ModuleName(ModuleName = "first")
    class First implements INamedTestService {
    }

    @ModuleName(ModuleName = "second")
    class Second implements INamedTestService {
    }
}
