/*
 * A timer waits one interval and then repeats at that interval. On each tick it snapshots every
 * watcher in the shared map and calls Process on each one.
 */
package com.dorsaza.core.consul.watcherProvider.implementation;

import com.dorsaza.core.consul.configurations.ConfigInfo;
import com.dorsaza.core.consul.watcherProvider.IClientWatchManager;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ClientWatchManager implements IClientWatchManager {

    private final static Logger logger = LoggerFactory.getLogger(ClientWatchManager.class);
    /**
     * Timer runs its tasks on a single background thread, so rounds never overlap. A slow round
     * delays the next one.
     */
    private final Timer timer = new Timer();

    public ClientWatchManager(ConfigInfo config) {
        this.timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Watching();
                    }

                },
                config.WatchInterval,
                config.WatchInterval
        );
    }

    /**
     * Copies the watchers into a set under the map's lock. Watchers re-register from inside
     * Process, which changes the map, so iterating the map directly would risk a
     * ConcurrentModificationException.
     */
    private HashSet<Watcher> Materialize() {
        HashSet<Watcher> result = new HashSet<Watcher>();
        // Locks the same object that WatchRegistration.Register locks, so a snapshot never sees a
        // half-updated set.
        synchronized (DataWatches) {
            for (HashSet<Watcher> ws : DataWatches.values()) {
                for (Watcher watcher : ws) {
                    if (!result.contains(watcher)) {
                        result.add(watcher);
                    }
                }
            }
        }
        return result;
    }

    private void Watching() {
        try {
            // A watcher registered under more than one path appears only once in the set, so it is
            // processed once per round.
            HashSet<Watcher> watches = this.Materialize();
            for (Watcher watch : watches) {
                watch.Process();
            }
        } catch (Exception ex) {
            logger.error(String.format("message:%s", ex.getLocalizedMessage()));
        }
    }
}
