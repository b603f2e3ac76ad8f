/*
 * Supplies a ZooKeeper client paired with a Semaphore; building it may fail with an IOException.
 */
package com.dorsaza.core.zookeeper.internal;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.apache.zookeeper.ZooKeeper;
import org.javatuples.Pair;

public interface IZookeeperClientProvider {
    public abstract Pair<Semaphore, ZooKeeper> getZooKeeper() throws IOException;
}
