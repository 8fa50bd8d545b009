/*
 * Argument checks. checkNotNull throws an unchecked NullPointerException carrying the message when
 * the object is null; PathMap calls it with a literal null to reject an illegal path segment.
 */
package com.teldaria.asserts;

public class Checks {

    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }
}
