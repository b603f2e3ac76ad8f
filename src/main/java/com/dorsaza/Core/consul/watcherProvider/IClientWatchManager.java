/*
 * Holds one map from a path to the watchers registered for it. As an interface field it is static,
 * so every implementing instance shares the same map.
 */
package com.dorsaza.core.consul.watcherProvider;

import com.dorsaza.core.consul.watcherProvider.implementation.Watcher;

import java.util.HashMap;
import java.util.HashSet;

public interface IClientWatchManager {

    public final HashMap<String, HashSet<Watcher>> DataWatches = new HashMap<String, HashSet<Watcher>>();
}
