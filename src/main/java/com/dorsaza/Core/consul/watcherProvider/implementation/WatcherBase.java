/*
 * Forwards Process to ProcessImpl, so subclasses put their polling logic in ProcessImpl only.
 */
package com.dorsaza.core.consul.watcherProvider.implementation;

public abstract class WatcherBase extends Watcher {

    protected WatcherBase() {
        super();
    }

    @Override
    public void Process() {
        this.ProcessImpl();
    }

    protected abstract void ProcessImpl();
}
