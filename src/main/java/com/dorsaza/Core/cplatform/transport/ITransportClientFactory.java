/*
 * Creates a transport client for the given socket endpoint.
 */
package com.dorsaza.core.cplatform.transport;

import java.net.SocketAddress;

public interface ITransportClientFactory {
	ITransportClient createClientAsync(SocketAddress endPoint);

}
