/*
 * Static registry that maps string keys to integer resource ids. It is filled through setResId,
 * and getResId returns INVALID_RES_ID (-1) for a key that was never registered.
 */
package net.daum.mf.common;

import java.util.HashMap;

public final class ResourceMappingUtils {
    public static final int INVALID_RES_ID = -1;

    private ResourceMappingUtils() {
    }

    public static int getResId(String resourceId) {
        Integer resId = resourceMap.get(resourceId);
        if (resId == null) {
            return INVALID_RES_ID;
        }
        return resId.intValue();
    }

    public static void setResId(String resourceId, int resId) {
        resourceMap.put(resourceId, resId);
    }

    private static final HashMap<String, Integer> resourceMap = new HashMap<String, Integer>();
}
