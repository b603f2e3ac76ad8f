/*
 * Starts serving by asking the supplied factory for a listener at the given endpoint and hooking
 * it to the inherited receive handler. Once a listener exists, both overloads return immediately,
 * so only the first successful start takes effect.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.dorsaza.core.cplatform.runtime.server.MessageListenerFunc;
import com.dorsaza.core.cplatform.transport.IMessageListener;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class DefaultServiceHost extends ServiceHostAbstract {

	private final MessageListenerFunc<SocketAddress, IMessageListener> messageListenerFactory;
	private  IMessageListener serverMessageListener;

	public DefaultServiceHost(MessageListenerFunc<SocketAddress, IMessageListener> messageListenerFactory) {
		this.messageListenerFactory = messageListenerFactory;
	}
	@Override
	public void startAsync(SocketAddress endPoint) throws InvocationTargetException, IllegalAccessException {
		if (serverMessageListener != null) {
			return;
		}

		// If the factory throws, the field stays null, so a later start call tries again.
		serverMessageListener = messageListenerFactory.invoke(endPoint);
		addListener(serverMessageListener);
	}


	@Override
	public void startAsync(String ip, int port) throws InvocationTargetException, IllegalAccessException {
		if (serverMessageListener != null) {
			return;
		}
		// Building an InetSocketAddress from a host name attempts to resolve it here, before the
		// factory runs.
		InetSocketAddress socketAddress = new InetSocketAddress(ip,port);
		serverMessageListener = messageListenerFactory.invoke(socketAddress);
		addListener(serverMessageListener);
	}

}
