/*
 * Class-level runtime annotation giving the route template shared by a service's methods. IsPrefix
 * decides whether a method route extends this template or replaces it.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceBundle {


    /**
     * 设置路由模板
     */
    String RouteTemplate();

    /**
     * 是否为前缀
     */
    boolean IsPrefix() default true;

}
