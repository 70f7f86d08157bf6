// Stand-in for the host platform's extension factory (the method name keeps the spelling callers use).
package kd.bos.extension;

import java.util.List;

public final class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /** A new instance of the (first) class registered under name, or null when none is. */
    public T getExtension(String name) {
        List<T> found = ExtensionRegistry.instances(name, type);
        return found.isEmpty() ? null : found.get(0);
    }
}
