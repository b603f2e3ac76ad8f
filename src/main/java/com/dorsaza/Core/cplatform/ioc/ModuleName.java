package com.dorsaza.core.cplatform.ioc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 模块名称。
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleName
{
    /**
     * 模块名称。
     */
    String ModuleName();
}
