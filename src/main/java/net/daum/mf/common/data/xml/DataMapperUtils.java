/*
 * Reflection helpers that store parsed values into a target object. A map receives the value under
 * the key, a list appends an item under the "NAME$ARRAY" key, and any other object is set through
 * BeanUtils once a public getter derived from the property name is found. The String overload of
 * setProperty first converts the text to the getter's return type through objectFromString, while
 * the Object overload stores the value as given. A list-typed property is created on demand and
 * appended to rather than replaced. Missing getters and reflection errors are silently swallowed.
 */
package net.daum.mf.common.data.xml;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.AbstractMap;

import net.daum.mf.common.lang.reflect.BeanUtils;
import net.daum.mf.common.lang.reflect.ReflectUtils;

/**
 * Data Mapper 를 사용하는데 필요한 유틸 Class.
 *
 *
 */
public final class DataMapperUtils {
    /**
     * 유틸 class 의 생성자.
     */
    private DataMapperUtils() {
    }

    /**
     * The entry point that allows one retry on a numeric prefix.
     */
    private static Object objectFromString(String strValue, Class<?> cls) {
        return objectFromString(strValue, cls, false);
    }

    /**
     * String 형태로 오는 Object를 java Object 로 형변환시켜주는 메소드.
     * 정수형 변환에 실패하면 앞의 숫자 부분만 떼어 한 번 더 시도한다.
     *
     * @param strValue
     *            formattedString
     * @param cls
     *            변환하고자 하는 Object 의 Type
     * @param ignoreFormat
     *            숫자 부분만 떼어 다시 시도하는 중인지 여부
     * @return Object
     */
    private static Object objectFromString(String strValue, Class<?> cls, boolean ignoreFormat) {
        // o is never assigned, so every failure path returns null.
        Object o = null;
        // Only integer types may be retried. The boolean, float and double branches clear this
        // flag before parsing, so a failed float parse returns null directly.
        boolean tryRelax = true;

        try {
            if (cls.isPrimitive()) {
                if (cls.equals(byte.class)) {
                    return Byte.parseByte(strValue);
                } else if (cls.equals(short.class)) {
                    return Short.parseShort(strValue);
                } else if (cls.equals(int.class)) {
                    return Integer.parseInt(strValue);
                } else if (cls.equals(long.class)) {
                    return Long.parseLong(strValue);
                } else if (cls.equals(boolean.class)) {
                    tryRelax = false;
                    return Boolean.parseBoolean(strValue);
                } else if (cls.equals(float.class)) {
                    tryRelax = false;
                    return Float.parseFloat(strValue);
                } else if (cls.equals(double.class)) {
                    tryRelax = false;
                    return Double.parseDouble(strValue);
                } else {
                    // Any other primitive, such as char or void, yields null.
                    return null;
                }
            } else {
                if (cls.equals(String.class)) {
                    return strValue;
                } else if (cls.equals(Byte.class)) {
                    return Byte.parseByte(strValue);
                } else if (cls.equals(Short.class)) {
                    return Short.parseShort(strValue);
                } else if (cls.equals(Integer.class)) {
                    return Integer.parseInt(strValue);
                } else if (cls.equals(Long.class)) {
                    return Long.parseLong(strValue);
                } else if (cls.equals(Boolean.class)) {
                    tryRelax = false;
                    return Boolean.parseBoolean(strValue);
                } else if (cls.equals(Float.class)) {
                    tryRelax = false;
                    return Float.parseFloat(strValue);
                } else if (cls.equals(Double.class)) {
                    tryRelax = false;
                    return Double.parseDouble(strValue);
                } else {
                    // A reference type other than String or a boxed number yields null, which the
                    // String setProperty treats as a signal to try list handling.
                    return null;
                }
            }
        } catch (NumberFormatException nf) {

        } catch (Exception e) {
            // Any exception other than NumberFormatException returns null with no retry.
            return o;
        }

        // Reached only after a NumberFormatException for an integer type. The ignoreFormat flag
        // limits recursion to one level, so an overflowing number such as "99999999999" for int
        // fails twice and returns null.
        if (tryRelax && !ignoreFormat) {

            // Example: " +12px" trims to "+12px", loses its plus sign to become "12px", and splits
            // at the first character that is not a digit or minus, giving "12", which the retry
            // parses as 12.
            strValue = strValue.trim();

            if (strValue.startsWith("+")) {
                strValue = strValue.substring(1);
            }

            String[] parts = strValue.split("[^-0-9]");

            // Text that does not start with a digit or minus gives either no parts or an empty
            // first part, and both cases end in null.
            if (parts.length > 0) {
                return objectFromString(parts[0], cls, true);
            }
        }

        return o;
    }

