/*
 * Resolves one address for a service id by passing it through the route provider, the health check
 * service, the command provider and a selector. The route supplies the candidate addresses. Each
 * address is registered for health monitoring, and only the ones reported healthy are kept. The
 * string form of the service command's shunt strategy picks a selector from the injected map, and
 * that selector chooses among the healthy addresses using the caller's item. A missing route or an
 * empty healthy list returns null instead of throwing.
 */
package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.ServiceRoute;
import com.dorsaza.core.cplatform.runtime.client.IServiceHeartbeatManager;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.IAddressResolver;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.AddressSelectContext;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.IAddressSelector;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;
import com.dorsaza.core.cplatform.support.IServiceCommandProvider;
import com.dorsaza.core.cplatform.support.ServiceCommand;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认地址解析
 */

public class DefaultAddressResolver implements IAddressResolver {
    private final IHealthCheckService healthCheckService;
    private CPlatformContainer container;
    private final IServiceRouteProvider serviceRouteProvider;
    /**
     * Selectors keyed by the string form of a shunt strategy. The map needs an entry for every
     * strategy a service command can name, otherwise the lookup in Resolver yields null.
     */
    private final Map<String, IAddressSelector> addressSelectors;
    private final IServiceCommandProvider commandProvider;
    private ConcurrentHashMap<String, ServiceRoute> _concurrent =new ConcurrentHashMap();
    private final IServiceHeartbeatManager serviceHeartbeatManager;

    private static final Logger logger = LoggerFactory.getLogger(DefaultAddressResolver.class);

    @Inject
    public DefaultAddressResolver(IServiceCommandProvider commandProvider,
                                  IServiceRouteProvider serviceRouteProvider,
                                  IHealthCheckService healthCheckService,
                                  IServiceHeartbeatManager serviceHeartbeatManager,
                                  CPlatformContainer container,
                                  Map<String, IAddressSelector> addressSelectors){
        this.addressSelectors = addressSelectors;
        this.serviceRouteProvider = serviceRouteProvider;
        this.container = container;
        this.commandProvider = commandProvider;
        this.healthCheckService = healthCheckService;
        this.serviceHeartbeatManager = serviceHeartbeatManager;
    }

    @Override
    public AddressModel Resolver(String serviceId, String item) throws IOException, InvocationTargetException, IllegalAccessException, InterruptedException, KeeperException {
        logger.debug(String.format("准备为服务id：%s，解析可用地址。", serviceId));
        ServiceRoute serviceRoute = serviceRouteProvider.Locate(serviceId);
        if(serviceRoute == null)
        {
            logger.warn(String.format("根据服务id：%s，找不到相关服务信息。", serviceId));
            return  null;
        }

        // 向服务心跳管理中添加白名单
        serviceHeartbeatManager.addWhitelist(serviceId);


        // 筛选出健康的地址
        List<AddressModel> address = new ArrayList<>();
        // Every route address goes to Monitor before its health is read, including addresses this
        // call then skips.
        for (AddressModel addressModel : serviceRoute.Address) {
            // 添加地址健康监测
            healthCheckService.Monitor(addressModel);
            // 判断地址是否健康
            if (!healthCheckService.IsHealth(addressModel)) {
                continue;
            }

            address.add(addressModel);
        }
        // Returning null here keeps the selector from being called with an empty list, which
        // AddressSelectorBase rejects with an exception.
        if(address.size()==0)
        {
            logger.warn(String.format("根据服务id：%s，找不到可用的地址。", serviceId));
            return  null;
        }

        logger.info(String.format("根据服务id：%s，找到以下可用地址：%s。", serviceId, String.join(",", address.stream().map(i->i.ToString()).collect(Collectors.toList()))));

        ServiceCommand command = commandProvider.GetCommand(serviceId);
        IAddressSelector addressSelector = addressSelectors.get(command.ShuntStrategy.toString());

        // Double-brace initialization creates an anonymous subclass whose initializer fills the
        // public fields from the effectively final locals. When only one address is healthy, the
        // base selector returns it without running the strategy.
        return addressSelector.SelectAsync(new AddressSelectContext(){{
            Descriptor = serviceRoute.ServiceDescriptor;
            Address = address;
            Item = item;
        }});
    }
}
