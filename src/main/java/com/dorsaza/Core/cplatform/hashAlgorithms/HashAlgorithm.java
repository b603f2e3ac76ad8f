package com.dorsaza.core.cplatform.hashAlgorithms;

import java.nio.charset.StandardCharsets;

/**
 * 32-bit FNV-1a over the UTF-8 bytes, with a final mix so that texts differing only in their last
 * character still spread over the ring.
 */
public class HashAlgorithm implements IHashAlgorithm {
    @Override
    public int Hash(String item) {
        int hash = 0x811C9DC5;
        for (byte b : item.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xFF)) * 0x01000193;
        }
        hash += hash << 13;
        hash ^= hash >>> 7;
        hash += hash << 3;
        hash ^= hash >>> 17;
        hash += hash << 5;
        return hash;
    }
}
