/*
 * Builds one ZooKeeper client lazily from the first configured address and hands it out together
 * with a semaphore. A ReconnectionWatcher's callbacks release or acquire that semaphore.
 * getZooKeeper is synchronized, so concurrent first calls build only one client. The third
 * callback closes the current client and puts a freshly built one into the shared field.
 */
package com.dorsaza.core.zookeeper.internal.implementation;

import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;
import com.dorsaza.core.zookeeper.configurations.ConfigInfo;
import com.dorsaza.core.zookeeper.internal.IZookeeperClientProvider;
import com.dorsaza.core.zookeeper.watcherProvider.ReconnectionWatcher;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.apache.zookeeper.ZooKeeper;
import org.javatuples.Pair;

public class DefaultZookeeperClientProvider implements IZookeeperClientProvider {

    private ConfigInfo config;
    private Pair<Semaphore, ZooKeeper> zookeeperClient = null;

    public DefaultZookeeperClientProvider(ConfigInfo config) { this.config = config; }

    @Override public synchronized Pair<Semaphore, ZooKeeper> getZooKeeper() throws IOException {

        // Only the first configured address is used; an empty list makes get() throw
        // NoSuchElementException.
        AddressModel addr = this.config.Addresses.stream().findFirst().get();

        if(this.zookeeperClient == null && addr != null) {
            // The cast requires the first address to be an IpAddressModel, whose toString()
            // becomes the connect string.
            IpAddressModel ipAddress = (IpAddressModel) addr;
            this.zookeeperClient = CreateZooKeeper(ipAddress);
        }

        return zookeeperClient;
    }

    protected  Pair<Semaphore, ZooKeeper> CreateZooKeeper(IpAddressModel ipAddress) throws IOException {
        // Starts with two permits; each of the first two callbacks adds one, and the third takes
        // one before closing the client.
        Semaphore connectionWait =  new Semaphore(2);
        Pair<Semaphore, ZooKeeper> result = new Pair<Semaphore, ZooKeeper>(connectionWait,
            new ZooKeeper(ipAddress.toString(),
                    (int) this.config.SessionTimeout.toMillis(),
                new ReconnectionWatcher(
                        () -> connectionWait.release(),
                        () -> connectionWait.release(),
                        () -> {
                            connectionWait.acquire();
                            // Reads the shared field rather than the local result, so it closes
                            // whichever client is current when the callback runs.
                            this.zookeeperClient.getValue1().close();
                            this.zookeeperClient = CreateZooKeeper(ipAddress);
                        })
                ));


        return result;

    }
}
