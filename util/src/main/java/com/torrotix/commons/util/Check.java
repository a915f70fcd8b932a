package com.torrotix.commons.util;

/**
 * Argument checks.
 */
public final class Check {
    
    private Check() {
    }
    
    /**
     * @throws NullPointerException if the value is null.
     */
    public static void nonNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
    
    /**
     * @param  name    Name of the value, for the message.
     * @throws NullPointerException if the value is null.
     */
    public static void nonNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
    }
}
