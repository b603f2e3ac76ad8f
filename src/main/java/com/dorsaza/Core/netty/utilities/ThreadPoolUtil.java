package com.dorsaza.core.netty.utilities;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtil {
    /**
     * A pool of daemon threads named "name-server-N"; work waits in an unbounded queue, so the
     * pool runs corePoolSize threads at most (maxPoolSize only bounds it).
     */
    public static ThreadPoolExecutor makeServerThreadPool(String name, int corePoolSize, int maxPoolSize) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, name + "-server-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
    }
}
