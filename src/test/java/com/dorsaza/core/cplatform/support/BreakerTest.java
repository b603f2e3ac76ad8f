/*
 * Runs BreakeRemoteInvokeService over an in-test remote that fails while fail is true, can be held
 * on a latch, and counts every call that reaches it. The same ServiceCommand is returned for every
 * service id, so each test tunes the breaker through that object before calling. A failed call and
 * a short-circuited call both return null, so the tests tell them apart by remoteCalls.
 */
package com.dorsaza.core.cplatform.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorsaza.core.cplatform.hashAlgorithms.HashAlgorithm;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.runtime.client.IRemoteInvokeService;
import com.dorsaza.core.cplatform.runtime.client.RemoteInvokeContext;
import com.dorsaza.core.cplatform.support.implementation.BreakeRemoteInvokeService;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The breaker's three thresholds and its sleep window, over a remote side that the test makes fail
 * or succeed.
 */
class BreakerTest {
    final ServiceCommand command = new ServiceCommand();
    final AtomicInteger remoteCalls = new AtomicInteger();
    volatile boolean fail = true;
    /**
     * When set, each remote call waits here until the latch is counted down, which keeps the call
     * in flight.
     */
    volatile CountDownLatch hold;

    final IRemoteInvokeService remote = new IRemoteInvokeService() {
        public RemoteInvokeResultMessage InvokeAsync(RemoteInvokeContext context) throws Throwable {
            return InvokeAsync(context, 0);
        }

        public RemoteInvokeResultMessage InvokeAsync(RemoteInvokeContext context, int messageId) throws Throwable {
            remoteCalls.incrementAndGet();
            if (hold != null)
                hold.await();
            if (fail)
                throw new Exception("remote down");
            return new RemoteInvokeResultMessage();
        }
    };

    final IServiceCommandProvider commands = new IServiceCommandProvider() {
        public ServiceCommand GetCommand(String serviceId) {
            return command;
        }

        public Object Run(String text, String... injectionNamespaces) {
            return null;
        }
    };

    final BreakeRemoteInvokeService breaker = new BreakeRemoteInvokeService(new HashAlgorithm(), commands, remote);

    RemoteInvokeResultMessage call() throws Exception {
        return breaker.InvokeAsync(new HashMap<>(), "IDemo1TestService.Say_name", null, true);
    }

    @Test
    void consecutiveFaultsPastTheVolumeThresholdShortCircuitUntilTheSleepWindow() throws Exception {
        command.BreakeErrorThresholdPercentage = 100;
        command.BreakerRequestVolumeThreshold = 3;
        command.BreakeSleepWindowInMilliseconds = 1000;
        // With a volume threshold of 3, four failing calls all reach the remote, and the fifth is
        // refused without a remote call.
        for (int i = 0; i < 4; i++)
            assertNull(call());
        assertEquals(4, remoteCalls.get());
        assertNull(call());
        assertEquals(4, remoteCalls.get());

        fail = false;
        // 2100 ms is more than twice the 1000 ms sleep window. The next call reaches the recovered
        // remote, and the one after succeeds too.
        Thread.sleep(2100);
        assertNotNull(call());
        assertEquals(5, remoteCalls.get());
        assertNotNull(call());
    }

    @Test
    void anErrorPercentagePastTheThresholdShortCircuits() throws Exception {
        command.BreakeErrorThresholdPercentage = 50;
        fail = false;
        assertNotNull(call());
        // The breaker sets the zone it names (UTC+8), not GMT.
        assertEquals("Etc/GMT-8", TimeZone.getDefault().getID());
        // After one success, two failures make 2 of 3 calls fail, about 67%, over the 50%
        // threshold. The call after that is refused even with the remote healthy, since the count
        // stays at 3.
        fail = true;
        assertNull(call());
        assertNull(call());
        assertEquals(3, remoteCalls.get());
        fail = false;
        assertNull(call());
        assertEquals(3, remoteCalls.get());
    }

    @Test
    void callsPastMaxConcurrentRequestsShortCircuit() throws Exception {
        command.MaxConcurrentRequests = 1;
        fail = false;
        hold = new CountDownLatch(1);
        Thread[] held = new Thread[2];
        // Starts the two callers one at a time, each time waiting until its call is blocked inside
        // the remote.
        for (int i = 0; i < held.length; i++) {
            held[i] = new Thread(() -> {
                try {
                    call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            held[i].start();
            while (remoteCalls.get() < i + 1)
                Thread.sleep(10);
        }
        // With both callers in flight, a third call is refused and never reaches the remote.
        assertNull(call());
        assertEquals(2, remoteCalls.get());
        hold.countDown();
        for (Thread thread : held)
            thread.join();
        // Once the held calls finish, a new call succeeds.
        assertNotNull(call());
    }
}
