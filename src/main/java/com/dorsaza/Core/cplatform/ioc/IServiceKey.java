package com.dorsaza.core.cplatform.ioc;

/**
 * 服务键。
 */
public interface IServiceKey
{

}
