/*
 * Hands out addresses in turn for each service descriptor id and skips the ones the health check
 * reports unhealthy. Each id gets an AddressEntry that holds an array copy of the addresses from
 * its first call and a cursor that moves on every read, so successive calls rotate through the
 * list. A route change or removal event drops the entry, and the next call builds a new one from
 * its own addresses.
 */
package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.routing.IServiceRouteManager;
import com.dorsaza.core.cplatform.routing.implementation.ServiceRouteEventArgs;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.AddressSelectContext;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 轮询地址选择器。
 */
public class PollingAddressSelector extends AddressSelectorBase {
    private final IHealthCheckService healthCheckService;

    private ConcurrentHashMap<String, AddressEntry> addressEntries = new ConcurrentHashMap();

    @Inject
    public PollingAddressSelector(IServiceRouteManager serviceRouteManager,IHealthCheckService healthCheckService){
        this.healthCheckService = healthCheckService;

        IServiceRouteManager.Changed.addListener(this,"ServiceRouteManager_Removed",ServiceRouteEventArgs.class);
        IServiceRouteManager.Removed.addListener(this,"ServiceRouteManager_Removed",ServiceRouteEventArgs.class);
    }

    @Override
    public AddressModel SelectAddressAsync(AddressSelectContext context) throws InvocationTargetException, IllegalAccessException {
        String key = context.Descriptor.Id;
        AddressEntry addressEntry = addressEntries.computeIfAbsent(key,k->{
            return new AddressEntry(context.Address);
        });

        // At most len health checks run per call, and if all of them fail, null is returned.
        // Example: with [A, B, C], the cursor on A and A unhealthy, B is returned and the next
        // call starts at C.
        int index = 0;
        int len = context.Address.size();
        boolean result = false;
        AddressModel addressModel;
        do
        {
            addressModel = addressEntry.GetAddress();
            if (len <= index) {
                addressModel = null;
                break;
            }else{
                index++;
                result = healthCheckService.IsHealth(addressModel);
            }

        }while (!result);

        return  addressModel;
    }

    private void ServiceRouteManager_Removed(ServiceRouteEventArgs e)
    {
        String key = e.Route.ServiceDescriptor.Id;
        addressEntries.remove(key);
    }

    protected class AddressEntry
    {
        /**
         * Cursor into address. It is read and advanced only while the spin lock in current is
         * held.
         */
        private int index;
        private  int _lock;
        private  int maxIndex;

        private AddressModel[] address;

        /**
         * Spin-lock flag: 0 means free, 1 means held. It is taken by compare-and-set.
         */
        private  final  AtomicInteger current = new AtomicInteger(0);

        public AddressEntry(Collection<AddressModel> address)
        {
            this.address = address.toArray(new AddressModel[0]);
            maxIndex = address.size() - 1;
        }

        public  AddressModel GetAddress()
        {
            // 自旋获取锁
            while(true) {
                // Reading the flag first keeps waiting threads from issuing compare-and-set while
                // the lock is held.
                if (current.get() == 0) {
                    if (current.compareAndSet(0, 1)) {
                        break;
                    }
                }
            }

            AddressModel address = this.address[index];
            // The cursor wraps after the last slot: with three addresses, maxIndex is 2 and the
            // cursor runs 0, 1, 2, 0.
            if (maxIndex > index) {
                index++;
            } else {
                index = 0;
            }

            // The lock is released only after the cursor has moved, so concurrent callers never
            // read the same slot for one turn.
            current.getAndSet(0);
            return  address;
        }
    }
}
