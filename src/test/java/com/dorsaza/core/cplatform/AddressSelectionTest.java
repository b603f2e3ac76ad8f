/*
 * Runs the polling, random and hash address selectors over three local addresses, ports 1 to 3,
 * with a Health service whose down set the tests change by hand. It also checks that marking
 * failures on DefaultHealthCheckService does not leave the thread count growing. Last, it checks
 * that removing a node from ConsistentHash moves only that node's items.
 */
package com.dorsaza.core.cplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;
import com.dorsaza.core.cplatform.hashAlgorithms.ConsistentHash;
import com.dorsaza.core.cplatform.hashAlgorithms.HashAlgorithm;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.AddressSelectContext;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation.HashAlgorithmAdrSelector;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation.PollingAddressSelector;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation.RandomAddressSelector;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation.DefaultHealthCheckService;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation.HealthCheckEventArgs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The selectors' rules and the consistent hash they rest on.
 */
class AddressSelectionTest {
    static final List<AddressModel> ADDRESSES = List.of(new IpAddressModel("127.0.0.1", 1),
            new IpAddressModel("127.0.0.1", 2), new IpAddressModel("127.0.0.1", 3));

    /** Health as a test sets it; no probes. */
    static class Health implements IHealthCheckService {
        /**
         * Addresses in this set report unhealthy; MarkFailure adds to it, and tests also edit it
         * directly.
         */
        final Set<AddressModel> down = new HashSet<>();

        public void Monitor(AddressModel address) {
        }

        public boolean IsHealth(AddressModel address) {
            return !down.contains(address);
        }

        public void MarkFailure(AddressModel address) {
            down.add(address);
        }
    }

    /**
     * A fresh context per selection with the same descriptor and addresses; only Item varies, and
     * the hash selector keys on it.
     */
    static AddressSelectContext context(String item) {
        AddressSelectContext context = new AddressSelectContext();
        context.Descriptor = new ServiceDescriptor();
        context.Descriptor.Id = "IDemo1TestService.Say_name";
        context.Address = ADDRESSES;
        context.Item = item;
        return context;
    }

    @Test
    void pollingTakesTurnsAndSkipsUnhealthyAddresses() throws Exception {
        Health health = new Health();
        PollingAddressSelector selector = new PollingAddressSelector(null, health);
        // A fresh selector yields the list in order: ports 1, 2, 3.
        assertEquals(ADDRESSES, IntStream.range(0, 3).mapToObj(i -> select(selector, "")).collect(Collectors.toList()));
        // The next turn would fall on port 1, which is now down, so the turns run 2, 3 and then
        // skip 1 again on wrap-around, giving 2.
        health.down.add(ADDRESSES.get(0));
        assertEquals(List.of(ADDRESSES.get(1), ADDRESSES.get(2), ADDRESSES.get(1)),
                IntStream.range(0, 3).mapToObj(i -> select(selector, "")).collect(Collectors.toList()));
    }

    @Test
    void randomPicksEachAddressOverManyCalls() {
        RandomAddressSelector selector = new RandomAddressSelector();
        // The chance that 200 picks miss one of three addresses is about 3 × (2/3)^200, below
        // 1e-34.
        Set<AddressModel> picked = IntStream.range(0, 200).mapToObj(i -> select(selector, "")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(ADDRESSES), picked);
    }

    @Test
    void hashSendsTheSameItemToTheSameAddressAndAvoidsAnUnhealthyOne() {
        Health health = new Health();
        HashAlgorithmAdrSelector selector = new HashAlgorithmAdrSelector(null, health, new HashAlgorithm());
        Map<String, AddressModel> first = new HashMap<>();
        // Thirty items each record a first pick. Every repeat must return the same address, and
        // more than one address must be in use.
        for (int i = 0; i < 30; i++)
            first.put("user" + i, select(selector, "user" + i));
        first.forEach((item, address) -> assertEquals(address, select(selector, item)));
        assertTrue(new HashSet<>(first.values()).size() > 1);

        AddressModel down = first.get("user0");
        health.down.add(down);
        // With its address down, user0 must go elsewhere.
        assertNotEquals(down, select(selector, "user0"));

        // Reported healthy again (by an equal address object), it takes its items back.
        health.down.remove(down);
        // The port comes from the down address, so the event names the same host and port.
        IHealthCheckService.Changed.notifyX(new HealthCheckEventArgs(new IpAddressModel("127.0.0.1", ((IpAddressModel) down).Port), true));
        assertEquals(down, select(selector, "user0"));
    }

    @Test
    void markingFailuresLeavesNoThreadBehind() throws Exception {
        DefaultHealthCheckService service = new DefaultHealthCheckService(null);
        int before = Thread.activeCount();
        // After 200 failures on one address and a 500 ms pause, at most four more threads may be
        // live than before.
        for (int i = 0; i < 200; i++)
            service.MarkFailure(ADDRESSES.get(0));
        Thread.sleep(500);
        assertTrue(Thread.activeCount() < before + 5, Thread.activeCount() + " threads, " + before + " before");
        assertFalse(service.IsHealth(ADDRESSES.get(0)));
    }

    @Test
    void removingANodeMovesOnlyItsItems() {
        ConsistentHash<String> hash = new ConsistentHash<>(new HashAlgorithm(), 30);
        for (String node : List.of("a", "b", "c"))
            hash.Add(node, node);
        Map<String, String> before = new HashMap<>();
        for (int i = 0; i < 300; i++)
            before.put("item" + i, hash.GetItemNode("item" + i));
        // If no item sat on b, removing it would prove nothing.
        assertTrue(before.containsValue("b"));

        hash.Remove("b");
        // Items from b must move to another node, and every other item must keep its node.
        before.forEach((item, node) -> {
            String now = hash.GetItemNode(item);
            if (node.equals("b"))
                assertNotEquals("b", now);
            else
                assertEquals(node, now);
        });
    }

    /**
     * SelectAsync declares ReflectiveOperationException; rethrowing it as an AssertionError lets
     * the stream lambdas call this helper and still fail the test.
     */
    static AddressModel select(com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.IAddressSelector selector, String item) {
        try {
            return selector.SelectAsync(context(item));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
