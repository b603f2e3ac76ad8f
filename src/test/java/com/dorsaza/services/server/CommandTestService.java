/*
 * Implements ICommandTestService; Echo returns its argument unchanged.
 */
package com.dorsaza.services.server;

import com.dorsaza.core.cplatform.ioc.ServiceBase;

public class CommandTestService extends ServiceBase implements ICommandTestService {
    @Override
    public String Echo(String text) {
        return text;
    }
}
