/*
 * Contract for a runnable host lifetime that a host starts and stops.
 */
package com.dorsaza.Core.ServiceHosting;

public interface IHostLifetime extends Runnable
{
    void waitForStart();
    void stop() throws InterruptedException;
}
