/*
 * Builds the container once from hostA/umsSettings.json through Client.buildContainer and shares
 * it across all tests, which read service entries, commands, options and named bindings from it.
 * Some tests use framework classes directly: the route parser, the registry configuration readers,
 * the overload entries, a ServiceCommandProvider with no command manager, and a ServiceHost with
 * empty lists.
 */
package com.dorsaza.services.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsaza.Core.ServiceHosting.Implementation.ServiceBuilder;
import com.dorsaza.Core.ServiceHosting.Implementation.ServiceHost;
import com.dorsaza.core.consul.configurations.ConsulConfiguration;
import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.enums.AddressSelectorMode;
import com.dorsaza.core.cplatform.routing.template.RoutePatternParser;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.IClrServiceEntryFactory;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandProvider;
import com.dorsaza.core.zookeeper.configurations.ZookeeperConfiguration;
import com.dorsaza.services.client.Client;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The container that Program builds, from a settings file, without starting the server (no
 * registry needed).
 */
class ProgramContainerTest {
    private static Injector container;

    @BeforeAll
    static void build() throws Exception {
        container = Client.buildContainer("hostA/umsSettings.json");
    }

    @Test
    void containerFindsTheEntriesOfBothDemoServices() throws Exception {
        // Maps each entry's descriptor id to its route path. Collectors.toMap throws on a
        // duplicate key, so two entries with one id fail here.
        Map<String, String> routes = container.getInstance(IServiceEntryProvider.class)
                .getEntries().stream().collect(Collectors.toMap(e -> e.Descriptor.Id, (ServiceEntry e) -> e.RoutePath));

        assertEquals("api/hello/say", routes.get("IDemo1TestService.Say_name"));
        assertEquals("api/hello2/say", routes.get("IHello2Service.Say_name"));
        // The two-argument form gives the same path as the one that names the method.
        assertEquals("api/user", RoutePatternParser.Parse("api/{Service}", "IUserService"));
        // Equal descriptors are one in a set.
        assertEquals(1, new HashSet<>(List.of(new ServiceDescriptor(), new ServiceDescriptor())).size());
    }

    @Test
    void settingsFillTheOptionsWithTheirLists() throws Exception {
        // The settings must fill Packages with one entry and InjectionNamespaces with a, b, c in
        // that order.
        assertEquals(1, AppConfig.ServerOptions.Packages.size());
        assertArrayEquals(new String[]{"a", "b", "c"}, AppConfig.ServerOptions.InjectionNamespaces);

        // The registry sections are read from the file named, not from the settings loaded before.
        new ZookeeperConfiguration().addZookeeperFile("umsSettings.json");
        assertEquals("127.0.0.1:2181", com.dorsaza.core.zookeeper.AppConfig.Options.ConnectionString);
        new ConsulConfiguration().addConsulFile("hostC/umsSettings.json");
        // The Consul options must point at port 18500, the port ConsulHostTest starts its server
        // on.
        assertEquals("127.0.0.1:18500", com.dorsaza.core.consul.AppConfig.Options.ConnectionString);
    }

    @Test
    void entriesCarryTheirMetadataAndCallTheirOwnOverload() throws Throwable {
        // Finds the Echo entry by its id: interface name, ".", method name, "_", then parameter
        // name.
        ServiceDescriptor echo = container.getInstance(IServiceEntryManager.class).getEntries().stream()
                .filter(e -> e.Descriptor.Id.equals(ICommandTestService.class.getName() + ".Echo_text")).findFirst().get().Descriptor;
        assertEquals("GET,POST", echo.Metadatas.get("HttpMethod"));
        assertEquals("java.lang.String", echo.Metadatas.get("Kind"));

        // One map holds the arguments of both overloads; each entry must take only the parameter
        // its own id names. So Echo("ab") gives "ab", and Echo(2) gives "ab" twice, "abab".
        HashMap<String, Object> parameters = new HashMap<>(Map.of("text", "ab", "times", 2));
        Map<String, Object> results = new HashMap<>();
        for (ServiceEntry entry : container.getInstance(IClrServiceEntryFactory.class).createServiceEntry(IOverloadTestService.class))
            results.put(entry.Descriptor.Id, entry.Func.invoke(null, parameters));
        // The two overload ids differ only in their suffixes, _text and _times, which keeps them
        // apart in results.
        String id = IOverloadTestService.class.getName() + ".Echo";
        assertEquals(Map.of(id + "_text", "ab", id + "_times", "abab"), results);

        // Implementations of one service under their own module names.
        assertEquals(Set.of("first", "second"), container.getInstance(Key.get(new TypeLiteral<Map<String, INamedTestService>>() {
        })).keySet());
    }

    @Test
    void withoutACommandManagerTheCommandComesFromTheEntry() throws Exception {
        // With null in place of a command manager, Echo must still report the HashAlgorithm
        // strategy from its Command, and the demo method must report Polling.
        ServiceCommandProvider provider = new ServiceCommandProvider(container.getInstance(IServiceEntryManager.class), null);
        assertEquals(AddressSelectorMode.HashAlgorithm, provider.GetCommand(ICommandTestService.class.getName() + ".Echo_text").ShuntStrategy);
        assertEquals(AddressSelectorMode.Polling, provider.GetCommand("IDemo1TestService.Say_name").ShuntStrategy);
    }

    @Test
    void aHostWithoutLifetimeRuns() throws Exception {
        // A host built with empty lists must initialize and run without throwing.
        ServiceHost host = new ServiceHost(new ServiceBuilder(), new ArrayList<>(), new ArrayList<>());
        host.initialize();
        host.run();
    }
}
