package com.dorsaza.services.server;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server from the zookeeper jar, in the test's JVM, on the port that the test
 * settings (hostA/, hostB/) name, with its data in a new temporary folder.
 */
final class TestZooKeeper {
    static final int PORT = 21810;

    static ServerCnxnFactory start() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", PORT), 60);
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        return factory;
    }

    private TestZooKeeper() {
    }
}
