package com.dorsaza.core.cplatform.enums;

/**
 * 通信协议; with None or Tcp the Netty module starts the TCP service host.
 */
public enum CommunicationProtocol {
    None,
    Tcp
}
