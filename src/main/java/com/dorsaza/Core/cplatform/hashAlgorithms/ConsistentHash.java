package com.dorsaza.core.cplatform.hashAlgorithms;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 一致性哈希环. Each node stands on the ring as virtualNodeReplicationFactor virtual nodes, so an
 * item always lands on the same node, and removing a node moves only the items that were on it.
 */
public class ConsistentHash<T> {
    private final ConcurrentSkipListMap<Integer, T> ring = new ConcurrentSkipListMap<>();
    private final IHashAlgorithm hashAlgorithm;
    private final int virtualNodeReplicationFactor;

    public ConsistentHash(IHashAlgorithm hashAlgorithm, int virtualNodeReplicationFactor) {
        this.hashAlgorithm = hashAlgorithm;
        this.virtualNodeReplicationFactor = virtualNodeReplicationFactor;
    }

    /**
     * 添加节点; value is the node's key text, such as its address.
     */
    public void Add(T node, String value) {
        for (int i = 0; i < virtualNodeReplicationFactor; i++) {
            ring.put(hashAlgorithm.Hash(value + i), node);
        }
    }

    /**
     * 删除节点, given the key text it was added with.
     */
    public void Remove(String value) {
        for (int i = 0; i < virtualNodeReplicationFactor; i++) {
            ring.remove(hashAlgorithm.Hash(value + i));
        }
    }

    /**
     * The node of the first virtual node at or after the item's hash, wrapping round; null when the
     * ring is empty.
     */
    public T GetItemNode(String item) {
        Map.Entry<Integer, T> entry = ring.ceilingEntry(hashAlgorithm.Hash(item));
        if (entry == null) {
            entry = ring.firstEntry();
        }
        return entry == null ? null : entry.getValue();
    }
}
