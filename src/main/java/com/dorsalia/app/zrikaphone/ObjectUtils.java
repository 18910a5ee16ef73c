/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
 */
package com.dorsalia.app.zrikaphone;

final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
