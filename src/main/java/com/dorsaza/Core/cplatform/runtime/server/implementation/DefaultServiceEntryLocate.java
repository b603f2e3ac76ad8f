/*
 * Finds the local entry for an incoming call by scanning the manager's entries for the first one
 * whose descriptor Id equals the message's ServiceId. Returns null when no entry matches.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryLocate;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;

import java.util.Collection;

/**
 * 表示一个默认的服务条目定位器。
 */
public class DefaultServiceEntryLocate implements IServiceEntryLocate {
	private IServiceEntryManager serviceEntryManager;

	@Inject
	public DefaultServiceEntryLocate(IServiceEntryManager serviceEntryManager){
		this.serviceEntryManager = serviceEntryManager;
	}

	@Override
	public ServiceEntry Locate(RemoteInvokeMessage invokeMessage) {
		// getEntries loads lazily, so the first lookup may trigger the provider's type scan.
		Collection<ServiceEntry> serviceEntries = this.serviceEntryManager.getEntries();
		ServiceEntry result = null;
		for (ServiceEntry entry : serviceEntries){
			// Every entry needs a non-null Descriptor and Id, or this line throws. A null
			// ServiceId simply matches nothing.
			if (entry.Descriptor.Id.equals(invokeMessage.ServiceId)){
				result = entry;
				break;
			}
		}
		return result;
	}
}
