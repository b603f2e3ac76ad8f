package com.dorsaza.core.cplatform.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the functions added under a tag, and is the base of the event delegates: a listener is a
 * method of a target object, named with its parameter types (it may be private), and notifyX
 * calls each listener with the event's arguments.
 */
public class Delegate {
    private static final Logger logger = LoggerFactory.getLogger(Delegate.class);

    private HashMap<String, Runnable> funcs=new HashMap();

    private record Listener(Object target, Method method) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();


    public void add(String tag,Runnable func)
    {
        funcs.put(tag,func);
    }


    public void del(String tag)
    {
        funcs.remove(tag);
    }


    public void invoke()
    {
        Iterator<String> ite = funcs.keySet().iterator();
        //遍历集合
        while(ite.hasNext()) {
            funcs.get(ite.next()).run();
        }
    }

    /**
     * Adds target's method as a listener, once: adding the same target and method again changes
     * nothing. A method that the target's class and its superclasses don't declare throws
     * IllegalArgumentException.
     */
    public void addListener(Object target, String methodName, Class<?>... parameterTypes) {
        Method method = findMethod(target.getClass(), methodName, parameterTypes);
        method.setAccessible(true);
        if (listeners.stream().noneMatch(l -> l.target() == target && l.method().equals(method)))
            listeners.add(new Listener(target, method));
    }

    public void removeListener(Object target, String methodName, Class<?>... parameterTypes) {
        Method method = findMethod(target.getClass(), methodName, parameterTypes);
        listeners.removeIf(l -> l.target() == target && l.method().equals(method));
    }

    /**
     * Calls every listener in the order they were added; one that throws is logged and the others
     * still run.
     */
    public void notifyX(Object... args) {
        for (Listener listener : listeners) {
            try {
                listener.method().invoke(listener.target(), args);
            } catch (InvocationTargetException e) {
                logger.error("事件处理程序 " + listener.method().getName() + " 发生了错误。", e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                logger.error("无法调用事件处理程序 " + listener.method().getName() + "。", e);
            }
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Class<?>[] parameterTypes) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 在父类中继续查找
            }
        }
        throw new IllegalArgumentException(type.getName() + " 没有方法 " + methodName + Arrays.toString(parameterTypes));
    }
}
