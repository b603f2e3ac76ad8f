package com.dorsaza.core.cplatform.runtime.server;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketAddress;

/**
 * 服务主机。
 */
public interface IServiceHost {
	/**
	 * 异步启动服务。
	 * 
	 * @param endPoint 主机终结点。
	 */
	void startAsync(SocketAddress endPoint) throws InvocationTargetException, IllegalAccessException;

	/**
	 * 异步启动服务。
	 *
	 * @param ip 主机地址。
	 * @param port 主机端口。
	 */
	void startAsync(String ip,int port) throws InvocationTargetException, IllegalAccessException;
}
