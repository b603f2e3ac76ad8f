package com.dorsaza.core.consul.utilitys;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetBinaryValue;
import com.ecwid.consul.v1.kv.model.GetValue;

import java.util.List;

public class ConsulClientExtensions {

    /**
     * Both helpers are synchronous, so the timer thread waits for Consul's answer.
     */
    public static String[] getChildrenAsync(ConsulClient client, String path) {
        Response<List<GetValue>> queryResult = client.getKVValues(path);
        // Returns the stored values (decoded text) of every key under the prefix, not the key
        // names; null when nothing is stored under it.
        if (queryResult.getValue() == null)
            return null;
        return queryResult.getValue().stream().map(entry -> entry.getDecodedValue()).toArray(String[]::new);
    }

    public static byte[] getDataAsync(ConsulClient client, String path) {
        Response<GetBinaryValue> queryResult = client.getKVBinaryValue(path);
        return queryResult.getValue() == null ? null : queryResult.getValue().getValue();
    }
}
