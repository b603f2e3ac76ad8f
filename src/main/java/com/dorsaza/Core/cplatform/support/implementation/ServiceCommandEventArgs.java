/*
 * Event payload that carries the service command descriptor a created or removed event refers to.
 */
package com.dorsaza.core.cplatform.support.implementation;

import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;

public class ServiceCommandEventArgs {
    public ServiceCommandDescriptor Command;

    public ServiceCommandEventArgs(ServiceCommandDescriptor serviceCommand) {
        Command = serviceCommand;
    }
}
