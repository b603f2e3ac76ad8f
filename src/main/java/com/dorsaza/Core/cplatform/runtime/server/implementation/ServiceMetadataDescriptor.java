package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.sun.istack.internal.NotNull;
import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.runtime.server.ServiceDescriptorAttribute;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceMetadata;

import java.lang.annotation.Annotation;

/**
 * 把ServiceMetadata特性写入服务描述符的元数据。
 *
 */
public class ServiceMetadataDescriptor extends ServiceDescriptorAttribute {

	@Override
	public void Apply(@NotNull ServiceDescriptor descriptor, Annotation serviceDesc) {
		// serviceDesc must be a ServiceMetadata; any other annotation throws ClassCastException.
		ServiceMetadata serviceMetadata = (ServiceMetadata) serviceDesc;
		// The annotation's Name is the metadata key and the name of its Data type is the value
		// (the registry stores metadata as JSON, which holds no Class).
		descriptor.Metadatas.put(serviceMetadata.Name(),serviceMetadata.Data().getName());
	}

}
