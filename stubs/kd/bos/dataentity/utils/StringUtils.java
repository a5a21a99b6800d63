// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.utils;

import java.util.Objects;

/** Null-safe string checks. */
public class StringUtils {

    /** True for null or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Not isBlank. */
    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Equal texts (both null counts as equal). */
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /** Equal texts ignoring case (both null counts as equal). */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
