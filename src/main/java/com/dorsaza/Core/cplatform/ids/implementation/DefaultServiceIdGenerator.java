/*
 * Builds a service id for a reflected method from its declaring class name, the method name and,
 * when there are any, the reflected parameter names joined by underscores. Null input fails fast
 * with IllegalArgumentException instead of producing a partial id. Each generated id is logged at
 * debug level before it is returned. Parameter types play no part in the id; only parameter names
 * do.
 */
package com.dorsaza.core.cplatform.ids.implementation;

import com.dorsaza.core.cplatform.ids.IServiceIdGenerator;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServiceIdGenerator implements IServiceIdGenerator
{
    private final Logger logger = LoggerFactory.getLogger(DefaultServiceIdGenerator.class);

    @Override
    public String generateServiceId(Method method)
    {
        if (method == null)
            throw new IllegalArgumentException("method 不能为空");

        Class type = method.getDeclaringClass();
        if (type == null)
            throw new IllegalArgumentException(method.getName() + "方法的定义类型不能为空。");

        // For a method bar in class com.x.Foo this starts as "com.x.Foo.bar"; a method with no
        // parameters keeps exactly this value.
        String id = type.getName() + "." + method.getName();

        Parameter[] parameters = method.getParameters();

        if (parameters.length > 0)
        {
            List<String> paramNames = new ArrayList<>();
            for (Parameter param : parameters)
            {
                // Names come from Parameter.getName, which yields synthesized names such as arg0
                // when real names are not available through reflection.
                paramNames.add(param.getName());
            }

            // For bar(String a, int b) the id becomes "com.x.Foo.bar_a_b".
            id = id + "_" + String.join("_", paramNames);
        }

        logger.debug("为方法：" + method + "生成服务Id：" + id + "。");

        return id;
    }
}
