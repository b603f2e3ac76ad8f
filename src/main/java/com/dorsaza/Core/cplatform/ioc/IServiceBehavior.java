package com.dorsaza.core.cplatform.ioc;

/**
 * 服务行为。
 */
public interface IServiceBehavior
{

}
