/*
 * Event payload for a changed service command. It carries the new descriptor in the inherited
 * Command field and the previous one in OldServiceCommand.
 */
package com.dorsaza.core.cplatform.support.implementation;

import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;

public class ServiceCommandChangedEventArgs extends ServiceCommandEventArgs {
    public ServiceCommandDescriptor OldServiceCommand;

    public ServiceCommandChangedEventArgs(ServiceCommandDescriptor serviceCommand, ServiceCommandDescriptor oldServiceCommand) {
        super(serviceCommand);
        OldServiceCommand = oldServiceCommand;
    }
}
