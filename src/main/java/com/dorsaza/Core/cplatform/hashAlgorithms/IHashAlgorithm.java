package com.dorsaza.core.cplatform.hashAlgorithms;

/**
 * 一致性哈希所用的哈希算法; the same text always gives the same value.
 */
public interface IHashAlgorithm {
    int Hash(String item);
}
