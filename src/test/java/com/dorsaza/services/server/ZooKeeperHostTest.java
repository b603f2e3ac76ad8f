package com.dorsaza.services.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.support.IServiceCommandManager;
import com.dorsaza.core.cplatform.support.ServiceCommandDescriptor;
import com.dorsaza.core.cplatform.transport.ITransportClient;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;
import com.google.inject.Injector;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Program started in this JVM on hostA/umsSettings.json against a real ZooKeeper.
 */
class ZooKeeperHostTest {
    private static final Set<String> IDS = Set.of("IDemo1TestService.Say_name", "IHello2Service.Say_name");
    private static ServerCnxnFactory zooKeeper;
    private static Injector container;

    @BeforeAll
    static void startHost() throws Exception {
        zooKeeper = TestZooKeeper.start();
        Program.main(new String[]{"hostA/"});
        container = ServiceLocator.getCurrent();
    }

    @AfterAll
    static void stopZooKeeper() {
        zooKeeper.shutdown();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            Thread.sleep(100);
        assertTrue(condition.call());
    }

    static RemoteInvokeMessage invoke(String serviceId, String name) {
        RemoteInvokeMessage message = new RemoteInvokeMessage();
        message.ServiceId = serviceId;
        message.Parameters = new HashMap<>(Map.of("name", name));
        message.DecodeJOject = true;
        return message;
    }

    @Test
    void startPublishesRoutesAndCommands() throws Exception {
        waitFor(() -> container.getInstance(IServiceCommandManager.class).GetServiceCommandsAsync().stream()
                .map(ServiceCommandDescriptor::getServiceId).collect(Collectors.toSet()).equals(IDS));
        Map<String, ServiceRoute> routes = container.getInstance(IServiceRouteManager.class).GetRoutesAsync().stream()
                .collect(Collectors.toMap(r -> r.ServiceDescriptor.Id, r -> r));
        assertEquals(IDS, routes.keySet());
        assertEquals("api/hello/say", routes.get("IDemo1TestService.Say_name").ServiceDescriptor.RoutePath);
        assertEquals("[127.0.0.1:19981]", routes.get("IDemo1TestService.Say_name").Address.toString());
    }

    @Test
    void callOverTcpGetsItsResultAndAnUnknownIdNone() throws Throwable {
        ITransportClient client = container.getInstance(ITransportClientFactory.class)
                .createClientAsync(new InetSocketAddress("127.0.0.1", 19981));
        assertEquals("\"bob:say hello\"", client.sendAsync(invoke("IDemo1TestService.Say_name", "bob"), 5000).Result);
        assertThrows(Exception.class, () -> client.sendAsync(invoke("IDemo1TestService.Nope_name", "bob"), 1000));
    }

    @Test
    void restartOnAnotherPortPublishesTheNewAddress() throws Exception {
        IServiceRouteManager routeManager = container.getInstance(IServiceRouteManager.class);
        for (String host : new String[]{"hostA/", "hostB/"}) {
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), Program.class.getName(), host)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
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
