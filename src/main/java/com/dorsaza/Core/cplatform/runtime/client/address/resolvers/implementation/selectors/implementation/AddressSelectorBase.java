/*
 * Checks a selection request before passing it to a concrete strategy. A null descriptor, a null
 * address collection or an empty collection throws IllegalArgumentException. A single address is
 * returned directly, so a SelectAddressAsync reached through SelectAsync always gets a descriptor
 * and at least two addresses.
 */
package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation;

import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.AddressSelectContext;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.IAddressSelector;

import java.lang.reflect.InvocationTargetException;

/**
 * 地址选择器基类。
 */
public abstract class AddressSelectorBase implements IAddressSelector {

    @Override
    public AddressModel SelectAsync(@NotNull AddressSelectContext context) throws InvocationTargetException, IllegalAccessException {

        if(context.Descriptor == null){
            throw new IllegalArgumentException("context.Descriptor 参数为空");
        }

        if(context.Address == null){
            throw new IllegalArgumentException("context.Address 参数为空");
        }

        if(context.Address.size()==0){
            throw new IllegalArgumentException("没有任何地址信息。");
        }

        // With one candidate there is nothing to choose, so no strategy state, such as a hash ring
        // or a polling entry, is created.
        if(context.Address.size()==1){
            return  context.Address.stream().findFirst().orElse(null);
        }

        return SelectAddressAsync(context);
    }

    /**
     * 选择一个地址。
     * @param context 当前上下文。
     * @return 地址模型。
     */
    public abstract AddressModel SelectAddressAsync(AddressSelectContext context) throws InvocationTargetException, IllegalAccessException;
}
