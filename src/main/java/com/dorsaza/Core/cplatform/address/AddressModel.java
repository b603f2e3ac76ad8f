package com.dorsaza.core.cplatform.address;

import java.net.SocketAddress;

/**
 * 地址模型基类。Two addresses are equal when they are of the same type and their ToString() text
 * matches.
 */
public abstract class AddressModel {

    /**
     * 创建终结点。
     */
    public abstract SocketAddress CreateEndPoint();

    /**
     * 地址的文本形式，例如 "127.0.0.1:98"。
     */
    public abstract String ToString();

    @Override
    public String toString() {
        return ToString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ToString().equals(((AddressModel) obj).ToString());
    }

    @Override
    public int hashCode() {
        return ToString().hashCode();
    }
}
