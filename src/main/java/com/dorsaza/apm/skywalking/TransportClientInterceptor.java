/*
 * SkyWalking interceptor that traces a transport client call whose first argument is a
 * RemoteInvokeMessage. When the shared RpcContext has no "TraceId" attachment, beforeMethod
 * creates an exit span and writes that span's carrier headers into the context. Otherwise it
 * builds an entry span from a carrier seeded with that id. Both kinds of span are then tagged with
 * RPC details. afterMethod sets status "200" on the active span and stops it, and
 * handleMethodException records the error on that span.
 */
package com.dorsaza.apm.skywalking;

import com.google.gson.Gson;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.transport.Implementation.RpcContext;
import com.dorsaza.core.cplatform.utilities.NetUtils;

import java.lang.reflect.Method;
import java.net.UnknownHostException;

import org.apache.skywalking.apm.agent.core.context.CarrierItem;
import org.apache.skywalking.apm.agent.core.context.ContextCarrier;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.tag.StringTag;
import org.apache.skywalking.apm.agent.core.context.tag.Tags;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.apache.skywalking.apm.agent.core.context.trace.SpanLayer;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;
import org.apache.skywalking.apm.network.trace.component.OfficialComponent;

public class TransportClientInterceptor implements InstanceMethodsAroundInterceptor {

    public void beforeMethod(EnhancedInstance enhancedInstance, Method method, Object[] allArguments, Class<?>[] classes, MethodInterceptResult methodInterceptResult) {

        // The intercepted method's first argument must be a RemoteInvokeMessage; any other type
        // throws ClassCastException.
        RemoteInvokeMessage invocation = (RemoteInvokeMessage) allArguments[0];

        ContextCarrier contextCarrier;

        AbstractSpan span;

        RpcContext rpcContext = RpcContext.GetContext();

        // No incoming trace: start an exit span and publish its carrier headers to the RPC context
        if(rpcContext.GetAttachment("TraceId")== null) {
            contextCarrier = new ContextCarrier();
            // The "RemoteAddress" attachment must be present here, because toString is called on
            // it to name the peer.
            span = ContextManager.createExitSpan(String.format("Rpc-Transport::%s ",invocation.ServiceId), contextCarrier, rpcContext.GetAttachment("RemoteAddress").toString());
            CarrierItem next = contextCarrier.items();
            while (next.hasNext()) {
                // The loop advances before reading, so the item returned by items() is never read
                // itself.
                next = next.next();

                rpcContext.SetAttachment(next.getHeadKey(),next.getHeadValue());
                // Any same-named header in the message's own attachments is removed, so only the
                // context holds the new value.
                if(invocation.Attachments.containsKey(next.getHeadKey()))
                    invocation.Attachments.remove(next.getHeadKey());
            }
        }
        else{
            contextCarrier = new ContextCarrier();

            CarrierItem carrierItem = contextCarrier.items();

            while (carrierItem.hasNext()){
                carrierItem = carrierItem.next();
                String headKey = carrierItem.getHeadKey();
                Object attachment = null;
                // Only the carrier item keyed "traceId" receives a value, taken from the context's
                // "TraceId" attachment; other items keep their defaults.
                if (headKey.equals("traceId")){
                    attachment = rpcContext.GetAttachment("TraceId");
                }
                if (attachment != null)
                    carrierItem.setHeadValue(attachment.toString());
            }
            span = ContextManager.createEntrySpan(String.format("Rpc-Transport::%s ",invocation.ServiceId), contextCarrier);

        }

        // Tags and classifies whichever span was created above; the remote address tag is skipped
        // when that attachment is absent.
        span.setComponent(new OfficialComponent(1008, "RPC"));
        span.setLayer(SpanLayer.RPC_FRAMEWORK);
        span.tag(new StringTag(1000, "rpc.method"), "Json_Rpc");
        Object remoteAddress = rpcContext.GetAttachment("RemoteAddress");
        if(remoteAddress != null){
            span.tag(new StringTag(1000, "rpc.remoteAddress"), remoteAddress.toString());
        }

        Gson gson = new Gson();
        span.tag(new StringTag(1000, "rpc.parameters"), gson.toJson(invocation.Parameters));

        try {
            // A failed host lookup is only printed, so the call goes on without the local address
            // tag.
            span.tag(new StringTag(1000, "rpc.local.address"), NetUtils.GetHostAddress().ToString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        SpanLayer.asRPCFramework(span);
    }

    public Object afterMethod(EnhancedInstance enhancedInstance, Method method,
                              Object[] objects, Class<?>[] classes, Object result) {

        RemoteInvokeResultMessage resultMessage = (RemoteInvokeResultMessage) result;

        // This is the span that beforeMethod made active; the result is returned unchanged, and
        // the status is "200" whatever its content.
        AbstractSpan span = ContextManager.activeSpan();

        Tags.STATUS_CODE.set(span, "200");

        ContextManager.stopSpan();

        return resultMessage;
    }

    public void handleMethodException(EnhancedInstance enhancedInstance, Method method, Object[] objects,
                                      Class<?>[] classes, Throwable throwable) {
        // Records the throwable and marks the active span as failed, but does not stop the span
        // here.
        AbstractSpan activeSpan = ContextManager.activeSpan();
        activeSpan.log(throwable);
        activeSpan.errorOccurred();
    }
}
