/*
 * Polls a Consul key prefix and reads the values stored under it. It maps those values through the
 * caller's function, prefixes each result with the path, and passes the old and new arrays to a
 * callback. The constructor registers the watcher in the shared watch map. After that, the
 * manager's timer calls Process, which re-registers the watcher, reads the prefix and keeps the
 * result as the old data for the next round.
 */
package com.dorsaza.core.consul.watcherProvider.implementation;

import com.ecwid.consul.v1.ConsulClient;
import com.dorsaza.core.consul.utilitys.ConsulClientExtensions;
import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;

import java.util.Arrays;
import java.util.function.Function;

public class ChildrenMonitorWatcher extends WatcherBase {

    private final Action<String[], String[]> action;
    private final IClientWatchManager manager;
    private final String path;
    private final Function<String[], String[]> func;
    /**
     * Starts empty, so the first callback gets a zero-length old array rather than null.
     */
    private String[] currentData = new String[0];
    private final Func<ConsulClient> clientCall;

    public ChildrenMonitorWatcher(Func<ConsulClient> clientCall, IClientWatchManager manager, String path, Action<String[], String[]> action, Function<String[], String[]> func) {
        this.action = action;
        this.manager = manager;
        this.clientCall = clientCall;
        this.path = path;
        this.func = func;
        // Registering in the constructor means the watcher is polled from the next timer round
        // onward, with no further call needed.
        RegisterWatch();
    }

    public ChildrenMonitorWatcher SetCurrentData(String[] currentData) {
        // A null argument is stored as an empty array, so currentData is never null.
        this.currentData = currentData == null ? new String[0] : currentData;
        return this;
    }

    @Override
    protected void ProcessImpl() {
        // Re-registering keeps this watcher as the one of its class for the path.
        RegisterWatch(this);
        ConsulClient client = clientCall.invoke();
        String[] result = ConsulClientExtensions.getChildrenAsync(client, path);
        // A null result means nothing is stored under the prefix. The callback is then skipped and
        // the old data is kept.
        if (result != null) {
            // Each string returned by func is appended to path. For example, path "svc/" and "a"
            // give "svc/a".
            String[] convertResult = Arrays.stream(this.func.apply(result)).map(key -> this.path + key).toArray(String[]::new);
            // The callback runs on every round that finds data, even when the new array equals the
            // old one.
            this.action.invoke(this.currentData, convertResult);
            this.SetCurrentData(convertResult);
        }
    }

    /**
     * Passing null registers this instance. Either branch hands Register a watcher for this.path,
     * replacing any other ChildrenMonitorWatcher on that path.
     */
    private void RegisterWatch(Watcher watcher) {
        ChildWatchRegistration registration = null;
        if (watcher != null) {
            registration = new ChildWatchRegistration(this.manager, watcher, this.path);
        } else {
            registration = new ChildWatchRegistration(this.manager, this, this.path);
        }
        registration.Register();
    }

    private void RegisterWatch() {
        RegisterWatch(null);
    }

    @FunctionalInterface
    public static interface Action<T, U> {
        void invoke(T t, U u);
    }
    
    @FunctionalInterface
    public static interface Func<T> {
        T invoke();
    }
}
