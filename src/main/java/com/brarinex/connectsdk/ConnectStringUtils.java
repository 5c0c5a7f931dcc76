/*
 * True for null or a zero-length string. Whitespace counts as text.
 */
package com.brarinex.connectsdk;

class ConnectStringUtils {
    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
