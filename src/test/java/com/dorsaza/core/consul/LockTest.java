/*
 * Two Lock objects on one ConsulClient contend for "lockKey" on a ConsulStandIn server at port
 * 18501. The first takes the key and the second gives up after a 50 ms wait, then gets it only
 * once another thread releases the first. After that the roles swap, and a released lock can be
 * taken again.
 */
package com.dorsaza.core.consul;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsaza.core.consul.utilitys.CheckTtl;
import com.dorsaza.core.consul.utilitys.Lock;
import com.ecwid.consul.v1.ConsulClient;

import consul.ConsulStandIn;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/**
 * Two hosts' locks on the same key, as SetRoutesAsync takes them, against the Consul stand-in.
 */
class LockTest {

    @Test
    void locksOnOneKeyTakeTurns() throws Exception {
        ConsulStandIn consul = new ConsulStandIn(18501);
        consul.start();
        try {
            ConsulClient client = new ConsulClient("127.0.0.1", 18501);
            Lock first = new Lock(client, "lockKey", new CheckTtl("checkId", client));
            Lock second = new Lock(client, "lockKey", new CheckTtl("checkId", client));
            assertTrue(first.lock(true, 500L, null));
            assertFalse(second.lock(false, 50L, null));
            second.unlock();

            AtomicLong released = new AtomicLong();
            // Holds for 300 ms, then records a nanoTime stamp just before unlocking first.
            Thread holder = new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                released.set(System.nanoTime());
                first.unlock();
            });
            holder.start();
            assertTrue(second.lock(true, 50L, null));
            // A zero stamp here would mean second got the lock while first still held it.
            assertTrue(released.get() > 0 && System.nanoTime() >= released.get());
            holder.join();
            // Second now holds the lock, so first fails even with 2 as its third argument.
            assertFalse(first.lock(true, 50L, 2));
            second.unlock();
            assertTrue(first.lock(false, 50L, null));
            first.unlock();
        } finally {
            consul.stop();
        }
    }
}
