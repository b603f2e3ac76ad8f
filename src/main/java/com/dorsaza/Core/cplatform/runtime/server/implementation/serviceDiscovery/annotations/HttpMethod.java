/*
 * Runtime method annotation listing the HTTP verbs a service method accepts. The flag decides
 * whether those verbs are also written into descriptor metadata.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpMethod {

    String[] HttpMethods();

    /**
     * 是否向HttpMethod 注册成Metadata
     */
    boolean IsRegisterMetadata();
}
