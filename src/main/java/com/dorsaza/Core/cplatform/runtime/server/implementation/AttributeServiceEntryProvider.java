/*
 * Builds service entries from a fixed collection of classes. It keeps only interfaces that carry
 * ServiceBundle and that the injected container reports as registered, logs their names, and asks
 * the injected factory to turn each one into entries. The type collection arrives through the
 * constructor, while the factory and container are field-injected or set with the setters. Field
 * injection or the setters must therefore run before getTypes or either entry method is called.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.IClrServiceEntryFactory;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Attribute特性的服务条目提供者。
 */
public class AttributeServiceEntryProvider implements IServiceEntryProvider {
	private  Collection<Class<?>> typeClasses;
	
	@Inject
	private IClrServiceEntryFactory clrServiceEntryFactory;
	
	@Inject
	private CPlatformContainer serviceProvider;

	private final Logger logger = LoggerFactory.getLogger(AttributeServiceEntryProvider.class);
	/**
	 * 使用服务类型集合初始化提供者实例。
	 * 
	 * @param typeClasses 服务类型集合。
	 */
	@Inject
	public AttributeServiceEntryProvider(Collection<Class<?>> typeClasses) {
		this.typeClasses = typeClasses;
	}


	@Override
	public Collection<ServiceEntry> getEntries() {
		// getTypes filters and removes duplicates, so a class listed twice in typeClasses yields
		// its entries only once.
		Collection<Class<?>> services = getTypes();
		// Names are joined with no separator; for example, types x.IA and y.IB are logged as
		// "x.IAy.IB".
		String typeNames = "";
		for (Class<?> type : services){
			typeNames = typeNames.concat(type.getTypeName());
		}
		logger.info("发现了以下服务：" + typeNames);
		List<ServiceEntry> entries = new ArrayList<ServiceEntry>();
		for (Class<?> service : services) {
			entries.addAll(clrServiceEntryFactory.createServiceEntry(service));
		}
		return entries;
	}

	@Override
	public Collection<ServiceEntry> getAllEntries(){
		// Repeats the getTypes filter inline, so both entry methods return entries for the same
		// types. A change to one filter has to be made in both places.
		Collection<Class<?>> services = new ArrayList<>();
		for (Class<?> type : typeClasses){
			// The conditions short-circuit, so the container lookup runs only for interfaces that
			// carry ServiceBundle.
			if (type.isInterface()
					&& (type.isAnnotationPresent(ServiceBundle.class))
					&& serviceProvider.isRegistered(type)){
				if (!services.contains(type)){
					services.add(type);
				}
			}
		}

		String typeNames = "";
		for (Class<?> type : services){
			typeNames = typeNames.concat(type.getTypeName());
		}
		logger.info("发现了以下服务：" + typeNames);
		Collection<ServiceEntry> entries = new ArrayList<ServiceEntry>();
		for (Class<?> service : services) {
			entries.addAll(clrServiceEntryFactory.createServiceEntry(service));
		}
		return entries;
	}


	@Override
	public Collection<Class<?>> getTypes() {
		Collection<Class<?>> result = new ArrayList<>();
		for (Class<?> type : typeClasses){
			if (type.isInterface()
					&& (type.isAnnotationPresent(ServiceBundle.class))
					&& serviceProvider.isRegistered(type)){
				// The linear contains check keeps first-seen order while dropping duplicates, at
				// quadratic cost in the number of types.
				if (!result.contains(type)){
					result.add(type);
				}
			}
		}
		return result;
	}

	public IClrServiceEntryFactory getClrServiceEntryFactory() {
		return clrServiceEntryFactory;
	}

	public void setClrServiceEntryFactory(IClrServiceEntryFactory clrServiceEntryFactory) {
		this.clrServiceEntryFactory = clrServiceEntryFactory;
	}

	public CPlatformContainer getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(CPlatformContainer serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
}
