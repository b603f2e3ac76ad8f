package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.runtime.server.ServiceDescriptorAttribute;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceDesc;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceMetadata;

/**
 * 把ServiceMetadata特性写入服务描述符的元数据。
 *
 */
public class ServiceMetadataDescriptor extends ServiceDescriptorAttribute {

	@Override
	public void Apply(@NotNull ServiceDescriptor descriptor, ServiceDesc serviceDesc) {
		// serviceDesc must be a ServiceMetadata; any other ServiceDesc throws ClassCastException.
		ServiceMetadata serviceMetadata = (ServiceMetadata) serviceDesc;
		// The annotation's Name is the metadata key and its Data is the value.
		descriptor.Metadatas.put(serviceMetadata.Name(),serviceMetadata.Data());
	}

}
