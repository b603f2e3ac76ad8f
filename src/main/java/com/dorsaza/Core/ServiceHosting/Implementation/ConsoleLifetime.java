/*
 * Host lifetime whose run registers a JVM shutdown hook that prints "Set exit" and sets the exit
 * flag once the JVM begins shutting down. waitForStart wraps this object in a named Thread and
 * invokes that thread's run, which in turn calls this object's run to add the hook.
 */
package com.dorsaza.Core.ServiceHosting.Implementation;

import com.dorsaza.Core.ServiceHosting.IHostLifetime;

public class ConsoleLifetime implements IHostLifetime {

    private Thread lifetimeThread;
    private boolean bExit = false;
    /**
     * Inner, non-static class, so the hook can write the enclosing instance's flag.
     */
    private class ExitHandler  extends Thread{
        public  ExitHandler(){
            super("Exit Handler");
        }
        @Override
        public void run() {
            System.out.println("Set exit");
            bExit = true;
        }
    }

    @Override
    public void run() {
        Runtime.getRuntime().addShutdownHook(new ExitHandler());
    }

    @Override
    public void waitForStart() {
        lifetimeThread = new Thread(this);
        lifetimeThread.setName("microService engine consoleLifetime thread");
        lifetimeThread.run();
    }

    @Override
    public void stop() throws InterruptedException {
        lifetimeThread.join();
    }
}
