/*
 * Runtime annotation holding service-level settings such as the name, the authorization switch and
 * the network flag, with IsWaitExecution defaulting to true. Its ANNOTATION_TYPE target means it
 * can only be placed on other annotation types.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Service {

    /**
     * 服务名
     */
    String Name();

    /**
     * 企业名称
     */
    String Director();

    /**
     * 是否是等待执行
     */
    boolean IsWaitExecution() default true;

    /**
     * 是否开启权限验证
     */
    boolean EnableAuthorization();

    boolean DisableNetwork();

    String Date();
}
