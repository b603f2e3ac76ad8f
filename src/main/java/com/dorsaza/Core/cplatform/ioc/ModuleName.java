package com.dorsaza.core.cplatform.ioc;

/**
 * 模块名称。
 */
public @interface ModuleName
{
    /**
     * 模块名称。
     */
    String ModuleName = null;
}
