/*
 * Two-argument callback whose invoke may throw reflective-call exceptions; ServiceEntry uses it as
 * its method delegate.
 */
package com.dorsaza.core.cplatform.runtime.server;

import java.lang.reflect.InvocationTargetException;

public interface Func<T, T1, TResult> {
	TResult invoke(T key, T1 value) throws InvocationTargetException, IllegalAccessException;
}
