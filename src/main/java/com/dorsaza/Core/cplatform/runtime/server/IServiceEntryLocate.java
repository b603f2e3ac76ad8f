package com.dorsaza.core.cplatform.runtime.server;

import com.dorsaza.core.cplatform.messages.RemoteInvokeMessage;

/**
 * 表示服务条目定位器。
 */
public interface IServiceEntryLocate {
	/**
	 * 定位服务条目。
	 * 
	 * @param invokeMessage 远程调用消息模型。
	 */
	ServiceEntry Locate(RemoteInvokeMessage invokeMessage);
}
