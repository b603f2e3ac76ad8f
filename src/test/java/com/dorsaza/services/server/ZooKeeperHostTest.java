/*
 * Starts a test ZooKeeper and runs Program.main on hostA/ in this JVM once for all tests, then
 * takes the container from ServiceLocator. The tests share that one host and server. They check
 * the published commands and routes, direct TCP calls, the frame limit, concurrent calls on one
 * connection, forwarding from Hello2, command settings, route changes made by another session, and
 * a host started in a child process. Tests that change nodes restore them afterward. waitFor and
 * RouteEvents are also used by the other ZooKeeper tests.
 */
package com.dorsaza.services.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsaza.core.cplatform.enums.AddressSelectorMode;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.support.IServiceCommandProvider;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;
import com.dorsaza.core.cplatform.transport.ITransportClient;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;
import com.google.inject.Injector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Program started in this JVM on hostA/umsSettings.json against a real ZooKeeper.
 */
class ZooKeeperHostTest {
    /**
     * The command-test id uses the fully qualified type name, while the other two ids use simple
     * names; each id is a type name, a dot, the method name, an underscore and the parameter name.
     */
    private static final String COMMAND_ID = ICommandTestService.class.getName() + ".Echo_text";
    /**
     * The three service ids hostA publishes; both the command set and the route set must equal
     * this set exactly.
     */
    private static final Set<String> IDS = Set.of("IDemo1TestService.Say_name", "IHello2Service.Say_name", COMMAND_ID);
    private static ServerCnxnFactory zooKeeper;
    private static Injector container;

    @BeforeAll
    static void startHost() throws Exception {
        // ZooKeeper has to be up before Program starts, because the host writes its routes and
        // commands there.
        zooKeeper = TestZooKeeper.start();
        Program.main(new String[]{"hostA/"});
        container = ServiceLocator.getCurrent();
    }

    @AfterAll
    static void stopZooKeeper() {
        zooKeeper.shutdown();
    }

    /**
     * Checks the condition every 100 ms, at most 300 times (about 30 seconds). It then calls the
     * condition once more and asserts the result, so a condition that never holds fails with the
     * lambda's text as the message. Exceptions thrown by the condition propagate.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call(), condition.toString());
    }

    /**
     * The parameters go into a mutable HashMap so that a test can clear them; Map.of alone would
     * throw on clear.
     */
    static RemoteInvokeMessage invoke(String serviceId, String name) {
        RemoteInvokeMessage message = new RemoteInvokeMessage();
        message.ServiceId = serviceId;
        message.Parameters = new HashMap<>(Map.of("name", name));
        message.DecodeJOject = true;
        return message;
    }

    @Test
    void startPublishesRoutesAndCommands() throws Exception {
        // Read again on each poll, because the commands are written asynchronously after the host
        // starts.
        Callable<Set<String>> commandIds = () -> container.getInstance(IServiceCommandManager.class)
                .GetServiceCommandsAsync().stream().map(ServiceCommandDescriptor::getServiceId).collect(Collectors.toSet());
        waitFor(() -> commandIds.call().equals(IDS));
        // toMap throws on a duplicate id, so this also checks that each id has a single route.
        Map<String, ServiceRoute> routes = container.getInstance(IServiceRouteManager.class).GetRoutesAsync().stream()
                .collect(Collectors.toMap(r -> r.ServiceDescriptor.Id, r -> r));
        assertEquals(IDS, routes.keySet());
        assertEquals("api/hello/say", routes.get("IDemo1TestService.Say_name").ServiceDescriptor.RoutePath);
        // Only this host's address is listed, written as the list's text form.
        assertEquals("[127.0.0.1:19981]", routes.get("IDemo1TestService.Say_name").Address.toString());
    }

    @Test
    void callOverTcpGetsItsResultAndAnUnknownIdNone() throws Throwable {
        // Connects to the host's port directly, so no route lookup or address selection takes
        // part.
        ITransportClient client = container.getInstance(ITransportClientFactory.class)
                .createClientAsync(new InetSocketAddress("127.0.0.1", 19981));
        // The result is returned as JSON text, hence the quotes inside the expected string.
        assertEquals("\"bob:say hello\"", client.sendAsync(invoke("IDemo1TestService.Say_name", "bob"), 5000).Result);
        // A call with an unknown service id throws within its 1000 ms timeout instead of returning
        // a result.
        assertThrows(Exception.class, () -> client.sendAsync(invoke("IDemo1TestService.Nope_name", "bob"), 1000));
        RemoteInvokeMessage noName = invoke("IDemo1TestService.Say_name", "bob");
        noName.Parameters.clear();
        // With no name parameter the service receives null and puts it into its reply.
        assertEquals("\"null:say hello\"", client.sendAsync(noName, 5000).Result);
        // No timeout: the call waits for its reply.
        assertEquals("\"tim:say hello\"", client.sendAsync(invoke("IDemo1TestService.Say_name", "tim"), 0).Result);
    }

