/*
 * Caches the provider's entries lazily. The first call to getEntries or getAllEntries runs
 * updateEntries, which fills both caches in one pass. Only the getEntries collection is checked
 * for duplicate descriptor Ids.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * 默认的服务条目管理者。
 */
public class DefaultServiceEntryManager implements IServiceEntryManager {

	private Collection<ServiceEntry> serviceEntries;
	private Collection<ServiceEntry> allEntries;
	private IServiceEntryProvider provider;

	@Inject
	public DefaultServiceEntryManager(IServiceEntryProvider provider){
		this.provider = provider;
	}

	@Override
	public Collection<ServiceEntry> getEntries() {
		// Null means the cache was never loaded. An empty list counts as loaded, so it is not
		// reloaded.
		if (serviceEntries == null) {
			updateEntries(provider);
		}
		return serviceEntries;
	}


	@Override
	public void updateEntries(IServiceEntryProvider provider) {
		// Both fields are assigned only after both lists are built, so a duplicate-Id failure
		// leaves the earlier caches unchanged.
		List<ServiceEntry> list = new ArrayList<>();
		List<ServiceEntry> allEntries = new ArrayList<>();
		Collection<ServiceEntry> entries = provider.getEntries();
		for (ServiceEntry entry : entries) {
			// Each entry is compared linearly against those already accepted; for example, Ids A,
			// B, A throw on the third entry.
			for (ServiceEntry serviceEntry : list) {
				if (Objects.equals(serviceEntry.Descriptor.Id, entry.Descriptor.Id)) {
					throw new UnsupportedOperationException("本地包含多个Id为：" + entry.Descriptor.Id + " 的服务条目。");
				}
			}
			list.add(entry);
		}
		allEntries.addAll(provider.getAllEntries());
		this.serviceEntries = list;
		this.allEntries = allEntries;
	}

	@Override
	public Collection<ServiceEntry> getAllEntries() {
		if (this.allEntries == null){
			updateEntries(provider);
		}
		return this.allEntries;
	}
}
