/*
 * Builds a container from the hostA/ settings, writes its routes and commands, and uses a second
 * ZooKeeper session to confirm the nodes and keep Demo1's route data. After both managers clear,
 * the route and command paths must be gone while /services stays. The route path and Demo1's node
 * are then created again from outside, and the test waits for the route manager's Created event
 * for that id.
 */
package com.dorsaza.services.server;

import static com.dorsaza.services.server.ZooKeeperHostTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.services.client.Client;
import com.google.inject.Injector;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.Test;

/**
 * The ZooKeeper managers of a container built from hostA/ (no server started) clear their paths,
 * and the route watcher follows the route path when it is created again.
 */
class ZooKeeperClearTest {

    @Test
    void clearRemovesTheRoutesAndCommandsAndTheWatcherSeesThemComeBack() throws Exception {
        ServerCnxnFactory zooKeeper = TestZooKeeper.start();
        // A second session on the test server, with a watcher that ignores events, which reads and
        // writes nodes the way another process would.
        ZooKeeper other = new ZooKeeper("127.0.0.1:" + TestZooKeeper.PORT, 30000, e -> { });
        try {
            Injector container = Client.buildContainer("hostA/umsSettings.json");
            // Processor time 0 is passed because no server runs here to measure one.
            container.getInstance(IServiceRouteProvider.class).RegisterRoutes(0);
            container.getInstance(IServiceCommandManager.class).SetServiceCommandsAsync();
            IServiceRouteManager routes = container.getInstance(IServiceRouteManager.class);
            // Both writes complete asynchronously, so this waits for a command node and for all
            // three routes to be read back.
            waitFor(() -> other.exists("/services/serviceCommands/IDemo1TestService.Say_name", false) != null
                    && routes.GetRoutesAsync().size() == 3);
            // Kept so that the same route node can be written back after the clear.
            byte[] demo1 = other.getData("/services/serviceRoutes/IDemo1TestService.Say_name", false, null);

            routes.ClearAsync();
            container.getInstance(IServiceCommandManager.class).ClearAsync();
            assertNull(other.exists("/services/serviceRoutes", false));
            assertNull(other.exists("/services/serviceCommands", false));
            assertNotNull(other.exists("/services", false));

            ZooKeeperHostTest.RouteEvents events = new ZooKeeperHostTest.RouteEvents();
            IServiceRouteManager.Created.addListener(events, "created", ServiceRouteEventArgs.class);
            // ZooKeeper refuses a child whose parent is missing, so the route path is created
            // first.
            other.create("/services/serviceRoutes", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            other.create("/services/serviceRoutes/IDemo1TestService.Say_name", demo1, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            // The event shows that the watcher noticed the recreated path and read the node under
            // it.
            waitFor(() -> events.seen.contains("created IDemo1TestService.Say_name"));
        } finally {
            other.close();
            zooKeeper.shutdown();
        }
    }
}
