/*
 * Declares how service command descriptors are read, replaced and cleared, and exposes three event
 * delegates for creation, removal and change. Fields in an interface are implicitly static and
 * final, so every implementation shares the same three delegate instances.
 */
package com.dorsaza.core.cplatform.support;

import java.io.IOException;
import java.util.Collection;

public interface IServiceCommandManager {
    ServiceCommandDelegate Created = new ServiceCommandDelegate<>();

    ServiceCommandDelegate Removed = new ServiceCommandDelegate<>();

    ServiceCommandChangeDelegate Changed = new ServiceCommandChangeDelegate<>();

    Collection<ServiceCommandDescriptor> GetServiceCommandsAsync() throws IOException, InterruptedException;

    void SetServiceCommandsAsync(Collection<ServiceCommandDescriptor> serviceCommands) throws IOException, InterruptedException;

    void SetServiceCommandsAsync() throws IOException;

    void ClearAsync() throws InterruptedException, IOException;
}
