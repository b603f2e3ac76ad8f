/*
 * Watches one znode's data and reports each change to an action as an old/new byte pair. A
 * ZooKeeper watch fires once, so every NodeDataChanged event builds a fresh watcher and registers
 * it through getData. It then passes the previous and new data to the action and stores the new
 * data in that watcher for the next change. Other event types are ignored.
 */
package com.dorsaza.core.zookeeper.watcherProvider;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.javatuples.Pair;

public class NodeMonitorWatcher extends WatcherBase {

    private final Func<Pair<Semaphore, ZooKeeper>> zooKeeperCall;
    private final Action<byte[],byte[]> action;

    @FunctionalInterface
    public interface Func<T>{
        public abstract T invoke() throws IOException;
    }

    /**
     * Data seen at the last change. It stays null until SetCurrentData is called, so an unseeded
     * watcher reports null as the old data.
     */
    private byte[] currentData;

    public NodeMonitorWatcher(Func<Pair<Semaphore, ZooKeeper>> zooKeeperCall,
                              String path,
                              Action<byte[], byte[]> action){
        super(path);
        this.zooKeeperCall = zooKeeperCall;
        this.action = action;
    }

    public NodeMonitorWatcher SetCurrentData(byte[] currentData){
        this.currentData = currentData;
        return this;
    }

    @Override
    protected void ProcessImpl(WatchedEvent watchedEvent) throws InterruptedException, IOException {
        String path = this.Path;
        switch (watchedEvent.getType()){
            case NodeDataChanged: {
                try {
                    Pair<Semaphore, ZooKeeper> zooKeeper = this.zooKeeperCall.invoke();
                    NodeMonitorWatcher watcher = new NodeMonitorWatcher(this.zooKeeperCall, path, this.action);
                    // Reading and registering the new watcher in one call means no change slips
                    // between the read and the re-arm; a KeeperException here skips the action and
                    // leaves no watch on the path.
                    var newData = zooKeeper.getValue1().getData(path,watcher,new Stat());
                    this.action.invoke(this.currentData,newData);
                    watcher.SetCurrentData(newData);
                } catch (KeeperException e) {

                }
                break;
            }
        }
    }

    public interface Action<T,U>{
        public abstract void invoke(T oldData, U newData);
    }
}
