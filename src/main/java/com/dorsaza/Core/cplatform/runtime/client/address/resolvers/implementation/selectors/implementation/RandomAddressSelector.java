/*
 * Picks one of the candidate addresses at random, either with Random or with an injected index
 * generator.
 */
package com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation;

import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.AddressSelectContext;
import com.dorsaza.core.cplatform.runtime.server.Func;

import java.lang.reflect.InvocationTargetException;
import java.util.Random;

/**
 * 随机地址选择器。
 */
public class RandomAddressSelector extends AddressSelectorBase {
    private final Func<Integer,Integer,Integer> generate;
    private Random random;

    public RandomAddressSelector(){
        random = new Random();
        // 生成 [min, max) 区间内的随机数
        generate = (min, max) -> min + random.nextInt(max - min);
    }

    /**
     * With this constructor, random stays unset and only the given generator is used.
     */
    public RandomAddressSelector(@NotNull Func<Integer,Integer,Integer> generate){

        this.generate = generate;
    }

    @Override
    public AddressModel SelectAddressAsync(AddressSelectContext context) throws InvocationTargetException, IllegalAccessException {

        AddressModel[] address = context.Address.toArray(new AddressModel[0]);
        int length = context.Address.size();
        // The generator must return an index in [0, length). With three addresses the default
        // returns 0, 1 or 2.
        int index = generate.invoke(0, length);
        return address[index];
    }

}
