package com.dorsaza.core.zookeeper.watcherProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.ZooKeeper;
import org.javatuples.Pair;

/**
 * ZooKeeper watches fire once. Each handled event registers a fresh watcher for the same path and
 * action, and that watcher carries the listing just read as its old data.
 */
public class ChildrenMonitorWatcher extends WatcherBase {

    private final Func<Pair<Semaphore, ZooKeeper>> zooKeeperCall;
    private final Action<String[], String[]> action;

    @FunctionalInterface
    public interface Func<T>{
        public abstract T invoke() throws IOException;
    }

    /**
     * This stays null until SetCurrentData is called, so the first action call can receive null as
     * the old listing.
     */
    private String[] currentData;

    public ChildrenMonitorWatcher(Func<Pair<Semaphore, ZooKeeper>> zooKeeperCall,
                                  String path,
                                  Action<String[], String[]> action){
        super(path);
        this.zooKeeperCall = zooKeeperCall;
        this.action = action;
    }

    public ChildrenMonitorWatcher SetCurrentData(String[] currentData){
        this.currentData = currentData;
        return this;
    }


    @Override
    protected void ProcessImpl(WatchedEvent watchedEvent) throws InterruptedException, IOException {

        String path = this.Path;
        Pair<Semaphore, ZooKeeper> zooKeeper = this.zooKeeperCall.invoke();
        // The watcher built here starts without current data, so its old data is null unless it is
        // set afterwards.
        Func<ChildrenMonitorWatcher> getWatcher = () -> new ChildrenMonitorWatcher(this.zooKeeperCall, path, this.action);

        switch (watchedEvent.getType()){
            case NodeCreated: {
                try {
                    // A created node re-arms the children watch; the children it already has are
                    // all new to the action, and the listing is the next watcher's old data. A
                    // KeeperException is ignored, which leaves no watch on the path.
                    var watcher = getWatcher.invoke();
                    var childrens = zooKeeper.getValue1().getChildren(path, watcher).toArray(new String[0]);
                    this.action.invoke(new String[0], childrens);
                    watcher.SetCurrentData(childrens);
                } catch (KeeperException e) {

                }
                break;
            }
            case NodeChildrenChanged: {
                var watcher = getWatcher.invoke();
                try {
                    List<String> result = zooKeeper.getValue1().getChildren(path, watcher);
                    var childrens = result.toArray(new String[0]);
                    // The action runs before the next watcher receives the new listing.
                    this.action.invoke(currentData,childrens);
                    watcher.SetCurrentData(childrens);
                } catch (KeeperException.NoNodeException e) {
                    nodeGone(zooKeeper, watcher);
                } catch (KeeperException e) {
                    // Another failure (a lost connection, say) tells nothing of the children, so
                    // the action is not called.
                }
                break;
            }
            case NodeDeleted: {
                nodeGone(zooKeeper, getWatcher.invoke());
                break;
            }
        }
    }

    /**
     * A node that is gone has no children left; the next watcher waits for it to be created again.
     */
    private void nodeGone(Pair<Semaphore, ZooKeeper> zooKeeper, ChildrenMonitorWatcher watcher) throws InterruptedException {
        this.action.invoke(currentData,new String[0]);
        watcher.SetCurrentData(new String[0]);
        try {
            zooKeeper.getValue1().exists(this.Path, watcher);
        } catch (KeeperException e) {

        }
    }

    /**
     * The old value is passed first and the new value second.
     */
    public interface Action<T,U>{
        public abstract void invoke(T oldData, U newData);
    }
}
