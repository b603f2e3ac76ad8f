package com.dorsaza.core.cplatform.enums;

/**
 * 授权类型, named by a service method's Authorization annotation.
 */
public enum AuthorizationType {
    JWT,
    AppSecret
}
