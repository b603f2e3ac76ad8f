/*
 * Runs as a separate JVM under the SkyWalking agent, so the plug-in enhances TransportClient as it
 * loads. It drives sendAsync three times against an in-memory sender that answers each request at
 * once with a fixed result, and it prints each finished span as a SPAN line for
 * SkyWalkingPluginTest to compare. The failure slot and RpcContext are reset before each call,
 * which sets that call's outcome and attachments.
 */
package com.dorsaza.apm.skywalking;

import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.configurations.UMSServerOptions;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.transport.IMessageSender;
import com.dorsaza.core.cplatform.transport.Implementation.MessageListener;
import com.dorsaza.core.cplatform.transport.Implementation.RpcContext;
import com.dorsaza.core.cplatform.transport.Implementation.TransportClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.skywalking.apm.agent.core.context.TracingContext;
import org.apache.skywalking.apm.network.language.agent.v3.SpanObject;

/**
 * Run under the agent by SkyWalkingPluginTest: sends three calls through the framework's
 * TransportClient (a plain call, a failed call, a call with an upstream TraceId) over a sender
 * that answers at once, and prints each finished span.
 */
public class TracingProbe {
    public static void main(String[] args) throws Exception {
        AppConfig.ServerOptions = new UMSServerOptions();
        AppConfig.ServerOptions.Ip = "127.0.0.1";
        AppConfig.ServerOptions.Port = 9981;
        // The listener runs when a trace segment finishes and prints each span as type, operation,
        // peer, component, layer, error flag and tags, separated by bars, the format the test
        // matches.
        TracingContext.ListenerManager.add(segment -> {
            for (SpanObject span : segment.transform().getSpansList())
                System.out.println("SPAN " + span.getSpanType() + "|" + span.getOperationName() + "|" + span.getPeer() + "|"
                        + span.getComponentId() + "|" + span.getSpanLayer() + "|" + span.getIsError() + "|"
                        + span.getTagsList().stream().map(t -> t.getKey() + "=" + t.getValue()).collect(Collectors.joining(";")));
        });

        MessageListener listener = new MessageListener();
        // A one-element array lets the anonymous sender read a value that the loop changes for
        // each call.
        String[] failure = new String[1];
        IMessageSender sender = new IMessageSender() {
            public Future sendAsync(TransportMessage message) {
                return sendAndFlushAsync(message);
            }

            // It replies synchronously by handing the listener a result message built with the
            // request's Id.
            public Future sendAndFlushAsync(TransportMessage message) {
                RemoteInvokeResultMessage result = new RemoteInvokeResultMessage();
                result.Result = "bob:say hello";
                // This is non-null only for the failed call, which is expected to produce an error
                // span and a FAILED line.
                result.ExceptionMessage = failure[0];
                listener.onReceived(this, TransportMessage.createInvokeResultMessage(message.Id, result));
                return CompletableFuture.completedFuture(null);
            }
        };
        TransportClient client = new TransportClient(sender, listener, null);

        for (String call : new String[]{"plain", "failed", "traced"}) {
            // Clears attachments left by the previous call, so only the traced call carries a
            // TraceId.
            RpcContext.RemoveContext();
            // In the expected output, this address appears as the peer and as the
            // rpc.remoteAddress tag.
            RpcContext.GetContext().SetAttachment("RemoteAddress", "127.0.0.1:9982");
            if (call.equals("traced"))
                RpcContext.GetContext().SetAttachment("TraceId", "upstream-trace");
            failure[0] = call.equals("failed") ? "boom" : null;
            RemoteInvokeMessage message = new RemoteInvokeMessage();
            // The expected operation name is Rpc-Transport:: followed by this ServiceId.
            message.ServiceId = "IDemo1TestService.Say_name";
            message.Parameters = new HashMap<>(Map.of("name", "bob"));
            // Attachments are taken from the context only after it has been filled for this call.
            message.Attachments = RpcContext.GetContext().GetContextParameters();
            // Throwable is caught so the failed call prints its FAILED line and the loop goes on
            // to the traced call.
            try {
                client.sendAsync(message, 1000);
            } catch (Throwable e) {
                System.out.println("FAILED " + call);
            }
        }
        // Gives the agent time to finish segments and run the listener before exit.
        Thread.sleep(500);
        // The process exits explicitly so the child ends even if other threads are still running.
        System.exit(0);
    }
}
