/*
 * Starts a ConsulStandIn on port 18500 and runs Program in this JVM with hostC/ settings, using a
 * second ConsulClient as another host that reads and edits the KV store. The steps run in order.
 * First the published commands and routes are counted and a forwarded call is made. Then the other
 * client's edits must come back as route events, and a hostD/ child process must publish its route
 * on two runs. Last, clearing must empty both key prefixes.
 */
package com.dorsaza.services.server;

import static com.dorsaza.services.server.ZooKeeperHostTest.assertForwards;
import static com.dorsaza.services.server.ZooKeeperHostTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;
import com.ecwid.consul.v1.ConsulClient;
import com.google.inject.Injector;

import consul.ConsulStandIn;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Program started in this JVM with ConsulModule (hostC/umsSettings.json) against the Consul
 * stand-in; one test, as its steps build on each other.
 */
class ConsulHostTest {
    static final String ROUTES = "services/serviceRoutes/";
    static final String COMMANDS = "services/serviceCommands/";

    /** Records the route events that reach this host. */
    static class RouteEvents {
        final List<String> seen = new CopyOnWriteArrayList<>();

        void changed(ServiceRouteEventArgs e) {
            seen.add("changed " + e.Route.ServiceDescriptor.Id + " " + e.Route.Address);
        }

        void removed(ServiceRouteEventArgs e) {
            seen.add("removed " + e.Route.ServiceDescriptor.Id);
        }
    }

    static String value(ConsulClient client, String key) {
        // A missing key yields "", so contains checks simply stay false until the key appears.
        return client.getKVValue(key).getValue() == null ? "" : client.getKVValue(key).getValue().getDecodedValue();
    }

    @Test
    void hostPublishesServesWatchesRestartsAndClears() throws Throwable {
        ConsulStandIn consul = new ConsulStandIn(18500);
        consul.start();
        ConsulClient other = new ConsulClient("127.0.0.1", 18500);
        try {
            Program.main(new String[]{"hostC/"});
            Injector container = ServiceLocator.getCurrent();
            // getKVKeysOnly gives null while no key exists under the prefix, hence the null check
            // before counting.
            waitFor(() -> other.getKVKeysOnly(COMMANDS).getValue() != null && other.getKVKeysOnly(COMMANDS).getValue().size() == 3);
            assertEquals(3, other.getKVKeysOnly(ROUTES).getValue().size());
            String demo1 = value(other, ROUTES + "IDemo1TestService.Say_name");
            // The address inside a stored route is itself a JSON string, so Port appears with
            // escaped quotes.
            assertTrue(demo1.contains("\"RoutePath\":\"api/hello/say\"") && demo1.contains("\\\"Port\\\":19984"), demo1);

            waitFor(() -> container.getInstance(IServiceRouteProvider.class).getRouteByPath("api/hello/say") != null);
            assertForwards(container.getInstance(ITransportClientFactory.class).createClientAsync(new InetSocketAddress("127.0.0.1", 19984)));

            // Another host changes one route and removes another; the polling watchers bring both here.
            IServiceRouteManager routes = container.getInstance(IServiceRouteManager.class);
            RouteEvents events = new RouteEvents();
            // Listeners are bound to the RouteEvents instance by method name and by argument type.
            IServiceRouteManager.Changed.addListener(events, "changed", ServiceRouteEventArgs.class);
            IServiceRouteManager.Removed.addListener(events, "removed", ServiceRouteEventArgs.class);
            // Only the port inside the stored address changes, from 19984 to 19999; the Echo route
            // is deleted outright.
            other.setKVValue(ROUTES + "IDemo1TestService.Say_name", demo1.replace("\\\"Port\\\":19984", "\\\"Port\\\":19999"));
            other.deleteKVValue(ROUTES + ICommandTestService.class.getName() + ".Echo_text");
            // Polls once a second, for at most 90 s, until two events have arrived.
            for (int i = 0; i < 90 && events.seen.size() < 2; i++)
                Thread.sleep(1000);
            assertTrue(events.seen.containsAll(List.of("changed IDemo1TestService.Say_name [127.0.0.1:19999]",
                    "removed " + ICommandTestService.class.getName() + ".Echo_text")), events.seen.toString());
            // One of the three routes was deleted, which leaves two.
            assertEquals(2, routes.GetRoutesAsync().size());

            // A restart of another host, on the same Consul data.
            for (int run = 0; run < 2; run++) {
                // Runs Program in a child JVM with the same java binary and classpath, output
                // discarded, so hostD/ acts as a separate host.
                Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "-cp", System.getProperty("java.class.path"), Program.class.getName(), "hostD/")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                try {
                    waitFor(() -> value(other, ROUTES + "IHello2Service.Say_name").contains("\\\"Port\\\":19985"));
                    assertTrue(process.isAlive());
                } finally {
                    process.destroy();
                    process.waitFor();
                }
                // Wiping the routes prefix after the first run means the second run must publish
                // its route again from empty.
                if (run == 0)
                    other.deleteKVValues(ROUTES);
            }

            routes.ClearAsync();
            container.getInstance(IServiceCommandManager.class).ClearAsync();
            // Both prefixes must read as null, which means no key is left under either.
            assertNull(other.getKVKeysOnly(ROUTES).getValue());
            assertNull(other.getKVKeysOnly(COMMANDS).getValue());
        } finally {
            consul.stop();
        }
    }
}
