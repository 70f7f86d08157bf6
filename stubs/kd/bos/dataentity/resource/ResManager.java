// Stand-in for the host platform's resource manager: texts are returned as given.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String group, Object... args) {
        return text;
    }
}
