package com.dorsaza.core.cplatform.address;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * ip 地址模型。Gson writes it into the registry and reads it back, so it keeps a no-argument
 * constructor.
 */
public class IpAddressModel extends AddressModel {

    public String Ip;

    public int Port;

    public Integer HttpPort;

    public Integer MqttPort;

    public Integer WsPort;

    public String WanIp;

    public Number ProcessorTime;

    public int Weight;

    public long Timestamp;

    public IpAddressModel() {
    }

    public IpAddressModel(String ip, int port) {
        Ip = ip;
        Port = port;
    }

    @Override
    public SocketAddress CreateEndPoint() {
        return new InetSocketAddress(Ip, Port);
    }

    @Override
    public String ToString() {
        return Ip + ":" + Port;
    }
}
