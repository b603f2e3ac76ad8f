package com.dorsaza.services.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsaza.core.cplatform.runtime.server.IServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;
import com.dorsaza.services.client.Client;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The container that Program builds, from a settings file, without starting the server (no
 * registry needed).
 */
class ProgramContainerTest {

    @Test
    void containerFindsTheEntriesOfBothDemoServices() throws Exception {
        Map<String, String> routes = Client.buildContainer("hostA/umsSettings.json").getInstance(IServiceEntryProvider.class)
                .getEntries().stream().collect(Collectors.toMap(e -> e.Descriptor.Id, (ServiceEntry e) -> e.RoutePath));

        assertEquals("api/hello/say", routes.get("IDemo1TestService.Say_name"));
        assertEquals("api/hello2/say", routes.get("IHello2Service.Say_name"));
    }
}
