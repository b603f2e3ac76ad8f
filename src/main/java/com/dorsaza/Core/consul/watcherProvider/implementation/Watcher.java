/*
 * Base type for any object the watch manager calls Process on each round.
 */
package com.dorsaza.core.consul.watcherProvider.implementation;

public abstract class Watcher {

    protected Watcher() {

    }

    public abstract void Process();
}