    /**
     * property 의 field 에 대한 getter method 를 반환한다.
     *
     * @param target
     * @param property
     * @return
     */
    private static Method getGetterMethodType(Object target, String property) {
        // An empty property and the "NAME$ROOT" key have no getter to look up.
        if (target == null || TextUtils.isEmpty(property)) {
            return null;
        }

        if (property.equals("NAME$ROOT")) {
            return null;
        }

        Class<?> targetType = target.getClass();
        Method ret = null;

        // Example: "title" becomes "getTitle". getMethod finds only public methods, including
        // inherited ones, and a missing method leaves ret null.
        String methodName = "get" + Character.toUpperCase(property.charAt(0));

        if (property.length() > 1) {
            methodName += property.substring(1);
        }

        try {
            ret = targetType.getMethod(methodName);
        } catch (NoSuchMethodException e) {
        }

        return ret;
    }

    /**
     * 리스트에 값을 추가한다.
     *
     * @param targetList
     * @param value
     */
    private static void setPropertyListItem(AbstractList<?> targetList, Object value) {
        ((AbstractList) targetList).add(value);
    }

    /**
     * 주어진 키에 해당하는 property 에 object value 를 지정해 준다.
     *
     * @param target
     * @param property
     *            컬렉션 멤버 변수의 값을 받을 xml 매핑 키.
     * @param value
     */
    public static void setProperty(Object target, String property, Object value) {

        // A map target takes the value under the key directly, with no getter lookup.
        if (target instanceof AbstractMap) {

            BeanUtils.setProperty(target, property, value);
            return;

        }

        // A list accepts items only under "NAME$ARRAY"; any other key falls through to a getter
        // lookup on the list object itself.
        if (target instanceof AbstractList) {
            if (property.equals("NAME$ARRAY")) {
                setPropertyListItem((AbstractList) target, value);
                return;
            }
        }

        Method method = getGetterMethodType(target, property);

        if (method != null) {
            try {
                Class<?> returnType = method.getReturnType();
                // The getter's return type decides between appending to a list and replacing the
                // property.
                if (ReflectUtils.hasSuperclass(returnType, AbstractList.class)) {
                    AbstractList listValue = (AbstractList) BeanUtils.getProperty(target, property);

                    if (listValue == null) {
                        // Uses the return type's no-arg constructor, so the getter must declare a
                        // concrete list class. An abstract type fails to instantiate and the value
                        // is dropped by the catch.
                        listValue = (AbstractList) returnType.newInstance();
                        BeanUtils.setProperty(target, property, listValue);
                    }

                    setPropertyListItem(listValue, value);
                } else {
                    BeanUtils.setProperty(target, property, value);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 주어진 키에 해당하는 property 에 string type value 를 지정해 준다.
     *
     * @param target
     * @param property
     * @param propertyValue
     */
    public static void setProperty(Object target, String property, String propertyValue) {

        if (target instanceof AbstractMap) {

            BeanUtils.setProperty(target, property, propertyValue);

            return;

        }

        if (target instanceof AbstractList) {
            if (property.equals("NAME$ARRAY")) {
                setPropertyListItem((AbstractList) target, propertyValue);
                return;
            }
        }

        Method method = getGetterMethodType(target, property);

        if (method != null) {
            try {
                Class<?> cls = method.getReturnType();
                Object value = objectFromString(propertyValue, cls);

                // A non-null converted value replaces the property. A null result from an
                // unparseable number or an unsupported type falls through to list handling, which
                // appends the raw text; otherwise nothing is stored.
                if (value != null) {
                    BeanUtils.setProperty(target, property, value);
                } else if (ReflectUtils.hasSuperclass(cls, AbstractList.class)) {
                    AbstractList listValue = (AbstractList) BeanUtils.getProperty(target, property);

                    if (listValue == null) {
                        listValue = (AbstractList) cls.newInstance();
                        BeanUtils.setProperty(target, property, listValue);
                    }

                    setPropertyListItem(listValue, propertyValue);
                }
            } catch (Exception e) {
            }
        }
    }
}
