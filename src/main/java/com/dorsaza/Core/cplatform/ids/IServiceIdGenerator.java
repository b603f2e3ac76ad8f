/*
 * Contract for turning a reflected method into a string service identifier.
 */
package com.dorsaza.core.cplatform.ids;

import java.lang.reflect.Method;

public interface IServiceIdGenerator
{
    String generateServiceId(Method method);
}