    @Test
    void aFrameLongerThanTheLimitClosesTheConnection() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 19981)) {
            // Makes a hang fail after 5 seconds with a timeout, instead of blocking the test.
            socket.setSoTimeout(5000);
            // The first four bytes announce a frame longer than the server's limit, and '{' starts
            // its body.
            socket.getOutputStream().write(new byte[]{0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xf0, '{'});
            // -1 is end of stream: the server closed the connection rather than waiting for the
            // rest of the frame.
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void callsAtOnceOnOneConnectionEachGetTheirOwnReply() throws Exception {
        ITransportClient client = container.getInstance(ITransportClientFactory.class)
                .createClientAsync(new InetSocketAddress("127.0.0.1", 19981));
        // Twenty calls on separate threads over one connection; a reply delivered to the wrong
        // caller would carry another caller's name and fail the match below.
        List<CompletableFuture<Object>> replies = IntStream.range(0, 20).mapToObj(i -> CompletableFuture.supplyAsync(() -> {
            try {
                return client.sendAsync(invoke("IDemo1TestService.Say_name", "n" + i), 5000).Result;
            } catch (Throwable e) {
                // The supplier cannot throw checked exceptions, so failures are wrapped; get()
                // then throws them as an ExecutionException.
                throw new IllegalStateException(e);
            }
        }, Executors.newCachedThreadPool())).collect(Collectors.toList());
        for (int i = 0; i < replies.size(); i++)
            assertEquals("\"n" + i + ":say hello\"", replies.get(i).get());
    }

    @Test
    void hello2ForwardsThroughTheProxyToDemo1() throws Throwable {
        ITransportClient client = container.getInstance(ITransportClientFactory.class)
                .createClientAsync(new InetSocketAddress("127.0.0.1", 19981));
        // Hello2 forwards by route path, so this waits until the route for api/hello/say is known
        // here.
        waitFor(() -> container.getInstance(IServiceRouteProvider.class).getRouteByPath("api/hello/say") != null);
        assertForwards(client);
    }

    /** Hello2 answers, and the remote call it made reached Demo1 and returned its result. */
    static void assertForwards(ITransportClient client) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped so that the lines printed by the forwarded call can be checked.
        // Autoflush makes them visible in the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("\"ann:say hello\"", client.sendAsync(invoke("IHello2Service.Say_name", "ann"), 5000).Result);
        } finally {
            // Restored even when the call fails, so later output goes to the console again.
            System.setOut(out);
        }
        // The forwarded call carries the name with "_rpc" appended, and its own result is printed,
        // while Hello2 still replies with the plain name.
        assertTrue(printed.toString().contains("rpc input:ann_rpc"), printed.toString());
        assertTrue(printed.toString().contains("\"ann_rpc:say hello\""), printed.toString());
    }

    @Test
    void commandOfTheContractIsPublishedAndUsed() throws Exception {
        IServiceCommandProvider provider = container.getInstance(IServiceCommandProvider.class);
        // The contract's 3000 ms replaces the 1000 ms default of the server options; waitFor
        // allows time for the command to be read back after it is written.
        waitFor(() -> provider.GetCommand(COMMAND_ID).ExecutionTimeoutInMilliseconds == 3000);
        // The contract picks hash selection for its command, while Demo1's command keeps polling.
        assertEquals(AddressSelectorMode.HashAlgorithm, provider.GetCommand(COMMAND_ID).ShuntStrategy);
        assertEquals(AddressSelectorMode.Polling, provider.GetCommand("IDemo1TestService.Say_name").ShuntStrategy);
        // Typed as String, so the proxy returns hi without JSON quotes.
        assertEquals("hi", container.getInstance(IServiceProxyProvider.class)
                .Invoke(new HashMap<>(Map.of("text", "hi")), "api/commandtest/echo", String.class));
    }

    /** Records the route events that reach this host. */
    static class RouteEvents {
        /**
         * A copy-on-write list, because the listeners may add entries on a different thread from
         * the one that reads them.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        /**
         * Called by name through addListener, which is given the method name and
         * ServiceRouteEventArgs as its parameter type.
         */
        void created(ServiceRouteEventArgs e) {
            seen.add("created " + e.Route.ServiceDescriptor.Id);
        }

        void removed(ServiceRouteEventArgs e) {
            seen.add("removed " + e.Route.ServiceDescriptor.Id);
        }
    }

    @Test
    void routeChangesOfAnotherHostReachTheCache() throws Exception {
        IServiceRouteManager routeManager = container.getInstance(IServiceRouteManager.class);
        RouteEvents events = new RouteEvents();
        // The events are static, so the listeners are removed in the finally block to keep them
        // from recording in later tests.
        IServiceRouteManager.Created.addListener(events, "created", ServiceRouteEventArgs.class);
        IServiceRouteManager.Removed.addListener(events, "removed", ServiceRouteEventArgs.class);
        // A route and a command of an id of the test's own, so that the host's nodes stay as they are.
        String id = "IDemo1TestService.Other_name";
        String path = "/services/serviceRoutes/" + id;
        String commandPath = "/services/serviceCommands/" + id;
        ZooKeeper other = new ZooKeeper("127.0.0.1:" + TestZooKeeper.PORT, 30000, e -> { });
        try {
            // Both new nodes copy Demo1's data, so this waits until the host has written Demo1's
            // command as well as its route.
            waitFor(() -> other.exists("/services/serviceCommands/IDemo1TestService.Say_name", false) != null);
            // A copy of Demo1's route under another id and path, so the host's own nodes stay
            // untouched.
            other.create(path, renamed(other.getData("/services/serviceRoutes/IDemo1TestService.Say_name", false, null), id),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            other.create(commandPath, renamed(other.getData("/services/serviceCommands/IDemo1TestService.Say_name", false, null), id),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            waitFor(() -> routeManager.GetRoutesAsync().stream().anyMatch(r -> r.ServiceDescriptor.Id.equals(id)));
            IServiceRouteProvider routeProvider = container.getInstance(IServiceRouteProvider.class);
            assertEquals(id, routeProvider.Locate(id).ServiceDescriptor.Id);
            // Version -1 deletes the node whatever its current version.
            other.delete(path, -1);
            waitFor(() -> routeManager.GetRoutesAsync().stream().noneMatch(r -> r.ServiceDescriptor.Id.equals(id)));
            // The located route is dropped with it.
            waitFor(() -> routeProvider.Locate(id) == null);
            // The command manager drops the command of a removed route.
            waitFor(() -> other.exists(commandPath, false) == null);
            waitFor(() -> events.seen.containsAll(List.of("created " + id, "removed " + id)));
        } finally {
            IServiceRouteManager.Created.removeListener(events, "created", ServiceRouteEventArgs.class);
            IServiceRouteManager.Removed.removeListener(events, "removed", ServiceRouteEventArgs.class);
            other.close();
        }
    }

    /** A node's data with the id and route path of Demo1's Say moved to another id. */
    static byte[] renamed(byte[] data, String id) {
        // Replaces every occurrence of Demo1's Say id and route path in the node's UTF-8 text, so
        // the copy does not clash with the original route.
        return new String(data, StandardCharsets.UTF_8).replace("IDemo1TestService.Say_name", id)
                .replace("api/hello/say", "api/hello/other").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void restartOnAnotherPortPublishesTheNewAddress() throws Exception {
        IServiceRouteManager routeManager = container.getInstance(IServiceRouteManager.class);
        ZooKeeper other = new ZooKeeper("127.0.0.1:" + TestZooKeeper.PORT, 30000, e -> { });
        // Saves each route node first, so the finally block can write them back after the child
        // host has changed them.
        Map<String, byte[]> before = new HashMap<>();
        for (String id : IDS)
            before.put("/services/serviceRoutes/" + id, other.getData("/services/serviceRoutes/" + id, false, null));
        try {
            restartOn(routeManager);
        } finally {
            // The routes get back the host's address alone, as they were before the test.
            for (Map.Entry<String, byte[]> node : before.entrySet())
                other.setData(node.getKey(), node.getValue(), -1);
            // Waits until the cache has read the restored nodes, so later tests see only this
            // host's address again.
            waitFor(() -> routeManager.GetRoutesAsync().stream().allMatch(r -> r.Address.toString().equals("[127.0.0.1:19981]")));
            other.close();
        }
    }

    /**
     * For hostA/ and then hostB/, runs Program in a child JVM with its output discarded. It waits
     * until every route's address list contains that host's address, checks that the child is
     * still running, and then destroys it.
     */
    static void restartOn(IServiceRouteManager routeManager) throws Exception {
        for (String host : new String[]{"hostA/", "hostB/"}) {
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), Program.class.getName(), host)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                // The hostA/ settings listen on 19981 and the hostB/ settings on 19982.
                String address = host.equals("hostA/") ? "127.0.0.1:19981" : "127.0.0.1:19982";
                waitFor(() -> routeManager.GetRoutesAsync().stream().allMatch(r -> r.Address.toString().contains(address)));
                assertTrue(process.isAlive());
            } finally {
                process.destroy();
                process.waitFor();
            }
        }
    }
}
