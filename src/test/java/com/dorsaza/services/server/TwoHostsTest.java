/*
 * Starts a test ZooKeeper and two Program hosts as child processes, then builds a client container
 * from the hostA/ settings and waits until every route lists both addresses. Calls to
 * api/hello/say are checked against the lines each host logs. One host is then stopped, later
 * calls must all reach the other, and the routes must shrink to its address alone. The finally
 * block stops any host that started, then ZooKeeper.
 */
package com.dorsaza.services.server;

import static com.dorsaza.services.server.ZooKeeperHostTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.services.client.Client;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.Test;

/**
 * Two hosts of the same services, each in its own JVM, on hostA/ and hostB/; calls come from a
 * client container in this JVM.
 */
class TwoHostsTest {

    /**
     * Runs Program in a new JVM using this JVM's java binary and class path, with the host folder
     * as its one argument, and merges its output and errors into the log file.
     */
    static Process start(String host, File log) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Program.class.getName(), host)
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    static Process started(String host, File log, int port) throws Exception {
        Process process = start(host, log);
        // A refused connection throws IOException and counts as not ready, so the log is read only
        // once the port accepts connections.
        waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return Files.readString(log.toPath()).contains("服务路由添加成功");
            } catch (IOException e) {
                return false;
            }
        });
        return process;
    }

    static long served(File log) throws Exception {
        // Counts the log lines that are exactly the input printed for name bob, one per call this
        // host served.
        return Files.readAllLines(log.toPath()).stream().filter(l -> l.equals("rpc input:bob")).count();
    }

    @Test
    void callsAlternateAndAStoppedHostIsSkippedThenRemoved() throws Exception {
        ServerCnxnFactory zooKeeper = TestZooKeeper.start();
        File logA = File.createTempFile("hostA", ".log");
        File logB = File.createTempFile("hostB", ".log");
        Process hostA = null;
        Process hostB = null;
        try {
            // One after the other: route writes to ZooKeeper take no lock. Routes are written
            // before the listener is up, and a probe before that would mark a host down.
            hostA = started("hostA/", logA, 19981);
            hostB = started("hostB/", logB, 19982);
            Injector client = Client.buildContainer("hostA/umsSettings.json");
            IServiceRouteManager routes = client.getInstance(IServiceRouteManager.class);
            waitFor(() -> routes.GetRoutesAsync().stream().allMatch(r -> r.Address.size() == 2));
            IServiceProxyProvider proxy = client.getInstance(IServiceProxyProvider.class);
            for (int i = 0; i < 4; i++)
                assertEquals("\"bob:say hello\"", proxy.Invoke(new HashMap<>(Map.of("name", "bob")), "api/hello/say", Object.class));
            // Four calls split two and two, so successive calls alternate between the hosts.
            assertEquals(2, served(logA));
            assertEquals(2, served(logB));

            hostB.destroy();
            hostB.waitFor();
            Thread.sleep(12000);
            for (int i = 0; i < 4; i++)
                assertEquals("\"bob:say hello\"", proxy.Invoke(new HashMap<>(Map.of("name", "bob")), "api/hello/say", Object.class));
            // Every call after the stop lands on hostA: its 2 earlier calls plus these 4 give 6.
            assertEquals(6, served(logA));

            // Polls once a second for up to 90 seconds until every route lists only hostA, then
            // asserts through waitFor, which allows 30 seconds more.
            for (int i = 0; i < 90 && !routes.GetRoutesAsync().stream().allMatch(r -> r.Address.toString().equals("[127.0.0.1:19981]")); i++)
                Thread.sleep(1000);
            waitFor(() -> routes.GetRoutesAsync().stream().allMatch(r -> r.Address.toString().equals("[127.0.0.1:19981]")));
        } finally {
            // A host is still null here only when its start threw before the assignment.
            for (Process host : new Process[]{hostA, hostB})
                if (host != null) {
                    host.destroy();
                    host.waitFor();
                }
            zooKeeper.shutdown();
        }
    }
}
