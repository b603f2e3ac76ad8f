package com.dorsaza.core.cplatform.utilities;

import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.address.AddressModel;
import com.dorsaza.core.cplatform.address.IpAddressModel;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {
    /**
     * 本机的服务地址: the address and port the server options listen on, as a new model on each
     * call (callers set its weight and times). Without an address in the options, this host's
     * address is used.
     */
    public static AddressModel GetHostAddress() throws UnknownHostException {
        String ip = AppConfig.ServerOptions.Ip;
        if (StringExtensions.isNullOrWhitespace(ip))
            ip = InetAddress.getLocalHost().getHostAddress();
        return new IpAddressModel(ip, AppConfig.ServerOptions.Port);
    }
}
