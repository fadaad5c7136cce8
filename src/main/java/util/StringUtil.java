/*
 * Wraps the given text in a new StringBuilder; a null start throws NullPointerException.
 */
package util;

public class StringUtil {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }
}
