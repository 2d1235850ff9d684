/*
 * Calls methods by name through reflection and turns the common reflection failures into a false
 * or null result instead of an exception. Lookups use Class.getMethod, so only public methods,
 * including inherited ones, are found. Exceptions thrown by the called method arrive wrapped in
 * InvocationTargetException and are ignored as well.
 */
package net.daum.mf.common.lang.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MethodInvoker {

    /**
     * Returns true only when invoke completes. The called method's own return value is discarded,
     * and declaredClasses must match the parameter types exactly for the lookup to succeed.
     */
    public static boolean invokeMethod(final Class<?> clazz,
            final Object instance, final String methodName, final Class<?>[] declaredClasses,
            final Object... params) {
        boolean ret = false;

        try {
            final Method method = clazz.getMethod(methodName, declaredClasses);

            method.invoke(instance, params);

            ret = true;
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        } catch (SecurityException e) {
            // ignore
        } catch (NoSuchMethodException e) {
            // ignore
        }

        return ret;
    }

    /**
     * A null result means either that something failed or that the method returned null or void;
     * callers cannot tell these apart.
     */
    public static Object invokeStaticMethod(final String className,
            final String methodName, final Class<?>[] declaredClasses, final Object... params) {
        Object ret = null;

        try {
            final Class<?> clazz = Class.forName(className);
            final Method method = clazz.getMethod(methodName, declaredClasses);

            // Static methods take null as the receiver.
            ret = method.invoke(null, params);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        } catch (SecurityException e) {
            // ignore
        } catch (NoSuchMethodException e) {
            // ignore
        } catch (ClassNotFoundException e) {
            // ignore
        }

        return ret;
    }

    /**
     * Runtime exceptions outside the listed types, such as a NullPointerException from a null
     * instance, propagate to the caller; BeanUtils.getProperty catches those itself.
     */
    public static Object invokeMethod(final Class<?> clazz, final Object instance, final String methodName) {
        Object ret = null;

        try {
            final Method method = clazz.getMethod(methodName);

            ret = method.invoke(instance);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        } catch (SecurityException e) {
            // ignore
        } catch (NoSuchMethodException e) {
            // ignore
        }

        return ret;
    }

    private MethodInvoker() {
        // can't create
    }
}
