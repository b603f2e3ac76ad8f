package com.dorsaza.core.cplatform.runtime.server;

import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceDesc;

import java.lang.annotation.Annotation;

/**
 *
 * ServiceDescriptor 属性。
 */
public abstract class ServiceDescriptorAttribute {
	/**
	 * 把特性应用到服务描述符。
	 * 
	 * @param descriptor 服务描述符。
	 * @param serviceDesc 服务条目特性, an annotation whose type carries {@link ServiceDesc}.
	 */

	public abstract void Apply(ServiceDescriptor descriptor, Annotation serviceDesc);
}
