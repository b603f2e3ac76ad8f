/*
 * Keeps service ids in a concurrent deque, adding an id only when it is not already present, and
 * reports whether an id was added. Lookups scan the deque linearly.
 */
package com.dorsaza.core.cplatform.runtime.client.implementation;

import com.dorsaza.core.cplatform.runtime.client.IServiceHeartbeatManager;

import java.util.concurrent.ConcurrentLinkedDeque;

public class DefaultServiceHeartbeatManager implements IServiceHeartbeatManager {
    private final ConcurrentLinkedDeque<String> whitelist = new ConcurrentLinkedDeque<>();
    @Override
    public void addWhitelist(final String serviceId) {
        if (!whitelist.contains(serviceId))
            whitelist.add(serviceId);
    }
    @Override
    public Boolean existsWhitelist(String serviceId) {
        return whitelist.contains(serviceId);
    }
}
