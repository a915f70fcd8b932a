package com.torrotix.commons.util;

/**
 * Object helpers.
 */
public final class ObjectUtil {
    
    private ObjectUtil() {
    }
    
    /**
     * @return  true if both are null or equal.
     */
    public static boolean isEqual(Object a, Object b) {
        // Null-safe, but a's equals decides, so an asymmetric equals gives order-dependent
        // results.
        return a == null ? b == null : a.equals(b);
    }
}
