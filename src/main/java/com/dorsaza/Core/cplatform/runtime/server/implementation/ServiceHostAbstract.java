/*
 * Base for service hosts. The container injects the executor, and addListener subscribes
 * messageListener_Received to a listener's received event, so every incoming message is handed to
 * the executor. Subclasses create the listener and then call addListener.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.google.inject.Inject;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.messages.TransportMessage;
import com.dorsaza.core.cplatform.runtime.server.IServiceExecutor;
import com.dorsaza.core.cplatform.runtime.server.IServiceHost;
import com.dorsaza.core.cplatform.transport.IMessageListener;
import com.dorsaza.core.cplatform.transport.IMessageSender;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketAddress;

/**
 * 一个抽象的服务主机。
 */
public abstract class ServiceHostAbstract  implements IServiceHost {

	@Inject
	public IServiceExecutor serviceExecutor;

	@Inject
	public CPlatformContainer cPlatformContainer;
	/**
	 * 异步启动服务。
	 *
	 * @param endPoint 主机终结点。
	 */
	@Override
	public abstract void startAsync(SocketAddress endPoint) throws InvocationTargetException, IllegalAccessException;

	/**
	 * Registration goes by method name and parameter types given as a string and an array.
	 * Renaming messageListener_Received or changing its parameters would not be caught by the
	 * compiler.
	 */
	public void addListener(IMessageListener messageListener) {
		// 以方法名注册接收回调
		messageListener.getReceived().addListener(this,"messageListener_Received",new Class[]{IMessageSender.class, TransportMessage.class});
	}

		/**
		 * serviceExecutor has to be injected before any message arrives, or this call fails.
		 */
		public void  messageListener_Received(IMessageSender sender, TransportMessage message){
			this.serviceExecutor.executeAsync(sender, message);
		}

	@Override
	public abstract void startAsync(String ip,int port) throws InvocationTargetException, IllegalAccessException;
}
