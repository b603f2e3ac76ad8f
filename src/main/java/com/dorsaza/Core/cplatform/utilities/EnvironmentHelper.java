/*
 * Resolves a configuration value against the process environment. The placeholder in "${NAME}" is
 * taken from the value. Its environment variable replaces the value. If that variable is empty,
 * the text after '|' is used instead. A value without a placeholder comes back unchanged.
 */
package com.dorsaza.core.cplatform.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 环境助手类。
 */
public class EnvironmentHelper {
    /**
     * 获取环境变量。
     * 支持三种环境变量格式，
     * 1：${name}
     * 2：${name}|defaultValue  环境变量为空时取给定的默认值
     * 3：不带占位符的一个值。
     * @param value 配置的值
     * @return 返回环境变量的值。
     */
    public static String GetEnvironmentVariable(String value) {
        String result = value;

        String param = null;
        List<String> params = GetParameters(result);
        if (params.size() > 0) {
            param = params.get(0);
        }
        // Only the first placeholder found is looked up; any later ones are ignored.
        if (!StringExtensions.isNullOrEmpty(param)) //带占位符的配置
        {
            String env = System.getenv(param);
            result = env;
            if (StringExtensions.isNullOrEmpty(env))//取默认值。
            {
                // Example: "${PORT}|8080" with PORT unset splits into two parts, so the result is
                // "8080"; "${PORT}" alone gives one part, so the result stays the unset variable's
                // value.
                String[] arrayData = value.split("\\|");
                result = arrayData.length == 2 ? arrayData[1] : env;
            }
        }
        return result;
    }



    private static List<String> GetParameters(String content) {
        List<String> matchValues = new ArrayList<String>();
        // Matches the text between "${" and "}" without the braces, and only when it contains no
        // '$', '{' or '}'; "${HOST}:${PORT}" yields HOST then PORT.
        Pattern regex = Pattern.compile("(?<=\\$\\{)[^\\$\\{\\}]*(?=\\})");
        Matcher matcher = regex.matcher(content);
        while (matcher.find()) {
            matchValues.add(matcher.group(0));
        }
        return matchValues;
    }
}
