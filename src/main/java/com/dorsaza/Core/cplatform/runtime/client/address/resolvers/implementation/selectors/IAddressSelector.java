package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors;

import com.dorsaza.core.cplatform.address.AddressModel;

import java.lang.reflect.InvocationTargetException;

/**
 * 地址选择器。
 */
public interface IAddressSelector {

    /**
     * 选择一个地址。
     * @param context 上下文。
     * @return 地址模型。
     */
    AddressModel SelectAsync(AddressSelectContext context) throws InvocationTargetException, IllegalAccessException;
}
