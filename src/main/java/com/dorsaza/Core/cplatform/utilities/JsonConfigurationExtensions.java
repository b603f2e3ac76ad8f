package com.dorsaza.core.cplatform.utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration2.tree.ImmutableNode;

/**
 * Json后缀配置文件的扩展。
 */
public class JsonConfigurationExtensions {
    /**
     * 将配置节点转换为键值映射，同名节点合并为列表。
     * @param configurationNodes 配置节点列表。
     * @param defArrayNode 按数组处理的节点名称。
     * @return 配置键值映射。
     */
    public static LinkedHashMap<String, Object> getConfiguration(List<ImmutableNode> configurationNodes, List<String> defArrayNode) {

        LinkedHashMap<String, Object> result = new LinkedHashMap<>();

        for (ImmutableNode configurationNode : configurationNodes) {

            String key = configurationNode.getNodeName();
            Object value = configurationNode.getValue();
            if (value != null) {
                Object val = result.get(key);
                if (val == null)
                    result.put(key, EnvironmentHelper.GetEnvironmentVariable(value.toString()));
                else
                    result.put(key, append(val, EnvironmentHelper.GetEnvironmentVariable(value.toString())));
            } else {
                Object val = result.get(key);
                if (val == null && !defArrayNode.contains(key))
                    result.put(key, getConfiguration(configurationNode.getChildren(), defArrayNode));
                else
                    result.put(key, append(val, getConfiguration(configurationNode.getChildren(), defArrayNode)));
            }
        }
        return result;
    }

    /**
     * The list of a name's values with one more: a third value joins the list made for the first
     * two, and an array node's first item (no earlier value) starts the list.
     */
    private static List<Object> append(Object val, Object value) {
        List<Object> configValues = new ArrayList<>();
        if (val instanceof List)
            configValues.addAll((List<Object>) val);
        else if (val != null)
            configValues.add(val);
        configValues.add(value);
        return configValues;
    }
}
