/*
 * Starts a ZooKeeper server through TestZooKeeper, runs Program with hostM/ settings in this JVM,
 * and checks that the container's codec factory is the MessagePack one. A call to
 * IDemo1TestService.Say_name on port 19983 must return the JSON text "bob:say hello". Forwarding
 * is checked once the route cache holds api/hello/say.
 */
package com.dorsaza.services.server;

import static com.dorsaza.services.server.ZooKeeperHostTest.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsaza.core.codec.messagepack.MessagePackTransportMessageCodecFactory;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.transport.ITransportClient;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.transport.codec.ITransportMessageCodecFactory;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;
import com.google.inject.Injector;

import java.net.InetSocketAddress;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.junit.jupiter.api.Test;

/**
 * Program started in this JVM with MessagePackModule (hostM/umsSettings.json).
 */
class MessagePackHostTest {

    @Test
    void callsReturnTheSameResultsAsWithJson() throws Throwable {
        ServerCnxnFactory zooKeeper = TestZooKeeper.start();
        try {
            Program.main(new String[]{"hostM/"});
            Injector container = ServiceLocator.getCurrent();
            assertEquals(MessagePackTransportMessageCodecFactory.class, container.getInstance(ITransportMessageCodecFactory.class).getClass());
            ITransportClient client = container.getInstance(ITransportClientFactory.class)
                    .createClientAsync(new InetSocketAddress("127.0.0.1", 19983));
            // The result is compared as JSON text, so the quotes are part of the expected string.
            assertEquals("\"bob:say hello\"", client.sendAsync(invoke("IDemo1TestService.Say_name", "bob"), 5000).Result);
            // The host's route cache fills through the ZooKeeper watchers.
            ZooKeeperHostTest.waitFor(() -> container.getInstance(IServiceRouteProvider.class).getRouteByPath("api/hello/say") != null);
            ZooKeeperHostTest.assertForwards(client);
        } finally {
            // Shuts the server down even when an assertion fails.
            zooKeeper.shutdown();
        }
    }
}
