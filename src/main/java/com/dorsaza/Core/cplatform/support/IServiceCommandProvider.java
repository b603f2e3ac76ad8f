/*
 * Looks up the ServiceCommand settings for a service id and runs injection text with optional
 * namespaces.
 */
package com.dorsaza.core.cplatform.support;

import java.io.IOException;

public interface IServiceCommandProvider {
    ServiceCommand GetCommand(String serviceId) throws IOException, InterruptedException;
    Object Run(String text, String... injectionNamespaces);
}
