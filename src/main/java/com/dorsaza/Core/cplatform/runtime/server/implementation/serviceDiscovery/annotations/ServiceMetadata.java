package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* 实体参数描述  扩展属性,对函数中的实体进行描述
*/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
@ServiceDesc
public @interface ServiceMetadata {

    /**
     * 属性名称
     */
    String Name();

    /**
     * 数据类型名称
     */
    Class<? extends Object> Data();
}
