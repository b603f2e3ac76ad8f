/*
 * Declares the entry point that invokes a remote service, identified by service id and key, with a
 * parameter map and a decode flag. Implementations decide whether the call goes through.
 */
package com.dorsaza.core.cplatform.support;

import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;

import java.io.IOException;
import java.util.HashMap;

public interface IBreakeRemoteInvokeService {
    RemoteInvokeResultMessage InvokeAsync(HashMap<String, Object> parameters, String serviceId, String serviceKey, Boolean decodeJOject) throws IOException, InterruptedException;
}
