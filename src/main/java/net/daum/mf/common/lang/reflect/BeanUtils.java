/*
 * Reads and writes bean-style properties by name through reflection and reports failures by doing
 * nothing or returning null. getProperty derives a getter name and calls it through MethodInvoker.
 * setProperty puts the value straight into instances whose class extends AbstractMap, and
 * otherwise calls a matching setter declared on the instance's own class.
 */
package net.daum.mf.common.lang.reflect;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.AbstractMap;

public final class BeanUtils {

    public static Object getProperty(final Object instance, final String propertyName) {

        if (null == instance) {
            return null;
        }

        if (TextUtils.isEmpty(propertyName)) {
            return null;
        }

        Object ret = null;

        Class<?> clazz = instance.getClass();
        // Only the first character is upper-cased: "name" becomes "getName", and "x" becomes
        // "getX".
        String methodName = "get" + Character.toUpperCase(propertyName.charAt(0));

        if (propertyName.length() > 1) {
            methodName += propertyName.substring(1);
        }

        try {
            ret = MethodInvoker.invokeMethod(clazz, instance, methodName);
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    public static void setProperty(final Object instance, final String property, final Object value) {
        if (instance == null) {
            return;
        }

        if (TextUtils.isEmpty(property)) {
            return;
        }

        Class<?> clazz = instance.getClass();

        // hasSuperclass looks only at superclasses, which is enough here because AbstractMap is
        // abstract; a HashMap instance takes this branch.
        if (ReflectUtils.hasSuperclass(clazz, AbstractMap.class) == true) {
            try {
                @SuppressWarnings("unchecked")
                final AbstractMap<String, Object> map = (AbstractMap<String, Object>) instance;
                map.put(property, value);
            } catch (Exception ignore) {

            }

            return;
        }

        String methodName = "set" + Character.toUpperCase(property.charAt(0));

        if (property.length() > 1) {
            methodName += property.substring(1);
        }

        Method method = null;

        // getDeclaredMethods lists only methods declared on the instance's own class, not
        // inherited ones. Parameter types are not compared, so among overloads the last match in
        // the returned array wins.
        for (Method oneMethod : clazz.getDeclaredMethods()) {
            if (oneMethod.getName().equals(methodName) == true) {
                method = oneMethod;
            }
        }

        if (method == null) {
            return;
        }

        try {
            // Failures such as a wrong argument type or a non-public setter are ignored, leaving
            // the property unchanged.
            method.invoke(instance, value);
        } catch (Exception ne) {
        }
    }

    private BeanUtils() {
        // can't create
    }
}
