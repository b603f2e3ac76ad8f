/*
 * Contract for one remote call: send an invoke message and return its result message, with a
 * timeout in milliseconds.
 */
package com.dorsaza.core.cplatform.transport;

import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;

public interface ITransportClient {
    RemoteInvokeResultMessage sendAsync(RemoteInvokeMessage message, long timeout) throws Throwable;
    
}
