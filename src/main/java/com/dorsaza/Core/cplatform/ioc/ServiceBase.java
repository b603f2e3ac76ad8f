/*
 * Gives subclasses four lookups into the shared ServiceLocator.Current injector, either by Class
 * or by reflective Type, optionally qualified by a name. The Type overloads return Object, so
 * callers must cast the result themselves.
 */
package com.dorsaza.core.cplatform.ioc;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;

import java.lang.reflect.Type;

public abstract class ServiceBase
{
    public <T> T getService(Class<T> type)
    {
        return ServiceLocator.Current.getInstance(type);
    }

    /**
     * The key becomes a Guice Names.named qualifier, so it must match a binding made with the same
     * name.
     */
    public <T> T getService(String key, Class<T> type)
    {
        return ServiceLocator.Current.getInstance(Key.get(type, Names.named(key)));
    }

    public Object getService(Type type)
    {
        return ServiceLocator.Current.getInstance(Key.get(type));
    }

    public Object getService(String key, Type type)
    {
        return ServiceLocator.Current.getInstance(Key.get(type, Names.named(key)));
    }
}
