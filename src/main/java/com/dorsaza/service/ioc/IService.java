package com.dorsaza.service.ioc;

/**
 * 服务契约标记: the scanner binds each interface that extends this one to its implementation.
 */
public interface IService {
}
