/*
 * Performs one remote call. It resolves a target address for the message's service id, gets a
 * transport client for that address's endpoint, records the address in the RPC context and sends
 * the message. A CommunicationException raised while getting the client or sending marks the
 * address as failed with the health-check service and is then rethrown. Any other exception is
 * logged with the service id and rethrown unchanged.
 */
package com.dorsaza.core.cplatform.runtime.client.implementation;

import com.google.inject.Inject;
import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.exceptions.CPlatformException;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.messages.RemoteInvokeResultMessage;
import com.dorsaza.core.cplatform.runtime.client.IRemoteInvokeService;
import com.dorsaza.core.cplatform.runtime.client.RemoteInvokeContext;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.IAddressResolver;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;
import com.dorsaza.core.cplatform.transport.ITransportClient;
import com.dorsaza.core.cplatform.transport.ITransportClientFactory;
import com.dorsaza.core.cplatform.transport.Implementation.RpcContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketAddress;

import javax.naming.CommunicationException;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程调用服务。
 */
public class RemoteInvokeService implements IRemoteInvokeService {

    private final IAddressResolver addressResolver;
    private final ITransportClientFactory transportClientFactory;

    private static final Logger logger = LoggerFactory.getLogger(RemoteInvokeService.class);
    private final IHealthCheckService healthCheckService;

    @Inject
    public RemoteInvokeService(
            IAddressResolver addressResolver,
            ITransportClientFactory transportClientFactory,
            IHealthCheckService healthCheckService) {

        this.addressResolver = addressResolver;
        this.transportClientFactory = transportClientFactory;
        this.healthCheckService = healthCheckService;
    }

    /**
     * 远程调用接口。
     *
     * @param context 调用参数。
     * @return 调用结果。
     */
    @Override
    public RemoteInvokeResultMessage InvokeAsync(RemoteInvokeContext context) throws Throwable {
        // Delegates with a request timeout of 1000, which is passed unchanged to the transport
        // client.
        return InvokeAsync(context, 1000);
    }

    /**
     * 远程调用接口。
     *
     * @param context 调用参数。
     * @return 调用结果。
     */
    @Override
    public RemoteInvokeResultMessage InvokeAsync(RemoteInvokeContext context, int requestTimeout) throws Throwable {
        RemoteInvokeMessage invokeMessage = context.InvokeMessage;
        // Resolution runs outside the try, so an empty service id or an unresolved address
        // propagates without a failure mark or an error log entry.
        AddressModel address = ResolverAddress(context, context.Item);
        try {
            SocketAddress endPoint = address.CreateEndPoint();
            logger.debug(String.format("使用地址：'%s'进行调用。", endPoint.toString()));
            ITransportClient client = transportClientFactory.createClientAsync(endPoint);
            // 设置RPC上下文
            RpcContext.GetContext().SetAttachment("RemoteAddress", address.ToString());
            return client.sendAsync(invokeMessage, requestTimeout);
        } catch (CommunicationException e) {
            // MarkFailure hands the update to a background thread, so the exception is rethrown
            // without waiting for the health entry to change.
            healthCheckService.MarkFailure(address);
            throw e;
        } catch (Exception exception) {
            // The exception is logged here and rethrown, so callers may log it again.
            logger.error(String.format("发起请求中发生了错误，服务Id：%s。", invokeMessage.ServiceId), exception);
            throw exception;
        }
    }

    private AddressModel ResolverAddress(@NotNull RemoteInvokeContext context, @NotNull String item) throws IOException, CPlatformException, InvocationTargetException, IllegalAccessException, InterruptedException, KeeperException {
        // A null or empty service id becomes a NullPointerException before the resolver is asked.
        // A null resolver result becomes a CPlatformException naming the service id, so callers
        // never receive a null address.
        if (context.InvokeMessage.ServiceId == null || "".equals(context.InvokeMessage.ServiceId)) {
            throw new NullPointerException(String.format("%s服务Id不能为空。", "RemoteInvokeMessage.ServiceId"));
        }
        RemoteInvokeMessage invokeMessage = context.InvokeMessage;
        AddressModel address = addressResolver.Resolver(invokeMessage.ServiceId, item);
        if (address == null) {
            throw new CPlatformException(String.format("无法解析服务Id：%s的地址信息。", invokeMessage.ServiceId));
        }

        return address;
    }
}
