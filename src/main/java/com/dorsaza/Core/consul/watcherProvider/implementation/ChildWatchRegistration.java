/*
 * Files a watcher under its path in the shared DataWatches map, which is the store the watch
 * manager polls.
 */
package com.dorsaza.core.consul.watcherProvider.implementation;

import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;

import java.util.HashMap;
import java.util.HashSet;

public class ChildWatchRegistration extends WatchRegistration {

    private final IClientWatchManager watchManager;

    public ChildWatchRegistration(IClientWatchManager watchManager, Watcher watcher, String clientPath) {
        super(watcher, clientPath);
        this.watchManager = watchManager;
    }

    @Override
    protected HashMap<String, HashSet<Watcher>> GetWatches() {
        // Reading the interface field through the instance still yields the one static map that
        // all managers share.
        return this.watchManager.DataWatches; 
    }
}
