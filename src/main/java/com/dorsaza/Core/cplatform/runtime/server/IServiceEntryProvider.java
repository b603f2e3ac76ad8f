/*
 * Supplies service entries, plus the local service types they are built from.
 */
package com.dorsaza.core.cplatform.runtime.server;

import java.util.Collection;

/**
 * 服务条目提供者接口。
 */
public interface IServiceEntryProvider {
	/**
	 * 获取所有服务条目。
	 */
	Collection<ServiceEntry> getEntries();
	/**
	 * A second entry collection, which DefaultServiceEntryManager stores without the duplicate-Id
	 * check.
	 */
	Collection<ServiceEntry> getAllEntries();

	/**
	 * 获取本地服务类型集合。
	 */
	Collection<Class<?>> getTypes();
}
