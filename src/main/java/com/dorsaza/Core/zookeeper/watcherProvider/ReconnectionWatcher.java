/*
 * Adapts ZooKeeper's session-state notifications to three callbacks supplied at construction. Node
 * watch events are ignored, and a callback's exception is logged and swallowed, so process never
 * throws it.
 */
package com.dorsaza.core.zookeeper.watcherProvider;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's default watcher: runs one action for each connection state (connected,
 * disconnected, session expired). An action's failure is logged.
 */
public class ReconnectionWatcher implements Watcher {
    private static final Logger logger = LoggerFactory.getLogger(ReconnectionWatcher.class);

    /**
     * Unlike Runnable, an action may throw checked exceptions, which process catches.
     */
    @FunctionalInterface
    public interface Action {
        void invoke() throws Exception;
    }

    private final Action connected;
    private final Action disconnected;
    private final Action expired;

    /**
     * Null actions are not rejected; for that state, the NullPointerException is caught and
     * logged.
     */
    public ReconnectionWatcher(Action connected, Action disconnected, Action expired) {
        this.connected = connected;
        this.disconnected = disconnected;
        this.expired = expired;
    }

    @Override
    public void process(WatchedEvent watchedEvent) {
        // Only connection-state notifications have type None; watch events on nodes return here
        // with no action.
        if (watchedEvent.getType() != Event.EventType.None)
            return;
        try {
            switch (watchedEvent.getState()) {
                case SyncConnected:
                    connected.invoke();
                    break;
                case Disconnected:
                    disconnected.invoke();
                    break;
                case Expired:
                    expired.invoke();
                    break;
                // Other states, such as AuthFailed or ConnectedReadOnly, run no action.
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error("处理 ZooKeeper 连接状态 " + watchedEvent.getState() + " 时发生了错误。", e);
        }
    }
}
