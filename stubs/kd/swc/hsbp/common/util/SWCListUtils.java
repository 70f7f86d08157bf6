// Stand-in for the HR base library's list utility.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
