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

    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();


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
        if (indexOf(target, method) < 0)
            listeners.add(new Object[]{target, method});
    }

    public void removeListener(Object target, String methodName, Class<?>... parameterTypes) {
        int index = indexOf(target, findMethod(target.getClass(), methodName, parameterTypes));
        if (index >= 0)
            listeners.remove(index);
    }

    /**
     * Calls every listener in the order they were added; one that throws is logged and the others
     * still run.
     */
    public void notifyX(Object... args) {
        for (Object[] listener : listeners) {
            try {
                ((Method) listener[1]).invoke(listener[0], args);
            } catch (InvocationTargetException e) {
                logger.error("事件处理程序 " + ((Method) listener[1]).getName() + " 发生了错误。", e.getCause());
            } catch (IllegalAccessException | IllegalArgumentException e) {
                logger.error("无法调用事件处理程序 " + ((Method) listener[1]).getName() + "。", e);
            }
        }
    }

    private int indexOf(Object target, Method method) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i)[0] == target && listeners.get(i)[1].equals(method))
                return i;
        }
        return -1;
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
