package com.dorsaza.core.cplatform.enums;

/**
 * 地址选择模式; each name is the key of its selector in the container's selector map.
 */
public enum AddressSelectorMode {
    Polling,
    HashAlgorithm,
    Random
}
