// Stand-in for the HR base library's array utility.
package kd.swc.hsbp.common.util;

import java.util.Arrays;

public final class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    /** A new array of first's runtime type holding first, then each of rest in order. */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(first, length);
        int at = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, at, array.length);
            at += array.length;
        }
        return result;
    }
}
