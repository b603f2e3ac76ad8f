/*
 * Keeps the local service entries, rebuilds them from a provider, and returns getEntries and
 * getAllEntries as two separate collections.
 */
package com.dorsaza.core.cplatform.runtime.server;

import java.util.Collection;

/**
 * 服务条目管理者接口。
 */
public interface IServiceEntryManager {
	/**
	 * 获取服务条目集合。
	 */
	Collection<ServiceEntry> getEntries();
	
	/**
	 * 更新条目集合。
	 * 
	 * @param provider 服务条目提供者。
	 */
	void updateEntries(IServiceEntryProvider provider);
	Collection<ServiceEntry> getAllEntries();
}
