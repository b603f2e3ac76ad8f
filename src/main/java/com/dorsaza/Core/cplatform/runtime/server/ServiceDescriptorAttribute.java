package com.dorsaza.core.cplatform.runtime.server;

import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceDesc;

/**
 *
 * ServiceDescriptor 属性。
 */
public abstract class ServiceDescriptorAttribute {
	/**
	 * 把特性应用到服务描述符。
	 * 
	 * @param descriptor 服务描述符。
	 * @param serviceDesc 服务条目特性接口。
	 */

	public abstract void Apply(ServiceDescriptor descriptor, ServiceDesc serviceDesc);
}
