// Stand-in for the host platform's object utility.
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Equal when both are null, equal, or arrays of equal contents. */
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
