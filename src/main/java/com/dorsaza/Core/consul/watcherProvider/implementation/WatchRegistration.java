package com.dorsaza.core.consul.watcherProvider.implementation;

import java.util.HashMap;
import java.util.HashSet;

public abstract class WatchRegistration {

    private final Watcher watcher;
    private final String clientPath;

    protected WatchRegistration(Watcher watcher, String clientPath) {
        this.watcher = watcher;
        this.clientPath = clientPath;
    }

    protected abstract HashMap<String, HashSet<Watcher>> GetWatches();

    /**
     * Locks the shared map so registration and the timer's snapshot never interleave.
     */
    public void Register() {
        HashMap<String, HashSet<Watcher>> watches = this.GetWatches();
        synchronized (watches) {
            HashSet<Watcher> watchers = watches.get(this.clientPath);
            // The first registration for a path creates its set.
            if (watchers == null) {
                watchers = new HashSet<Watcher>();
                watches.put(this.clientPath, watchers);
            }
            // at most one watcher of each class per path: the newest, which holds the data last
            // read for the path
            watchers.removeIf(w -> w.getClass() == this.watcher.getClass());
            watchers.add(this.watcher);
        }
    }
}
