// Stand-in for the host platform's SQL-layer string utility.
package kd.bos.ksql.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
