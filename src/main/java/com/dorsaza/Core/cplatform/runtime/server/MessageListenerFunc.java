/*
 * One-argument factory callback; DefaultServiceHost uses it to build a message listener from an
 * endpoint.
 */
package com.dorsaza.core.cplatform.runtime.server;

import java.lang.reflect.InvocationTargetException;

@FunctionalInterface
public interface MessageListenerFunc<T,TResult>  {
	TResult invoke(T value) throws InvocationTargetException, IllegalAccessException;
}
