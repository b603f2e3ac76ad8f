/*
 * Runtime method annotation giving a route template that is either appended to the class's
 * ServiceBundle template or used in its place.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceRoute {

    /**
     * 设置路由模板
     */
    String Template();

}
