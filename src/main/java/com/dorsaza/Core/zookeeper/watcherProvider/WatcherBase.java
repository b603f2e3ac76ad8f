/*
 * Base for ZooKeeper watchers that keeps the watched path and routes every event to ProcessImpl.
 */
package com.dorsaza.core.zookeeper.watcherProvider;

import java.io.IOException;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

@SuppressWarnings("ALL")
public abstract class WatcherBase implements Watcher {
    protected String Path;
    protected WatcherBase(String path){
        this.Path = path;
    }

    @Override
    public void process(WatchedEvent watchedEvent) {
        try {
            this.ProcessImpl(watchedEvent);
        }catch (Exception exception){
            // Any exception from a subclass is printed and swallowed, so none propagates out of
            // process.
            System.out.println(exception.getMessage());
        }
    }

    protected abstract void ProcessImpl(WatchedEvent watchedEvent) throws InterruptedException, IOException;
}
