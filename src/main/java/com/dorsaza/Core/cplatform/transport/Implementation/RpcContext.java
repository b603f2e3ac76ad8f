/*
 * Keeps one context per thread holding a concurrent map of named attachments. GetContext creates
 * the context and its empty map on first use in a thread, and the private constructor leaves
 * GetContext as the only creator outside the class. RemoveContext clears the thread's slot, so the
 * next GetContext starts with a fresh empty map. On pooled threads, attachments otherwise carry
 * over to the next task run on that thread.
 */
package com.dorsaza.core.cplatform.transport.Implementation;

import java.util.concurrent.ConcurrentHashMap;

public class RpcContext {
    private ConcurrentHashMap<String, Object> contextParameters;



    public ConcurrentHashMap<String, Object> GetContextParameters()
    {
        return this.contextParameters;
    }

    public void SetAttachment(String key, Object value)
    {
        contextParameters.put(key,value);
    }

    public Object GetAttachment(String key)
    {
        return contextParameters.get(key);
    }

    public void SetContextParameters(ConcurrentHashMap<String, Object> contextParameters)
    {
        this.contextParameters = contextParameters;
    }

    private static ThreadLocal<RpcContext> rpcContextThreadLocal = new ThreadLocal<RpcContext>();

    public static RpcContext GetContext()
    {
        RpcContext context = rpcContextThreadLocal.get();
        if (context == null) {
            context = new RpcContext();
            context.SetContextParameters(new ConcurrentHashMap<String, Object>());
            rpcContextThreadLocal.set(context);
        }
        return rpcContextThreadLocal.get();
    }

    public static void RemoveContext()
    {
        rpcContextThreadLocal.set(null);
    }

    private RpcContext()
    {
    }
}
