/*
 * Wraps the Guice Injector that ServiceLocator supplies at construction. It checks whether a type
 * is bound and looks up instances by type, name or annotation. Every call goes through Current,
 * which falls back to ServiceLocator.Current when the captured injector is null.
 */
package com.dorsaza.core.cplatform;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.dorsaza.core.cplatform.utilities.ServiceLocator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class CPlatformContainer {

    private Injector container;
    
    public CPlatformContainer() {
        this.container = ServiceLocator.getCurrent();
    }

    /**
     * The fallback is read on each call, so an injector set on ServiceLocator after construction
     * is still picked up.
     */
    public Injector Current() {
        if (this.container == null) {
            return ServiceLocator.Current;
        } else {
            return this.container;
        }
    }

    public boolean isRegistered(Class<?> type) {
        // getExistingBinding never creates just-in-time bindings. A type Guice could build but has
        // not yet bound therefore reports false.
        return this.Current().getExistingBinding(Key.get(type)) != null;
    }

    public <T> Boolean isRegisteredWithKey(String serviceKey, Class<T> serviceType) {
        // Names.named builds the key that a @Named(serviceKey) binding uses. Without that exact
        // name, this returns false even if the type is bound.
        return this.Current().getExistingBinding(Key.get(serviceType, Names.named(serviceKey))) != null;
    }

    public Boolean isRegisteredWithKey(String serviceKey, Type serviceType) {
        return this.Current().getExistingBinding(Key.get(serviceType, Names.named(serviceKey))) != null;
    }

    public <T> T getInstances(String name, Class<T> type) {
        // getInstance throws when no binding can be found or made, rather than returning null.
        return this.Current().getInstance(Key.get(type, Names.named(name)));
    }
    
    public <T> T getInstances(Class<T> type, Annotation annotation) {
        return this.Current().getInstance(Key.get(type, annotation));
    }

    public <T> T getInstances(Class<T> type) {
        return this.Current().getInstance(type);
    }

    public Object getInstances(Type type) {
        // Returns Object because a Type carries no compile-time class, so callers must cast.
        return this.Current().getInstance(Key.get(type));
    }

    public Object getInstances(String name, Type type) {
        return this.Current().getInstance(Key.get(type, Names.named(name)));
    }
}
