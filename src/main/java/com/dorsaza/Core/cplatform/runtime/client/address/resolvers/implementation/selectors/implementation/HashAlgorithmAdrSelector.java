/*
 * Picks an address by consistent hashing of the request item, with one hash ring per service
 * descriptor id. A ring is built from the addresses passed on the first call for that id and is
 * reused until a route change or removal event drops it. An address found unhealthy during
 * selection is removed from the ring and recorded in unHealths. A health-change subscription puts
 * it back once it reports healthy. The route and health handlers are registered by method name, so
 * renaming them breaks the subscriptions.
 */
package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.hashAlgorithms.ConsistentHash;
import com.dorsaza.core.cplatform.hashAlgorithms.IHashAlgorithm;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.AddressSelectContext;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation.HealthCheckEventArgs;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.javatuples.Pair;

/**
 * 哈希算法地址选择器。
 */

public class HashAlgorithmAdrSelector extends AddressSelectorBase {

    private final IHealthCheckService healthCheckService;
    private ConcurrentHashMap<String, ConsistentHash<AddressModel>> hashRings = new ConcurrentHashMap();
    /**
     * Pairs of descriptor id and address that were taken out of a ring as unhealthy. The
     * copy-on-write list lets the event handlers remove entries while selection calls add new
     * ones.
     */
    private List<Pair<String, AddressModel>> unHealths = new CopyOnWriteArrayList<>();
    private final IHashAlgorithm hashAlgorithm;

    @Inject
    public HashAlgorithmAdrSelector(IServiceRouteManager serviceRouteManager,
                                    IHealthCheckService healthCheckService,
                                    IHashAlgorithm hashAlgorithm){

        this.healthCheckService = healthCheckService;
        this.hashAlgorithm=hashAlgorithm;

        IServiceRouteManager.Changed.addListener(this,"ServiceRouteManager_Removed",ServiceRouteEventArgs.class);
        IServiceRouteManager.Removed.addListener(this,"ServiceRouteManager_Removed",ServiceRouteEventArgs.class);
    }

    @Override
    public AddressModel SelectAddressAsync(AddressSelectContext context) throws InvocationTargetException, IllegalAccessException {
        String key = context.Descriptor.Id;
        ConsistentHash<AddressModel> addressEntry = hashRings.computeIfAbsent(key, k->{
            int len = context.Address.size();
            // Rings for 2 to 9 addresses get ten times the count as the size argument: 3 addresses
            // give 30, while 10 or more pass through unchanged.
            len =len > 1 && len < 10 ? len * 10 : len;
            ConsistentHash<AddressModel> hash = new ConsistentHash<AddressModel>(hashAlgorithm, len);
            for(AddressModel address : context.Address){
                hash.Add(address,address.ToString());
            }
            return hash;
        });

        boolean isHealth = false;
        int index = 0;
        int count = context.Address.size();
        AddressModel addressModel;
        // Each pass looks the item up again in the ring, which may have lost an address on an
        // earlier pass. After count failed attempts the loop returns null, so three unhealthy
        // addresses yield null on the fourth lookup.
        do {

            addressModel = addressEntry.GetItemNode(context.Item);
            if (count <= index) {
                addressModel = null;
                break;
            }
            index++;
            isHealth = this.healthCheckService.IsHealth(addressModel);
            if (!isHealth) {
                // The address is removed under the same ToString key it was added with when the
                // ring was built.
                addressEntry.Remove(addressModel.ToString());
                unHealths.add(new Pair<>(key, addressModel));
                //订阅健康检测改变事件，即当前地址不可用了，但会进行后续的检测，如果恢复正常，则会继续使用，下次就可从一致性哈希添加回来。
                this.healthCheckService.Changed.addListener(this, "ItemNode_Changed",
                        HealthCheckEventArgs.class);

            }

        } while (!isHealth);

        return addressModel;
    }

    private void ItemNode_Changed(HealthCheckEventArgs e)
    {
        // Entries are matched by address string, so an address recorded under several services is
        // restored in each of their rings.
        List<Pair<String, AddressModel>> list = unHealths.stream().filter(p -> p.getValue1().ToString().equals(e.Address.ToString())).collect(Collectors.toList());
        for(Pair<String, AddressModel> item : list)
        {
            if (item.getValue0() != null && e.Health) {
                ConsistentHash<AddressModel> addressEntry = hashRings.get(item.getValue0());

                // A ring dropped by a route event is built again, from the route's addresses, on the next call.
                if (addressEntry != null)
                    addressEntry.Add(item.getValue1(), item.getValue1().ToString());
                // Entries stay in the list while events report unhealthy, so a later healthy event
                // can still restore them.
                unHealths.remove(item);
            }
        }
        //取消健康检测改变事件的订阅
        if (unHealths.size() == 0)
            this.healthCheckService.Changed.removeListener(this, "ItemNode_Changed",HealthCheckEventArgs.class);

    }

    private void ServiceRouteManager_Removed(ServiceRouteEventArgs e)
    {
        String key = e.Route.ServiceDescriptor.Id;
        // Entries are dropped by address, not by service id. Removing the ring makes the next
        // selection rebuild it from that call's addresses.
        List<Pair<String, AddressModel>> item = unHealths.stream().filter(p -> e.Route.Address.stream().map(p2->p2.ToString()).collect(Collectors.toList()).contains(p.getValue1().toString())).collect(Collectors.toList());
        for(Pair<String, AddressModel> p : item)
            unHealths.remove(p);

        hashRings.remove(key);
    }

}
