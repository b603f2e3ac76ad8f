/*
 * Polls one Consul key as raw bytes and passes the old and new values to a callback, then keeps
 * the new value for the next round. The constructor registers the watcher in the shared watch map.
 * Each Process call re-registers it, asks allowChange whether the path may be read, and then
 * fetches the key.
 */
package com.dorsaza.core.consul.watcherProvider.implementation;

import com.ecwid.consul.v1.ConsulClient;
import com.dorsaza.core.consul.utilitys.ConsulClientExtensions;
import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;

import java.util.function.Function;

public class NodeMonitorWatcher extends WatcherBase {

    private final IClientWatchManager manager;
    private final Action<byte[], byte[]> action;
    private final String path;
    private final Function<String, Boolean> allowChange;
    /**
     * Starts as an empty array, so the first callback gets a zero-length old value.
     */
    private byte[] currentData = new byte[]{};
    private final Func<ConsulClient> clientCall;

    public NodeMonitorWatcher(Func<ConsulClient> clientCall, IClientWatchManager manager, String path, Action<byte[], byte[]> action, Function<String, Boolean> allowChange) {
        this.action = action;
        this.manager = manager;
        this.clientCall = clientCall;
        this.path = path;
        this.allowChange = allowChange;
        this.RegisterWatch();
    }

    public NodeMonitorWatcher setCurrentData(byte[] currentData) {
        // Unlike the children watcher, this setter stores null as given.
        this.currentData = currentData;
        return this;
    }

    @Override
    protected void ProcessImpl() {
        // Re-registering comes before the allowChange check, so a skipped round still leaves this
        // instance registered for the path.
        this.RegisterWatch(this);
        // A null allowChange means the key is read on every round.
        if (this.allowChange != null && !this.allowChange.apply(this.path)) {
            return;
        }

        ConsulClient client = this.clientCall.invoke();
        byte[] result = ConsulClientExtensions.getDataAsync(client, this.path);
        // Null means the key is absent. The callback is then skipped and the old value is kept.
        if (result != null) {
            // The callback runs whenever a value exists, even if its bytes are unchanged.
            this.action.invoke(this.currentData, result);
            this.setCurrentData(result);
        }
    }

    private void RegisterWatch(Watcher watcher) {
        // Register replaces only watchers of the same class at a path. A node watcher and a
        // children watcher on one path can therefore both stay registered.
        ChildWatchRegistration registration = null;
        if (watcher != null) {
            registration = new ChildWatchRegistration(this.manager, watcher, this.path);
        } else {
            registration = new ChildWatchRegistration(this.manager, this, this.path);
        }
        registration.Register();
    }

    private void RegisterWatch() {
        this.RegisterWatch(null);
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
