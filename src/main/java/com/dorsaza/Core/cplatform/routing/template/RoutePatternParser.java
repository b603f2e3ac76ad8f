/*
 * Builds a lowercase route path for a service and method from a slash-separated route template.
 * GetParameters finds the brace-enclosed names in each segment, and only the first name decides
 * how that segment is rewritten. The segment becomes the service name with its first character and
 * the matched suffix cut off, or the method name, or it is kept as written. The three-argument
 * Parse always puts the method into the path. The two-argument Parse leaves only a separator for a
 * segment whose placeholder the service name does not end with.
 */
package com.dorsaza.core.cplatform.routing.template;

import com.dorsaza.core.cplatform.utilities.StringExtensions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoutePatternParser {

    public static String Parse(String routeTemplate,String service,String method) {
        StringBuilder result = new StringBuilder();
        String[] templateParameters = routeTemplate.split("/");
        boolean isAppendMethod = false;

        for (String parameter : templateParameters) {
            String param = null;
            String[] parameters = GetParameters(parameter).toArray(new String[0]);
            if (parameters.length > 0) {
                param = parameters[0];
        }
        if (param == null) {
            result.append(parameter);
        } else if (service.endsWith(param)) {
            // Example: service "IUserService" with "{Service}" gives substring(1, 12 - 7) =
            // "User".
            result.append(service.substring(1, service.length() - param.length()));
        } else if ("Method".equals(param)) {
            result.append(method);
            isAppendMethod = true;
        } else {
            // Any other placeholder is kept literally, braces included, and the method is written
            // in front of it once, so "api/{Service}/{id}" becomes "api/user/getuser/{id}".
            if (!isAppendMethod) {
                result.append(method + "/");
            }
            result.append(parameter);
            isAppendMethod = true;
        }

        result.append("/");
        }

        // Removes the separator that the loop appended after the last segment.
        result.setLength(result.length() - 1);
        if (!isAppendMethod) {
            result.append("/" + method);
        }

        //控制器与方法名小写
        return result.toString().toLowerCase();
    }

    public static String Parse(String routeTemplate, String service) {
        StringBuilder result = new StringBuilder();
        String[] templateParameters = routeTemplate.split("/");

        for (String parameter : templateParameters) {

            String param = null;
            String[] parameters = GetParameters(parameter).toArray(new String[0]);
            if (parameters.length > 0) {
                param = parameters[0];
            }
            if (param == null) {
                result.append(parameter);
            } else if (service.endsWith(param)) {
                result.append(service.substring(1, service.length() -param.length()));
            }

            result.append("/");
        }

        return StringExtensions.trimEnd(result.toString(), "/").toLowerCase();
    }

    private static List<String> GetParameters(String text) {
        List<String> matchValues = new ArrayList<String>();
        String reg = "(?<=\\{)[^{}]*(?=})";
        String key = "";

        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(text);

        // 有匹配时重置匹配器，收集所有花括号内的参数名
        if (matcher.find()) {
            // The first find already used up the first match, so the matcher is reset and the loop
            // collects every name, the first one included.
            matcher.reset();
            while (matcher.find()) {
                matchValues.add(matcher.group(0));
            }
        }

        return matchValues;
    }
}
