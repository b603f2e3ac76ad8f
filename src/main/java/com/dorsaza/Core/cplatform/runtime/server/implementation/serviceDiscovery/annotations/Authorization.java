/*
 * Runtime method annotation. Its presence turns on authorization for a service entry, and AuthType
 * supplies the AuthorizationType to record.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations;

import com.dorsaza.core.cplatform.enums.AuthorizationType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Authorization {

    public AuthorizationType AuthType();

}
