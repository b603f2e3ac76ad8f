/*
 * Base provider that leaves command lookup to subclasses and gives Run a body that ignores its
 * arguments and returns null.
 */
package com.dorsaza.core.cplatform.support.implementation;

import com.dorsaza.core.cplatform.support.IServiceCommandProvider;
import com.dorsaza.core.cplatform.support.ServiceCommand;

import java.io.IOException;

public abstract class ServiceCommandBase implements IServiceCommandProvider {

    @Override
    public abstract ServiceCommand GetCommand(String serviceId) throws IOException, InterruptedException;

    @Override
    public Object Run(String text, String... injectionNamespaces) {
        return null;
    }
}
