// Stand-in for the host platform's print-layer string utility.
package kd.bos.print.core.ctrl.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
