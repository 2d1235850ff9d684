/*
 * Answers whether a class directly implements an interface or has a given class anywhere in its
 * superclass chain, returning false when either argument is null.
 */
package net.daum.mf.common.lang.reflect;

public final class ReflectUtils {

    public static boolean hasInterface(final Class<?> clazz, final Class<?> interfaceClass) {
        if (clazz == null) {
            return false;
        } else if (interfaceClass == null) {
            return false;
        }

        boolean ret = false;

        // getInterfaces returns only the interfaces this class declares itself, not those
        // inherited from superclasses or superinterfaces.
        for (final Class<?> oneInterface : clazz.getInterfaces()) {
            if (interfaceClass.equals(oneInterface) == true) {
                ret = true;
            }
        }

        return ret;
    }

    public static boolean hasSuperclass(final Class<?> clazz, final Class<?> superclassClazz) {
        if (clazz == null) {
            return false;
        } else if (superclassClazz == null) {
            return false;
        }

        boolean ret = false;

        for (Class<?> superclass = clazz.getSuperclass(); superclass != null; superclass = superclass.getSuperclass() ) {
            // Classes are compared by name. The class itself is not part of the chain, so
            // hasSuperclass(HashMap.class, HashMap.class) is false.
            if (superclass.getName().equals(superclassClazz.getName()) == true) {
                ret = true;
            }
        }

        return ret;
    }

    private ReflectUtils() {
        // can't create
    }
}
